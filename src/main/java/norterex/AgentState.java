package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an agent prepared for one run; the run attaches its launched process to it.
 */
class AgentState {
  private volatile @Nullable AgentSession session;

  void attach(final @NotNull AgentSession session) {
    this.session = session;
  }

  @NotNull AgentSession session() {
    return Asserts.requireNonNull(session);
  }
}
