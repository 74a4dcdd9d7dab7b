/*
 * Orders two numeric versions, giving negative, zero or positive as Long.compare does.
 */
package norterex;

final class Versions {
    private Versions() {
    }

    public static int compare(long version1, long version2) {
        return Long.compare(version1, version2);
    }
}
