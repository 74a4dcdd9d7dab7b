/*
 * Stands in for an agent process in memory: two pipe pairs link the stdin and stdout the caller
 * sees to a virtual thread that reads JSON lines and writes replies. That thread first prints an
 * init record with the resumed or a random session id. Then, for each input line, it echoes the
 * first content item's text in an assistant message and follows it with a success result carrying
 * token counts. The exit future completes with 0 when input ends, 1 on an I/O error or 143 on
 * destroy, and waitFor and exitValue read it.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Dummy agent, run without an outside program: it answers each user message in Claude's stream-json by repeating it.
 */
final class DummyProcess extends Process {
  private final @NotNull PipedOutputStream stdin = new PipedOutputStream();
  private final @NotNull PipedInputStream stdout = new PipedInputStream();
  private final @NotNull CompletableFuture<Integer> exit = new CompletableFuture<>();

  DummyProcess(final @Nullable String resumeThreadId) throws IOException {
    final PipedInputStream requests = new PipedInputStream(stdin);
    final PipedOutputStream answers = new PipedOutputStream(stdout);
    // The thread owns the other ends of both pipes: the caller writes to stdin and reads stdout,
    // and the thread reads requests and writes answers.
    Thread.ofVirtual().start(() -> answer(requests, answers, resumeThreadId));
  }

  private void answer(final @NotNull InputStream requests, final @NotNull OutputStream answers, final @Nullable String resumeThreadId) {
    final String sessionId = resumeThreadId != null ? resumeThreadId : UUID.randomUUID().toString();
    try (final BufferedReader in = new BufferedReader(new InputStreamReader(requests, StandardCharsets.UTF_8));
         final PrintStream out = new PrintStream(answers, true, StandardCharsets.UTF_8)) {
      out.println(JsonValues.write(Map.of("type", "system", "subtype", "init", "session_id", sessionId)));
      // Numbers the assistant messages, so the first reply's id is "dummy-1", the next "dummy-2".
      int turn = 0;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        final String text = JsonValues.parse(line).node().path("message").path("content").path(0).path("text").asText();
        out.println(JsonValues.write(Map.of("type", "assistant", "message", Map.of("id", "dummy-" + ++turn,
          "content", List.of(Map.of("type", "text", "text", "Dummy agent: " + text))))));
        // output_tokens adds 13, the length of the "Dummy agent: " prefix; an input of "hi" gives
        // 2 input and 15 output tokens.
        out.println(JsonValues.write(Map.of("type", "result", "subtype", "success", "is_error", false, "session_id", sessionId,
          "usage", Map.of("input_tokens", text.length(), "output_tokens", text.length() + 13))));
      }
      // Reached when the caller closes stdin, which makes readLine return null.
      exit.complete(0);
    } catch (IOException ex) {
      exit.complete(1);
    }
  }

  @Override
  public @NotNull OutputStream getOutputStream() {
    return stdin;
  }

  @Override
  public @NotNull InputStream getInputStream() {
    return stdout;
  }

  @Override
  public @NotNull InputStream getErrorStream() {
    return InputStream.nullInputStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    try {
      return exit.get();
    } catch (ExecutionException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public int exitValue() {
    // The check keeps join below from blocking while the thread still runs.
    if (!exit.isDone()) {
      throw new IllegalThreadStateException("The Dummy agent is still running.");
    }
    return exit.join();
  }

  @Override
  public void destroy() {
    try {
      stdin.close();
      stdout.close();
    } catch (IOException ex) {
      // closing pipes in memory does not fail
    }
    // 143 is the usual exit code of a process ended by SIGTERM (128 + 15); complete has no effect
    // if the thread has already set a code.
    exit.complete(143);
  }

  @Override
  public @NotNull Stream<ProcessHandle> descendants() {
    return Stream.empty();
  }
}
