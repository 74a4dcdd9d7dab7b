package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class Dialogs {
  private Dialogs() {
  }

  /**
   * Shows an error in a message box over the window.
   *
   * @param id        names the dialog's kind
   * @param resizable whether the dialog may be resized; a message box keeps its size
   */
  static void showError(final @NotNull String id, final @NotNull String title, final @NotNull String header, final @NotNull String text,
                        final boolean resizable, final @NotNull Shell owner) {
    if (owner.isDisposed()) {
      return;
    }
    final MessageBox box = new MessageBox(owner, SWT.ICON_ERROR | SWT.OK);
    box.setText(title);
    box.setMessage(header + "\n\n" + text);
    box.open();
  }
}
