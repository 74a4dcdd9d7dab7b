/*
 * Drives a child process that speaks Claude's stream-json and turns its output into entries of the
 * session log. launch records the command line and starts the process, begin sends the spec's
 * prompt as a user turn, and handle dispatches each stdout message by its type. A tool call is
 * remembered by id when an assistant message announces it, so the later user message carrying its
 * result can rewrite the same log entry with output and final status. A result message records
 * token usage and cost and finishes the turn.
 */
package norterex;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * Runs an agent that speaks Claude's stream-json: a user message per turn on stdin; system, assistant, user (tool
 * results) and result messages on stdout.
 */
final class DefaultAgentSession extends ProcessSession {
  private final @NotNull SessionProcess process;
  /**
   * Announced tool calls by id, kept so their results can be matched; the shown code never removes
   * entries.
   */
  private final @NotNull Map<String, ToolCallPayload> toolCalls = new ConcurrentHashMap<>();

  DefaultAgentSession(final @NotNull SessionProcess process, final @NotNull SessionLog log) {
    super(log, ClaudeAgentType.INSTANCE);
    this.process = process;
  }

  @Override
  protected @NotNull Process launch() throws IOException {
    log.setCommand(process.spec().args());
    return process.starter().start();
  }

  @Override
  protected void begin() throws IOException {
    startTurn(process.spec().prompt());
  }

  @Override
  protected void startTurn(final @NotNull String text) throws IOException {
    // Shapes the turn as
    // {"type":"user","message":{"role":"user","content":[{"type":"text","text":...}]}}.
    write(Map.of("type", "user", "message", Map.of("role", "user", "content", List.of(Map.of("type", "text", "text", text)))));
  }

  @Override
  protected void handle(final @NotNull JsonNode message) throws IOException {
    // path yields a missing node rather than null, so a message without a type reads as "" and
    // falls to the ignored default.
    switch (message.path("type").asText()) {
      case "system" -> log.setSessionId(message.path("session_id").asText());
      case "assistant" -> {
        final String messageId = message.path("message").path("id").asText();
        final JsonNode content = message.path("message").path("content");
        for (int i = 0; i < content.size(); i++) {
          // Block ids are the message id plus the block's index, e.g. "m-0" and "m-1" for message
          // "m", keeping entries distinct within one message.
          addBlock(content.get(i), messageId + "-" + i);
        }
      }
      case "user" -> {
        for (final JsonNode block : message.path("message").path("content")) {
          // Blocks whose tool_use_id matches no remembered call, such as plain text blocks, are
          // skipped.
          final ToolCallPayload call = toolCalls.get(block.path("tool_use_id").asText());
          if (call != null) {
            final boolean error = block.path("is_error").asBoolean();
            // Rewrites the entry under the call's id, keeping its kind, name and input and setting
            // the status from is_error.
            log.put(call.id(), SectionKind.TOOL_CALL, new ToolCallPayload(call.id(), call.kind(), call.name(), call.input(), null,
              error ? SourceStatus.FAILED : SourceStatus.COMPLETED, error), JsonValues.text(block.path("content")));
          }
        }
      }
      case "result" -> {
        final JsonNode usage = message.path("usage");
        // Missing usage fields read as 0 through path().asLong(); the fourth count is always 0
        // here, and the cost is null unless total_cost_usd is a number.
        log.setUsage(new RunUsage(new TokenUsage(usage.path("input_tokens").asLong(), usage.path("cache_read_input_tokens").asLong(),
          usage.path("output_tokens").asLong(), 0, usage.path("cache_creation_input_tokens").asLong()),
          message.path("total_cost_usd").isNumber() ? message.get("total_cost_usd").asDouble() : null));
        // A result with is_error true finishes the turn as unsuccessful.
        turnFinished(!message.path("is_error").asBoolean());
      }
      default -> {
      }
    }
  }

  private void addBlock(final @NotNull JsonNode block, final @NotNull String blockId) {
    switch (block.path("type").asText()) {
      case "text" -> log.put(blockId, SectionKind.MODEL_OUTPUT, new AssistantText(blockId), JsonValues.text(block.path("text")));
      case "thinking" -> log.put(blockId, SectionKind.ACTIVITY,
        new ActivityPayload(blockId, ActivityKind.REASONING, "Thinking", SourceStatus.COMPLETED), JsonValues.text(block.path("thinking")));
      case "tool_use" -> {
        final String id = block.path("id").asText();
        final String name = block.path("name").asText();
        final JsonNode command = block.path("input").path("command");
        // A Bash call shows its input's command text, e.g. input {"command":"ls"} shows "ls"; any
        // other tool, or Bash without a textual command, shows its whole input as JSON.
        final ToolCallPayload call = new ToolCallPayload(id, "Bash".equals(name) ? ToolKind.COMMAND : ToolKind.TOOL, name,
          command.isTextual() ? command.asText() : block.path("input").toString(), null, SourceStatus.IN_PROGRESS, false);
        // Remembered before logging, so a result can find it; the entry starts in progress with
        // empty text.
        toolCalls.put(id, call);
        log.put(id, SectionKind.TOOL_CALL, call, "");
      }
      default -> {
      }
    }
  }
}
