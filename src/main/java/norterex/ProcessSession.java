package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An agent process that takes JSON messages on stdin and answers with JSON lines on stdout. Its lines go through the
 * agent's filter and noise check; messages are handled by the subclass, other lines are kept as stream output.
 * A turn runs at a time: input sent meanwhile starts the next turn, and the input ends when a turn ends with none waiting.
 */
abstract class ProcessSession implements AgentSession {
  protected final @NotNull SessionLog log;
  private final @NotNull ProviderOptions output;
  private final @NotNull CompletableFuture<Integer> termination = new CompletableFuture<>();
  private final @NotNull Deque<String> pendingInput = new ArrayDeque<>();
  private @Nullable Process process;
  private @Nullable Writer input;
  private boolean inputClosed;
  private boolean stopped;
  private boolean failed;
  private int steerings;

  protected ProcessSession(final @NotNull SessionLog log, final @NotNull ProviderOptions output) {
    this.log = log;
    this.output = output;
  }

  protected abstract @NotNull Process launch() throws IOException;

  /** Sends what the process needs before the first turn, or the first turn itself. */
  protected abstract void begin() throws IOException;

  protected abstract void startTurn(@NotNull String text) throws IOException;

  protected abstract void handle(@NotNull JsonNode message) throws IOException;

  @Override
  public final void run() {
    Integer exitCode = null;
    String failure = null;
    try {
      final Process started;
      synchronized (this) {
        if (stopped) {
          throw new IOException("The agent was stopped before it started.");
        }
        started = launch();
        process = started;
        input = new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8);
      }
      final Thread errors = Thread.ofVirtual().start(() -> read(started.getErrorStream(), StreamKind.STDERR));
      try {
        begin();
      } catch (IOException ex) {
        // the process ended early; its exit code and stderr tell why
      }
      read(started.getInputStream(), StreamKind.STDOUT);
      errors.join();
      exitCode = started.waitFor();
    } catch (IOException ex) {
      failure = ex.getMessage();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      failure = "Interrupted while reading the agent's output.";
    }
    final RunOutcome outcome;
    synchronized (this) {
      inputClosed = true;
      outcome = stopped ? RunOutcome.CANCELLED : exitCode != null && exitCode == 0 && !failed ? RunOutcome.COMPLETED : RunOutcome.FAILED;
    }
    log.finish(outcome, exitCode, failure);
    termination.complete(exitCode);
  }

  @Override
  public void send(final @NotNull String text) throws IOException {
    final int number;
    synchronized (this) {
      if (inputClosed || stopped || input == null) {
        throw new IOException("The agent is not running.");
      }
      pendingInput.add(text);
      number = ++steerings;
    }
    log.add(SectionKind.STEERING, new ActivityPayload("steering-" + number, ActivityKind.STEERING, "Steering", SourceStatus.COMPLETED), text);
  }

  @Override
  public void stop() {
    final Process running;
    synchronized (this) {
      stopped = true;
      running = process;
    }
    if (running != null) {
      running.descendants().forEach(ProcessHandle::destroy);
      running.destroy();
    }
  }

  @Override
  public @NotNull CompletableFuture<Integer> termination() {
    return termination;
  }

  protected final synchronized void write(final @NotNull Object message) throws IOException {
    if (input == null || inputClosed) {
      throw new IOException("The agent's input is closed.");
    }
    input.write(JsonValues.write(message) + "\n");
    input.flush();
  }

  /** Starts the next turn with the input sent meanwhile, or ends the input. */
  protected final void turnFinished(final boolean succeeded) throws IOException {
    final String next;
    synchronized (this) {
      failed |= !succeeded;
      next = pendingInput.poll();
      if (next == null && input != null && !inputClosed) {
        inputClosed = true;
        input.close();
      }
    }
    if (next != null) {
      startTurn(next);
    }
  }

  private void read(final @NotNull InputStream stream, final @NotNull StreamKind kind) {
    try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      for (String text = reader.readLine(); text != null; text = reader.readLine()) {
        final OutputLine line = output.getStdoutFilter().apply(new OutputLine(kind, text));
        if (line == null || output.isNoise(line)) {
          continue;
        }
        final JsonNode message = kind == StreamKind.STDOUT ? output.parseLine(text).node() : MissingNode.getInstance();
        if (!message.isObject()) {
          log.output(line);
          continue;
        }
        try {
          handle(message);
        } catch (IOException ex) {
          log.output(new OutputLine(StreamKind.STDERR, "Could not answer the agent: " + ex.getMessage()));
        }
      }
    } catch (IOException ex) {
      // the stream ends with the process
    }
  }
}
