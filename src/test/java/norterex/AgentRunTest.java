/*
 * Runs agents through AgentRunner against a fresh git repository with one committed README, using
 * the executables under stubs/bin named in the settings map. Each test starts a conversation and
 * polls it every 20 ms, for up to 20 seconds, until its latest run reaches a finished outcome. It
 * then inspects the recorded sections, such as prompt, tool calls with their payloads, model
 * output, activity and steering, along with exit code, session id, usage and command line. The
 * executor is shut down after each test and must terminate within ten seconds, so a run that
 * leaves tasks behind fails teardown.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentRunTest {
	static final AgentOptions DEFAULTS = new AgentOptions(null, null, null, null);

	@TempDir
	Path repo;
	final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * The map is mutable so a test can add entries, such as the sandbox setting, before it creates
	 * the runner.
	 */
	final Map<String, String> settings = new HashMap<>(Map.of("codex.executable", "stubs/bin/codex", "claude.executable", "stubs/bin/claude"));

	static String git(Path dir, String... args) throws Exception {
		final List<String> command = new java.util.ArrayList<>(List.of("git", "-C", dir.toString()));
		command.addAll(List.of(args));
		// Merging stderr into stdout puts any git error into the assertion message, and a nonzero
		// exit fails the test.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String output = new String(process.getInputStream().readAllBytes()).strip();
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	static void initRepository(Path repo) throws Exception {
		git(repo, "init", "-q");
		git(repo, "config", "user.name", "Test");
		git(repo, "config", "user.email", "test@example.com");
		// The commit gives the repository a HEAD and a README whose line the codex test expects in
		// the tool output.
		Files.writeString(repo.resolve("README"), "Hello from the repository\n");
		git(repo, "add", "README");
		git(repo, "commit", "-q", "-m", "init");
	}

	static AgentRun awaitRecord(AgentConversation conversation, Predicate<AgentRun> done) throws InterruptedException {
		// getRun may return null before the first run is recorded, so null is skipped rather than
		// tested.
		for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
			final AgentRun run = conversation.getRun();
			if (run != null && done.test(run)) {
				return run;
			}
		}
		throw new AssertionError("Run did not get there: " + conversation.getRun());
	}

	static AgentRun awaitEnd(AgentConversation conversation) throws InterruptedException {
		return awaitRecord(conversation, run -> run.outcome().isFinished());
	}

	static RunSection section(AgentRun run, SectionKind kind) {
		// Returns the first section of the kind and throws if the run has none.
		return run.sections().stream().filter(section -> section.kind() == kind).findFirst().orElseThrow();
	}

	static String text(RunSection section) {
		// Joins the lines with newlines, with no trailing newline.
		return String.join("\n", section.lines().stream().map(OutputLine::text).toList());
	}

	AgentRunner runner() {
		// Runnable::run delivers updates on the calling thread, and NO_OP discards failure notes.
		return new AgentRunner(DefaultAgentRegistry.createDefault(), new AgentRequest(settings), executor, TaskProgress.NONE, Runnable::run,
			NoteFailureReporter.NO_OP);
	}

	@BeforeEach
	void setUp() throws Exception {
		initRepository(repo);
	}

	@AfterEach
	void tearDown() throws InterruptedException {
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}

	@Test
	void codexRunRecordsPromptToolCallAnswerAndExitCode() throws Exception {
		final AgentRunner runner = runner();
		final AgentRun run = awaitEnd(runner.start(runner.getAgents().findAgent("codex"), repo, "What does `cat README` say?", DEFAULTS));

		assertEquals(RunOutcome.COMPLETED, run.outcome());
		assertEquals(0, run.exitCode());
		assertEquals("What does `cat README` say?", text(section(run, SectionKind.PROMPT)));
		final RunSection toolCall = section(run, SectionKind.TOOL_CALL);
		final ToolCallPayload call = (ToolCallPayload)toolCall.payload();
		assertEquals("cat README", call.input());
		assertEquals(0, call.exitCode());
		assertEquals(SourceStatus.COMPLETED, call.status());
		assertEquals("Hello from the repository", text(toolCall));
		assertTrue(text(section(run, SectionKind.MODEL_OUTPUT)).contains("`cat README` exited with 0 and printed:\n\nHello from the repository"));
		assertEquals(ActivityKind.REASONING, ((ActivityPayload)section(run, SectionKind.ACTIVITY).payload()).kind());
		assertTrue(run.sessionId().startsWith("thread-"));
		assertTrue(run.usage().tokens().outputTokens() > 0);
		// Index 0, the executable path, is skipped so only the arguments produced by the default
		// options are compared.
		assertEquals(List.of("-c", "model=gpt-6.1-sol", "-c", "model_reasoning_effort=xhigh", "-c", "approval_policy='on-request'", "-c",
			"approvals_reviewer='auto_review'", "app-server"), run.command().subList(1, run.command().size()));
	}

	@Test
	void sandboxedCodexRunWithoutWorktreeFailsWithCodexMessage() throws Exception {
		// Enabling sandboxing without a dedicated worktree must fail the run with the summary
		// checked below.
		settings.put("codex.sandbox", "WRITE_RESTRICTED_NO_NETWORK");
		final AgentRun run = awaitEnd(runner().start(CodexAgent.INSTANCE, repo, "Hello", DEFAULTS));

		assertEquals(RunOutcome.FAILED, run.outcome());
		assertEquals("Codex sandboxing requires a dedicated NorteRex worktree.", run.terminalSummary());
	}

	@Test
	void dummyAndClaudeRunsFinishWithAnOutcome() throws Exception {
		// The dummy agent is switched on through a static field; the finally block resets it so
		// later tests see it off.
		DummyAgentType.ENABLED = true;
		try {
			final AgentRunner runner = runner();
			final AgentConversation conversation = runner.start(runner.getAgents().findAgent("dummy"), repo, "Hello there", DEFAULTS);
			final AgentRun dummy = awaitEnd(conversation);
			assertEquals(RunOutcome.COMPLETED, dummy.outcome());
			assertEquals("Dummy agent: Hello there", text(section(dummy, SectionKind.MODEL_OUTPUT)));
			// The dummy run records no command line.
			assertEquals(List.of(), dummy.command());
			conversation.resume("Again", DEFAULTS);
			// Resuming must keep the session id of the first run.
			assertEquals(dummy.sessionId(), awaitEnd(conversation).sessionId());
		} finally {
			DummyAgentType.ENABLED = false;
		}

		// The untracked file makes git status --short print "?? new.txt", the tool output checked
		// below.
		Files.writeString(repo.resolve("new.txt"), "x");
		final AgentRun claude = awaitEnd(runner().start(ClaudeAgentType.INSTANCE, repo, "What changed?", DEFAULTS));
		assertEquals(RunOutcome.COMPLETED, claude.outcome());
		final RunSection toolCall = section(claude, SectionKind.TOOL_CALL);
		// The generated id is copied from the actual payload, so equality checks only the
		// remaining fields.
		assertEquals(new ToolCallPayload(((ToolCallPayload)toolCall.payload()).id(), ToolKind.COMMAND, "Bash", "git status --short", null,
			SourceStatus.COMPLETED, false), toolCall.payload());
		assertEquals("?? new.txt", text(toolCall));
		assertEquals(0.0, claude.usage().cost());
	}

	@Test
	void steerGivesTheAgentAnotherTurnAndResumeContinuesItsThread() throws Exception {
		final AgentConversation conversation = runner().start(CodexAgent.INSTANCE, repo, "Wait: `sleep 0.5`", DEFAULTS);
		// Steering waits until a tool call is recorded, so it arrives while the first run is under
		// way.
		awaitRecord(conversation, run -> run.sections().stream().anyMatch(section -> section.kind() == SectionKind.TOOL_CALL));
		conversation.steer("Now `echo steered`");
		final AgentRun first = awaitEnd(conversation);
		assertEquals(RunOutcome.COMPLETED, first.outcome());
		assertEquals("Now `echo steered`", text(section(first, SectionKind.STEERING)));
		// The original and the steered tool call both belong to the first run, in that order.
		assertEquals(List.of("sleep 0.5", "echo steered"), first.sections().stream().filter(section -> section.kind() == SectionKind.TOOL_CALL)
			.map(section -> ((ToolCallPayload)section.payload()).input()).toList());

		conversation.resume("Again: `echo resumed`", DEFAULTS);
		final AgentRun second = awaitEnd(conversation);
		// Resume adds run 2 to the same conversation, keeping the thread's session id.
		assertEquals(2, second.index());
		assertEquals(first.sessionId(), second.sessionId());
		assertTrue(text(section(second, SectionKind.TOOL_CALL)).contains("resumed"));
		assertEquals(2, conversation.getConversation().runs().size());
	}
}
