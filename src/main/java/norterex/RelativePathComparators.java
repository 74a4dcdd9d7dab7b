package norterex;

import java.util.Comparator;

final class RelativePathComparators {
    /**
     * A path before every path below it (a string sorts before its extensions), siblings by name.
     */
    static final Comparator<RelativePath> DEFAULT = Comparator.comparing(RelativePath::asString);

    private RelativePathComparators() {
    }
}
