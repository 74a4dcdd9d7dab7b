package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which markdown links are rendered as links; the others show as plain text.
 */
interface LinkRenderPolicy {

	boolean shouldRenderLink(@NotNull String url);
}
