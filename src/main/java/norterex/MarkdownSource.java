package norterex;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Markdown text to render, and what its links may point to.
 */
record MarkdownSource(@NotNull String text) {

	private static final Pattern COMMIT_LINK = Pattern.compile("commit:([0-9a-fA-F]{4,40})");

	public static @NotNull MarkdownSource of(@NotNull String text) {
		return new MarkdownSource(text);
	}

	public static boolean isSupportedLink(@NotNull String url) {
		final String lower = url.toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:");
	}

	/** Returns the commit id of a {@code commit:<id>} link, or null for any other link. */
	public static @Nullable String extractCommitId(@NotNull String url) {
		final Matcher matcher = COMMIT_LINK.matcher(url.strip());
		return matcher.matches() ? matcher.group(1) : null;
	}
}
