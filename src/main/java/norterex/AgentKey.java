package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The key of an agent's "Run …" entry; also used as an action id.
 */
public record AgentKey(@NotNull String key) {

  public static @NotNull AgentKey of(@NotNull String key) {
    return new AgentKey(key);
  }
}
