package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Names an agent kind by its id in the {@link AgentRegistry}.
 */
record AgentId(@NotNull String key) {
    /**
     * The same value as key(); registry lookups go by it.
     */
    @NotNull
    public String getKey() {
        return key;
    }
}
