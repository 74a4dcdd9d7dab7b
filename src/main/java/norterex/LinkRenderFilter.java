/*
 * Singleton policy that renders a link when MarkdownSource supports its URL or can extract a
 * commit ID from it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LinkRenderFilter implements LinkRenderPolicy {
  static final LinkRenderFilter INSTANCE =
      new LinkRenderFilter();

  private LinkRenderFilter() {
  }

  @Override
  public boolean shouldRenderLink(@NotNull String url) {
    return MarkdownSource.isSupportedLink(url) || MarkdownSource.extractCommitId(
        url) != null;
  }
}
