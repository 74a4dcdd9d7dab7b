/*
 * Builds agent run conversations from hand-made sections and checks the transcript rows that
 * ConversationModelBuilder derives: their ids, kinds, one-line details, texts, expansion and
 * roles. The builder's last flag decides whether adjacent bash tool calls merge into one row.
 * Passing a previous transcript carries the user's expand choices into a rebuild.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConversationModelBuilderTest {

	static final long STARTED_AT = 1_000_000;

	static RunSection section(SectionKind kind, long sequence, Object payload, String... lines) {
		// Every line is wrapped as stdout output, with context boundary NONE and false for the
		// last flag.
		return new RunSection(kind, sequence, payload, Arrays.stream(lines).map(line -> new OutputLine(StreamKind.STDOUT, line)).toList(),
		                      ContextBoundary.NONE, false);
	}

	static RunSection bash(long sequence, String id, String command, int exitCode, SourceStatus status, String... output) {
		// Wraps the command as "bash -lc '<command>'", so the builder has to unwrap it for the
		// summary.
		return section(SectionKind.TOOL_CALL, sequence, new ToolCallPayload(id, ToolKind.COMMAND, "shell", "bash -lc '" + command + "'", exitCode, status, false), output);
	}

	static Conversation conversation(RunOutcome outcome, RunSection... sections) {
		// The usage feeds the terminal row text as input 1200, cached 800, output 150 and
		// reasoning 40; the fifth value, zero, does not appear in that text.
		final AgentRun run = new AgentRun(1, outcome, List.of(sections), false, STARTED_AT, "/repo", List.of("codex", "exec"),
		                                  new LaunchSpec(null, null), null, () -> "codex", null, List.of(), null, "thread-1",
		                                  new RunUsage(new TokenUsage(1200, 800, 150, 40, 0), null));
		return new Conversation(new ConversationData("conv-1", List.of(run), false), context -> "Reasoning Effort", "conv-1");
	}

	/** A finished run: a prompt, two bash tool uses and an answer in markdown. */
	static Conversation example() {
		return conversation(RunOutcome.COMPLETED,
		                    section(SectionKind.PROMPT, 1, null, "Run the tests"),
		                    bash(2, "call_1", "git status", 0, SourceStatus.COMPLETED, "On branch main", "nothing to commit"),
		                    bash(3, "call_2", "mvn -q test", 0, SourceStatus.COMPLETED, "BUILD SUCCESS"),
		                    section(SectionKind.MODEL_OUTPUT, 4, new AssistantText("msg_1"), "All **3** tests pass.", "", "Nothing to fix."),
		                    section(SectionKind.TERMINAL, 5, null));
	}

	static List<String> ids(AgentTranscript transcript) {
		return transcript.rows().stream().map(ConversationRow::id).toList();
	}

	@Test
	void finishedRunBuildsRowsInOrderWithTheAnswerAsOutcome() {
		// With the flag true, the two bash calls merge into one row keyed by the first call id.
		// Its detail lists the commands newest first: "mvn, git status".
		final AgentTranscript model = ConversationModelBuilder.buildModelWith(example(), null, 20, true);
		assertEquals(List.of("prompt", "tool:call_1", "assistant:msg_1", "terminal"), ids(model));
		assertEquals(List.of(ItemKind.PROMPT, ItemKind.BASH, ItemKind.ASSISTANT_OUTPUT, ItemKind.TERMINAL),
		             model.rows().stream().map(ConversationRow::kind).toList());
		assertEquals(List.of("Run the tests", "mvn, git status", "All 3 tests pass.", "Agent finished successfully."),
		             model.rows().stream().map(ConversationRow::detail).toList());
		// The merged text shows each command as "$ command" followed by its output, with a blank
		// line between calls.
		assertEquals("$ git status\nOn branch main\nnothing to commit\n\n$ mvn -q test\nBUILD SUCCESS", model.rows().get(1).text());
		// Only the answer is expanded by default, and it takes the OUTCOME role; its markdown bold
		// is stripped in the detail.
		assertEquals(List.of(false, false, true, false), model.rows().stream().map(ConversationRow::isExpanded).toList());
		assertEquals(List.of(RowRole.DEFAULT, RowRole.DEFAULT, RowRole.OUTCOME, RowRole.DEFAULT),
		             model.rows().stream().map(ConversationRow::role).toList());
		assertEquals("Agent finished successfully.\nSession ID: thread-1\nConversation ID: conv-1\n"
		             + "Usage: input=1200, cached=800, output=150, reasoning=40", model.rows().get(3).text());

		// With false each call keeps its own row. The detail shortens "mvn -q test" to "mvn" but
		// keeps "git status".
		final AgentTranscript separate = ConversationModelBuilder.buildModelWith(example(), null, 20, false);
		assertEquals(List.of("prompt", "tool:call_1", "tool:call_2", "assistant:msg_1", "terminal"), ids(separate));
		assertEquals("git status", separate.rows().get(1).detail());
		assertEquals("mvn", separate.rows().get(2).detail());
	}

	@Test
	void rebuildKeepsTheExpansionTheUserChose() {
		final AgentTranscript toggled = ConversationModelBuilder.buildModelWith(example(), null, 20, true).toggle("assistant:msg_1");
		// The previous transcript carries the collapsed state of "assistant:msg_1", which
		// overrides the default expansion of the answer.
		final AgentTranscript rebuilt = ConversationModelBuilder.buildModelWith(example(), toggled, 20, true);
		assertEquals(Expansion.COLLAPSED, rebuilt.rows().get(2).expansion());
		assertFalse(rebuilt.rows().get(2).isExpanded());
	}

	@Test
	void runningRunEndsWithWorkingAndFailedRawOutputIsTheOutcome() {
		final AgentTranscript running = ConversationModelBuilder.buildModelWith(conversation(RunOutcome.RUNNING,
				section(SectionKind.PROMPT, 1, null, "Build"),
				bash(2, "call_1", "mvn package", 0, SourceStatus.IN_PROGRESS)), null, 20, true);
		// A running run ends with a "working" row instead of a terminal row, and no row is
		// expanded.
		assertEquals(List.of("prompt", "tool:call_1", "working"), ids(running));
		assertTrue(running.rows().stream().noneMatch(ConversationRow::isExpanded));

		final AgentTranscript failed = ConversationModelBuilder.buildModelWith(conversation(RunOutcome.FAILED,
				section(SectionKind.RAW_OUTPUT, 2, null, "error: unknown option")), null, 20, true);
		// A raw output row is keyed by its sequence number, and in a failed run with no answer it
		// takes the OUTCOME role.
		assertEquals(List.of("raw-output:2"), ids(failed));
		assertEquals(RowRole.OUTCOME, failed.rows().getFirst().role());
	}

	@Test
	void summariesNameCommandsNewestFirst() {
		final List<RunSection> sections = new ArrayList<>();
		final String[] commands = {"git status", "git diff", "git diff", "ls /none", "FOO=1 ./gradlew test", "git -C /r log"};
		for (int i = 0; i < commands.length; i++) {
			// Command index 3, "ls /none", exits with 2, and the group text reports that exit
			// code.
			sections.add(bash(i + 1, "call_" + i, commands[i], i == 3 ? 2 : 0, SourceStatus.COMPLETED));
		}
		final ConversationRow group = ConversationModelBuilder.buildModelWith(
				conversation(RunOutcome.COMPLETED, sections.toArray(new RunSection[0])), null, 20, true).rows().getFirst();
		// Newest first: "git -C /r log" becomes "git log", "FOO=1 ./gradlew test" becomes
		// "gradlew", and the two "git diff" runs fold into "git(diff×2)". The oldest, "git
		// status", is counted as "... 1 more command".
		assertEquals("git log, gradlew, ls, git(diff×2), ... 1 more command", group.detail());
		assertTrue(group.text().contains("$ ls /none\nExit code: 2"));
		// Double quotes and two spaces after -lc still unwrap, and the -1 argument is dropped from
		// the summary.
		assertEquals("git log", ConversationModelBuilder.buildModelWith(conversation(RunOutcome.COMPLETED, section(SectionKind.TOOL_CALL, 1,
				new ToolCallPayload("call_1", ToolKind.COMMAND, "shell", "bash -lc  \"git log -1\"", 0, SourceStatus.COMPLETED, false))),
				null, 20, false).rows().getFirst().detail());

		// With a limit of 8, the leading label and the spaces go, and the rest is cut to five
		// characters plus "...", eight in all.
		assertEquals("abcde...", ConversationModelBuilder.summarizeLine("  LAUNCHER: abcdefghij ", 8));
		// The empty first line is skipped, and the heading mark and bold markers are stripped.
		assertEquals("Title here", ConversationModelBuilder.summarizeFirstLine("\n# **Title** here\nmore", 160));
	}
}
