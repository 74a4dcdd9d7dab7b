/*
 * A path's parent is the text before its last slash, so "a/b" gives "a", while "a" and ROOT both
 * give ROOT.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RelativePaths {
    private RelativePaths() {
    }

    @NotNull
    public static RelativePath getParent(@NotNull RelativePath path) {
        int slash = path.asString().lastIndexOf('/');
        return slash < 0 ? RelativePath.ROOT : new RelativePath(path.asString().substring(0, slash));
    }
}
