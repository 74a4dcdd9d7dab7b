/*
 * Holds the default link handler. It launches the URL through SWT's Program, labels a link with
 * its own URL, and gives the link's menu a single primary Open Link action.
 */
package norterex;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LinkHandlers {

	/** Opens a link in the system's browser or mail program. */
	static final LinkHandler DEFAULT = new LinkHandler() {
		@Override
		public void openLink(@NotNull String url, @Nullable Object data) {
			Program.launch(url);
		}

		@Override
		public @Nullable String linkLabel(@NotNull String url) {
			return url;
		}

		@Override
		public void populateMenu(@NotNull String url, @Nullable Object data, @NotNull LinkMenu menu, @NotNull Control control) {
			menu.addPrimary(new UiAction("Open Link") {
				@Override
				protected void execute() {
					// Runs the same launch as a direct openLink call.
					openLink(url, data);
				}
			});
		}
	};

	private LinkHandlers() {
	}
}
