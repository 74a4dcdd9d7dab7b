/*
 * Tests the handler for commit: links in agent output. Opening a link passes the commit id to the
 * reveal callback, and the menu it fills offers reveal as the primary action plus a copy action.
 * The handler's two callbacks record into lists, one for revealed ids and one for menus it showed,
 * so the test can check each call.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class CommitLinkHandlerTest {

	private final List<Object> revealed = new ArrayList<>();
	private final List<Object> shownMenus = new ArrayList<>();
	private final CommitLinkHandler handler = new CommitLinkHandler(revealed::add, shownMenus::add);

	/**
	 * Records the action names in insertion order, marking the primary one, and keeps the actions
	 * so the test can run them later.
	 */
	private static final class RecordingMenu implements LinkMenu {
		final List<String> names = new ArrayList<>();
		final List<UiAction> actions = new ArrayList<>();

		@Override
		public void addPrimary(@NotNull UiAction action) {
			names.add("primary " + action.getName());
			actions.add(action);
		}

		@Override
		public void add(@NotNull UiAction action) {
			names.add(action.getName());
			actions.add(action);
		}
	}

	@Test
	void commitLinkRevealsTheCommitAndOffersItsActions() {
		handler.openLink("commit:abc1234", null);
		assertEquals(List.of("abc1234"), revealed);
		assertEquals("Reveal commit abc1234", handler.linkLabel("commit:abc1234"));

		// The clipboard and menu need a display; the shell is disposed in finally even when an
		// assertion fails.
		final Shell shell = new Shell(Display.getDefault());
		final RecordingMenu menu = new RecordingMenu();
		try {
			handler.populateMenu("commit:abc1234", null, menu, shell);
			assertEquals(List.of("primary Reveal Commit", "Copy ID"), menu.names);
			assertEquals(List.of(menu), shownMenus);
			menu.actions.get(0).run();
			assertEquals(List.of("abc1234", "abc1234"), revealed);
			// A disabled action must not reveal again, so the revealed list stays at two entries.
			menu.actions.get(0).setEnabled(false);
			menu.actions.get(0).run();
			assertEquals(2, revealed.size());
			menu.actions.get(1).run();
			final Clipboard clipboard = new Clipboard(shell.getDisplay());
			assertEquals("abc1234", clipboard.getContents(TextTransfer.getInstance()));
			clipboard.dispose();
		}
		finally {
			shell.dispose();
		}
	}

	@Test
	void onlySupportedOrCommitLinksRender() {
		// A web link and a commit link with a valid-looking id render, while a javascript: link
		// and a commit link with the id "xyz" do not.
		assertTrue(LinkRenderFilter.INSTANCE.shouldRenderLink("https://example.org"));
		assertTrue(LinkRenderFilter.INSTANCE.shouldRenderLink("commit:abc1234"));
		assertFalse(LinkRenderFilter.INSTANCE.shouldRenderLink("javascript:x"));
		assertFalse(LinkRenderFilter.INSTANCE.shouldRenderLink("commit:xyz"));
	}
}
