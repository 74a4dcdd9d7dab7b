package norterex;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * An agent's launched process, read into its session log.
 */
interface AgentSession {
  /** Starts the process and reads its output until it has ended; the log then holds the outcome. */
  void run();

  /** Further input for the agent, given to it when its current turn ends. */
  void send(@NotNull String text) throws IOException;

  /** Ends the process; the run is then cancelled. */
  void stop();

  /** Completes when the run has ended, with the process's exit code, or null where none was started. */
  @NotNull CompletableFuture<Integer> termination();
}
