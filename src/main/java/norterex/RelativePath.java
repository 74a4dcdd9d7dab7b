package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A slash-separated path below a repository's top directory; "" is the top itself.
 */
record RelativePath(@NotNull String asString) {
    static final RelativePath ROOT = new RelativePath("");

    @NotNull
    public RelativePath resolve(@NotNull String name) {
        return new RelativePath(asString.isEmpty() ? name : asString + "/" + name);
    }

    public boolean isTopLevel() {
        return !asString.isEmpty() && asString.indexOf('/') < 0;
    }

    /**
     * This path without its leading {@code base}: "lib/core/ext/x" relative to "lib/core" is "ext/x".
     */
    @NotNull
    public RelativePath relativize(@NotNull RelativePath base) {
        return base.asString.isEmpty() ? this : new RelativePath(asString.substring(base.asString.length() + 1));
    }

    @Override
    public String toString() {
        return asString;
    }
}
