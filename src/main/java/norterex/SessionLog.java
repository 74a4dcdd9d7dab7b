/*
 * Keeps the record of one agent run as its output arrives: ordered sections numbered from a
 * running counter, plus the command, session id, usage and outcome. Each writer changes state
 * while holding the object's lock and runs the change callback after releasing it, so listeners
 * are never notified with the lock held. put maps item ids to section positions, so an item's
 * later updates replace its section in place. output merges back-to-back lines from one stream.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The record of one run as its output is read: sections in order, the session id, usage and the outcome.
 * Each change is reported to the listener given at creation.
 */
final class SessionLog {
  private final int index;
  /**
   * Taken when the log is built, not when the process starts.
   */
  private final long startedAt = System.currentTimeMillis();
  private final @NotNull AgentContext agent;
  private final @NotNull String workingTree;
  private final @NotNull LaunchSpec launchSpec;
  private final @NotNull Runnable onChange;
  private final @NotNull List<RunSection> sections = new ArrayList<>();
  /**
   * Item id to position in sections. Positions stay valid because sections are only appended or
   * replaced, never removed.
   */
  private final @NotNull Map<String, Integer> itemSections = new HashMap<>();
  /**
   * The next sequence number; each new section takes one, while replaced sections keep their old
   * number.
   */
  private long sequence;
  private @NotNull List<String> command = List.of();
  private @Nullable String localSessionArea;
  private @Nullable String sessionId;
  private @Nullable RunUsage usage;
  /**
   * Starts as RUNNING; the first finish moves it to a finished state, and later finish calls
   * return early.
   */
  private @NotNull RunOutcome outcome = RunOutcome.RUNNING;
  private @Nullable Integer exitCode;
  private @Nullable String terminalSummary;

  SessionLog(final int index, final @NotNull AgentContext agent, final @NotNull String workingTree,
             final @NotNull LaunchSpec launchSpec, final @NotNull Runnable onChange) {
    this.index = index;
    this.agent = agent;
    this.workingTree = workingTree;
    this.launchSpec = launchSpec;
    this.onChange = onChange;
  }

  void setCommand(final @NotNull List<String> command) {
    synchronized (this) {
      // Copied so later changes to the caller's list do not reach the record.
      this.command = List.copyOf(command);
    }
    onChange.run();
  }

  void setLocalSessionArea(final @Nullable Path localSessionArea) {
    synchronized (this) {
      // Stored as a string; unlike the other setters, this one does not run the change callback.
      this.localSessionArea = localSessionArea != null ? localSessionArea.toString() : null;
    }
  }

  void setSessionId(final @NotNull String sessionId) {
    synchronized (this) {
      this.sessionId = sessionId;
    }
    onChange.run();
  }

  void setUsage(final @NotNull RunUsage usage) {
    synchronized (this) {
      this.usage = usage;
    }
    onChange.run();
  }

  /** Adds a section with the text's lines. */
  void add(final @NotNull SectionKind kind, final @Nullable Object payload, final @NotNull String text) {
    synchronized (this) {
      // Each call appends a new section, even for repeated text; empty text gives a section with
      // no lines.
      sections.add(section(kind, payload, lines(text)));
    }
    onChange.run();
  }

  /** Adds the section of an item, or replaces the one the item had. */
  void put(final @NotNull String itemId, final @NotNull SectionKind kind, final @NotNull Object payload, final @NotNull String text) {
    synchronized (this) {
      // An item seen for the first time is appended and its position remembered. A known item
      // keeps its place and sequence number, so order follows first appearance.
      final Integer at = itemSections.get(itemId);
      if (at == null) {
        itemSections.put(itemId, sections.size());
        sections.add(section(kind, payload, lines(text)));
      } else {
        final RunSection old = sections.get(at);
        // The replacement resets the context boundary to NONE and the hidden flag to false,
        // whatever the old section had.
        sections.set(at, new RunSection(kind, old.sequence(), payload, lines(text), ContextBoundary.NONE, false));
      }
    }
    onChange.run();
  }

  /** Adds a line the process wrote outside its messages; lines in a row on one stream share a section. */
  void output(final @NotNull OutputLine line) {
    // Built outside the lock; the equals check below compares it with the last section's payload.
    final StreamPayload stream = new StreamPayload(line.stream() == StreamKind.STDOUT ? "stdout" : "stderr");
    synchronized (this) {
      final RunSection last = sections.isEmpty() ? null : sections.getLast();
      // Example: lines on stdout, stdout, stderr, stdout make three sections, and only the first
      // two lines share one.
      if (last != null && last.kind() == SectionKind.STREAM_OUTPUT && stream.equals(last.payload())) {
        final List<OutputLine> lines = new ArrayList<>(last.lines());
        lines.add(line);
        // The merged section keeps the old sequence number and holds an unmodifiable copy of the
        // lines.
        sections.set(sections.size() - 1, new RunSection(last.kind(), last.sequence(), stream, List.copyOf(lines), ContextBoundary.NONE, false));
      } else {
        sections.add(section(SectionKind.STREAM_OUTPUT, stream, List.of(line)));
      }
    }
    onChange.run();
  }

  /** Ends the record, once: its outcome, the exit code where the process ended, and why it failed where that is known. */
  void finish(final @NotNull RunOutcome outcome, final @Nullable Integer exitCode, final @Nullable String failure) {
    synchronized (this) {
      // A second finish changes nothing and runs no callback.
      if (this.outcome.isFinished()) {
        return;
      }
      this.outcome = outcome;
      this.exitCode = exitCode;
      this.terminalSummary = failure;
      // a tool call cut off by Stop or a failure ends failed
      sections.replaceAll(section -> section.payload() instanceof ToolCallPayload call && call.status() == SourceStatus.IN_PROGRESS
        ? new RunSection(section.kind(), section.sequence(), new ToolCallPayload(call.id(), call.kind(), call.name(), call.input(),
          call.exitCode(), SourceStatus.FAILED, true), section.lines(), section.contextBoundary(), section.earlierItemsHidden())
        : section);
      // The terminal section follows every section added so far; with no failure text it has no
      // lines.
      sections.add(section(SectionKind.TERMINAL, null, lines(failure != null ? failure : "")));
    }
    onChange.run();
  }

  synchronized @NotNull AgentRun toRun() {
    // A snapshot taken under the lock: sections are copied, so the run does not change when the
    // log does, and the failure text also becomes a one-item list.
    return new AgentRun(index, outcome, List.copyOf(sections), false, startedAt, workingTree, command, launchSpec,
      localSessionArea, agent, terminalSummary, terminalSummary != null ? List.of(terminalSummary) : List.of(),
      exitCode, sessionId, usage);
  }

  private @NotNull RunSection section(final @NotNull SectionKind kind, final @Nullable Object payload, final @NotNull List<OutputLine> lines) {
    // Post-increment, so the first section gets 0 and the next gets 1.
    return new RunSection(kind, sequence++, payload, lines, ContextBoundary.NONE, false);
  }

  private static @NotNull List<OutputLine> lines(final @NotNull String text) {
    // Splits on line terminators, and every line is tagged STDOUT whatever stream it came from.
    return text.lines().map(line -> new OutputLine(StreamKind.STDOUT, line)).toList();
  }
}
