/*
 * Handles links whose URL MarkdownSource resolves to a commit ID by revealing that commit through
 * revealHandler, and passes every other URL to LinkHandlers.DEFAULT. For commit links the context
 * menu gets Reveal Commit as its primary entry plus Copy ID. In both branches the filled menu is
 * then handed to menuHandler to be shown.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitLinkHandler implements LinkHandler {
  /**
   * Package-visible so RevealCommitAction can invoke it directly.
   */
  final Consumer revealHandler;
  private final Consumer menuHandler;

  CommitLinkHandler(@NotNull Consumer revealHandler,
      @NotNull Consumer menuHandler) {
    this.revealHandler = revealHandler;
    this.menuHandler = menuHandler;
  }

  @Override
  public void openLink(@NotNull String url,
      @Nullable Object data) {
    String id = MarkdownSource.extractCommitId(url);
    if (id != null) {
      revealHandler.accept(id);
    } else {
      LinkHandlers.DEFAULT.openLink(url, data);
    }
  }

  @Override
  @Nullable
  public String linkLabel(@NotNull String url) {
    String id = MarkdownSource.extractCommitId(url);
    return id != null ? "Reveal commit " + id
        : LinkHandlers.DEFAULT.linkLabel(url);
  }

  @Override
  public void populateMenu(@NotNull String url,
      @Nullable Object data, @NotNull LinkMenu menu,
      @NotNull Control control) {
    String id = MarkdownSource.extractCommitId(url);
    if (id == null) {
      LinkHandlers.DEFAULT.populateMenu(url, data, menu, control);
      showMenu(menu);
    } else {
      menu.addPrimary(new RevealCommitAction(this,
          "Reveal Commit", id));
      menu.add(new CopyIdAction(this, "Copy ID", id));
      showMenu(menu);
    }
  }

  void showMenu(@NotNull LinkMenu menu) {
    menuHandler.accept(menu);
  }
}
