/*
 * Thin forwarders. Counting a character goes to StringUtils.countChar; emptyIfNull turns null into
 * the empty string and passes any other text through.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small string functions of the agent panel.
 */
final class StringHelper {
    private StringHelper() {
    }

    public static int count(@NotNull String text, char ch) {
        return StringUtils.countChar(text, ch);
    }

    @NotNull
    public static String emptyIfNull(@Nullable String text) {
        return text != null ? text : "";
    }
}
