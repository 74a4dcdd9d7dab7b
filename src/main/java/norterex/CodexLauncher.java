/*
 * Drives a codex app-server child process over its JSON message protocol. After launch, begin
 * sends initialize, then the initialized notification, then either thread/resume or thread/start.
 * The reply that carries a thread id is stored and triggers the first turn with the prompt. Later
 * messages are routed by method: items go into the session log under their id, usage totals go to
 * the log, and turn/completed or any error reply ends the turn with a success flag.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs {@code codex app-server} and speaks its protocol: starts or resumes the thread, sends each turn's input, and reads
 * the thread's items, usage and turn ends into the session log.
 */
final class CodexLauncher extends ProcessSession {
  private final @NotNull ProcessSpec spec;
  private final @NotNull LaunchOptions options;
  private final @Nullable Path trustedDir;
  /**
   * Next JSON request id, starting at 0; request takes and increments it under the instance lock.
   */
  private int requestId;
  /**
   * Set when a thread reply arrives; volatile, so the value written in handle is visible to any
   * thread that later calls startTurn.
   */
  private volatile @Nullable String threadId;

  CodexLauncher(final @NotNull ProcessSpec spec, final @NotNull SessionLog log, final @NotNull LaunchOptions options,
                final @Nullable Path trustedDir) {
    super(log, CodexAgent.INSTANCE);
    this.spec = spec;
    this.options = options;
    this.trustedDir = trustedDir;
  }

  @Override
  protected @NotNull Process launch() throws IOException {
    log.setCommand(spec.args());
    // The preparation section lists the working directory and, when present, the writable Git
    // directory and the thread being resumed.
    log.add(SectionKind.PREPARATION, null, "Working directory: " + options.workingDir()
      + (trustedDir != null ? "\nWritable Git directory: " + trustedDir : "")
      + (options.resumeThreadId() != null ? "\nResuming thread " + options.resumeThreadId() : ""));
    return spec.start();
  }

  @Override
  protected void begin() throws IOException {
    request("initialize", Map.of("clientInfo", Map.of("name", "norterex", "version", "1")));
    write(Map.of("method", "initialized"));
    // A resume id selects thread/resume over a fresh thread/start; in both cases handle starts the
    // first turn once a reply with result.thread.id arrives.
    if (options.resumeThreadId() != null) {
      request("thread/resume", Map.of("threadId", options.resumeThreadId()));
    } else {
      request("thread/start", Map.of("cwd", options.workingDir(), "model", options.model()));
    }
  }

  @Override
  protected void startTurn(final @NotNull String text) throws IOException {
    // Map.of rejects null values, and String.valueOf avoids that while threadId is unset; within
    // this class, handle calls this only after setting threadId.
    request("turn/start", Map.of("threadId", String.valueOf(threadId), "input", List.of(Map.of("type", "text", "text", text)),
      "model", options.model(), "effort", options.effort()));
  }

  @Override
  protected void handle(final @NotNull JsonNode message) throws IOException {
    final JsonNode thread = message.path("result").path("thread");
    // Any message with result.thread.id counts as the start or resume reply, and each such reply
    // sends the prompt as a new turn.
    if (thread.hasNonNull("id")) {
      threadId = thread.get("id").asText();
      log.setSessionId(threadId);
      startTurn(options.prompt());
      return;
    }
    // An error reply to any request is logged as stderr and ends the turn as failed.
    if (message.has("error")) {
      log.output(new OutputLine(StreamKind.STDERR, "Codex: " + message.path("error").path("message").asText()));
      turnFinished(false);
      return;
    }
    final JsonNode params = message.path("params");
    switch (message.path("method").asText()) {
      case "item/started" -> addItem(params.path("item"), false);
      case "item/completed" -> addItem(params.path("item"), true);
      case "thread/tokenUsage/updated" -> {
        final JsonNode total = params.path("tokenUsage").path("total");
        // Each update passes the running totals from tokenUsage.total; the fifth TokenUsage value
        // is fixed at 0.
        log.setUsage(new RunUsage(new TokenUsage(total.path("inputTokens").asLong(), total.path("cachedInputTokens").asLong(),
          total.path("outputTokens").asLong(), total.path("reasoningOutputTokens").asLong(), 0), null));
      }
      // Only the status "failed" counts as failure; a missing status reads as empty text and
      // counts as success.
      case "turn/completed" -> turnFinished(!"failed".equals(params.path("turn").path("status").asText()));
      default -> {
      }
    }
  }

  private void addItem(final @NotNull JsonNode item, final boolean completed) {
    final String id = item.path("id").asText();
    final String itemStatus = item.path("status").asText();
    // Started items are in progress; completed ones are FAILED on status "failed" or "declined"
    // and otherwise COMPLETED, so a completed command with status "completed" becomes COMPLETED.
    final SourceStatus status = !completed ? SourceStatus.IN_PROGRESS
      : "failed".equals(itemStatus) || "declined".equals(itemStatus) ? SourceStatus.FAILED : SourceStatus.COMPLETED;
    switch (item.path("type").asText()) {
      // Entries are keyed by item id, so the started and completed events of one item address the
      // same entry.
      case "agentMessage" -> log.put(id, SectionKind.MODEL_OUTPUT, new AssistantText(id), JsonValues.text(item.path("text")));
      // The exit code stays null until the item reports an integer one.
      case "commandExecution" -> log.put(id, SectionKind.TOOL_CALL,
        new ToolCallPayload(id, ToolKind.COMMAND, "shell", JsonValues.text(item.path("command")),
          item.path("exitCode").isInt() ? item.get("exitCode").asInt() : null, status, status == SourceStatus.FAILED),
        JsonValues.text(item.path("aggregatedOutput")));
      case "reasoning" -> log.put(id, SectionKind.ACTIVITY, new ActivityPayload(id, ActivityKind.REASONING, "Reasoning", status),
        StreamSupport.stream(item.path("summary").spliterator(), false).map(JsonNode::asText).collect(Collectors.joining("\n")));
      case "userMessage" -> {
      }
      // Unknown item types still appear as an activity named by their type, with empty text.
      default -> log.put(id, SectionKind.ACTIVITY, new ActivityPayload(id, ActivityKind.OTHER, item.path("type").asText(), status), "");
    }
  }

  private void request(final @NotNull String method, final @NotNull Map<String, ?> params) throws IOException {
    final int id;
    synchronized (this) {
      // Only the counter is under the lock; the write happens after the lock is released.
      id = requestId++;
    }
    write(Map.of("method", method, "id", id, "params", params));
  }
}
