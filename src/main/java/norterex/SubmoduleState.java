package norterex;

/**
 * The state `git submodule status` gives a submodule: ' ', '+', '-' or 'U'.
 */
enum SubmoduleState {
    UP_TO_DATE, MODIFIED, UNINITIALIZED, CONFLICT;

    static SubmoduleState of(char flag) {
        return switch (flag) {
            case '+' -> MODIFIED;
            case '-' -> UNINITIALIZED;
            case 'U' -> CONFLICT;
            default -> UP_TO_DATE;
        };
    }
}
