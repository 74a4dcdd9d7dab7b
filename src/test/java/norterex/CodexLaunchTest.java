/*
 * Tests how the Codex agent turns a command-line template, a sandbox mode and agent options into a
 * launch command. It also covers the agent's helpers for config validation, output filtering and
 * permission config. The launch helper writes a .git file into a temporary worktree, builds a
 * session and a launch request, and runs the session against an executable path that does not
 * exist. It then returns the session log as a run record. The start fails, but the record still
 * holds the built command and the preparation lines, and the tests inspect those.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodexLaunchTest {
	/**
	 * Each ${...} placeholder is filled from the AgentOptions passed to launch; the template test
	 * checks which pairs survive.
	 */
	private static final String TEMPLATE = "-c model=${model} -c model_reasoning_effort=${effort} -c service_tier=${serviceTier}"
		+ " -c model_context_window=${contextWindow} app-server";

	/**
	 * Has no service tier and no context window, so a template that needs a context window fails
	 * with these options.
	 */
	private static final AgentOptions PLAIN = new AgentOptions("m", "high", null, null);

	@TempDir
	Path worktree;

	// Launches Codex as configured, with an executable that is not there: the record keeps the command line and preparation.
	private AgentRun launch(String template, String sandbox, Path gitDir, AgentOptions options, StartMode mode) throws Exception {
		// Makes the worktree look like a linked Git worktree by writing a .git file that points at
		// a git directory.
		Files.writeString(worktree.resolve(".git"), "gitdir: /r/.git/worktrees/w\n");
		// These are the settings the agent reads: the executable, the template as commandLine, and
		// the sandbox mode by name.
		final Map<String, String> values = new HashMap<>(Map.of("executable", "/nonexistent/codex", "commandLine", template, "sandbox", sandbox));
		final AgentRequest settings = new AgentRequest(values);
		// The session state is created first with empty options and is then carried into the
		// launch request.
		final CodexSession state = (CodexSession)CodexAgent.INSTANCE.createSession(CodexAgent.INSTANCE, settings, worktree,
			new AgentOptions(null, null, null, null));
		final SessionLog log = new SessionLog(1, CodexAgent.INSTANCE, worktree.toString(), new LaunchSpec(null, null), () -> {});
		// Only RESUME passes a value in this slot, an empty string; other modes pass null.
		final LaunchRequest request = new LaunchRequest(state, worktree, gitDir, Map.of(), settings, options, null, null, mode,
			mode == StartMode.RESUME ? "" : null, log, "hello");
		final AgentSession session = CodexAgent.INSTANCE.createSession(CodexAgent.INSTANCE, request, log);
		assertInstanceOf(CodexLauncher.class, session);
		// The run fails on the missing executable, but the log keeps what was prepared before the
		// attempt.
		session.run();
		return log.toRun();
	}

	@Test
	void sandboxedLaunchAddsPermissionOptionsBeforeAppServer() throws Exception {
		// With the template "app-server" alone, sandboxing inserts the permission options between
		// the executable and the template tokens, ending with the permission config for /g.
		final AgentRun run = launch("app-server", "WRITE_RESTRICTED_NO_NETWORK", Path.of("/g"), PLAIN, StartMode.NEW);
		assertEquals(List.of("/nonexistent/codex", "-c", "features.request_permissions_tool=true", "-c", "approval_policy='on-request'",
			"-c", "approvals_reviewer='user'", "-c", "default_permissions='norterex-repository'",
			"-c", CodexAgent.buildPermissionsConfig(Path.of("/g"), false), "app-server"), run.command());
		// The first section's preparation lines must report the Git directory that the sandbox
		// makes writable.
		assertTrue(run.sections().getFirst().lines().stream().anyMatch(line -> line.text().equals("Writable Git directory: /g")));

		// A restricted sandbox without a Git directory fails with this message. A template using
		// "exec" instead of app-server must also fail, and so must resuming with NO_SANDBOX.
		assertEquals("Codex sandboxing requires a repository Git directory.", assertThrows(IOException.class,
			() -> launch("app-server", "WRITE_RESTRICTED", null, PLAIN, StartMode.NEW)).getMessage());
		assertThrows(IOException.class, () -> launch("exec", "WRITE_RESTRICTED", Path.of("/g"), PLAIN, StartMode.NEW));
		assertThrows(IOException.class, () -> launch("app-server", "NO_SANDBOX", null, PLAIN, StartMode.RESUME));
	}

	@Test
	void templateDropsDefaultTierAndMissingContextWindowAndFillsTheRest() throws Exception {
		// A tier of " default ", spaces included, is left out entirely, and the 128000 context
		// window is filled in. Without a sandbox the approval options follow the template's pairs,
		// with reviewer auto_review instead of user.
		assertEquals(List.of("/nonexistent/codex", "-c", "model=gpt-6-luna", "-c", "model_reasoning_effort=high", "-c", "model_context_window=128000",
				"-c", "approval_policy='on-request'", "-c", "approvals_reviewer='auto_review'", "app-server"),
			launch(TEMPLATE, "NO_SANDBOX", null, new AgentOptions("gpt-6-luna", "high", " default ", 128_000), StartMode.NEW).command());
		// The quotes keep "model=a b" as one argument. Only the first five tokens are checked, and
		// the null context window under model_context_window does not fail here.
		assertEquals(List.of("/nonexistent/codex", "-c", "model=a b", "-c", "service_tier=flex"), launch("-c 'model=${model}'"
			+ " -c service_tier=${serviceTier} -c model_context_window=${contextWindow} app-server", "NO_SANDBOX", null,
			new AgentOptions("a b", "high", "flex", null), StartMode.NEW).command().subList(0, 5));
		// The same null context window under any other key, here x, fails with this message.
		assertEquals("Codex context window is not configured.", assertThrows(IOException.class,
			() -> launch("-c x=${contextWindow} app-server", "NO_SANDBOX", null, PLAIN, StartMode.NEW)).getMessage());
	}

	@Test
	void configStringRejectsSandboxAndApprovalOverrides() {
		// Overrides of sandbox or permission settings, and --yolo, are refused with IOException.
		// Malformed strings, such as a -c with no value or an unclosed quote, raise ParseException
		// instead.
		assertThrows(IOException.class, () -> CodexAgent.validateConfigString("-c sandbox_mode=x"));
		assertThrows(IOException.class, () -> CodexAgent.validateConfigString("--config='permissions.x=y'"));
		assertThrows(IOException.class, () -> CodexAgent.validateConfigString("--yolo"));
		assertThrows(ParseException.class, () -> CodexAgent.validateConfigString("-c"));
		assertThrows(ParseException.class, () -> CodexAgent.validateConfigString("-c 'model=x"));
		assertDoesNotThrow(() -> CodexAgent.validateConfigString("-c model=${model} app-server"));
	}

	@Test
	void outputFilterDropsStreamedDeltasAndNoise() {
		// The JSON has leading spaces, and the filter must still recognise the delta method.
		final String delta = "  {\"method\":\"item/agentMessage/delta\",\"params\":{\"delta\":\"x\"}}";
		// A null result means the line is dropped; a stderr line with the same content passes
		// through unchanged.
		assertNull(CodexAgent.INSTANCE.getStdoutFilter().apply(new OutputLine(StreamKind.STDOUT, delta)));
		assertEquals(new OutputLine(StreamKind.STDERR, delta), CodexAgent.INSTANCE.getStdoutFilter().apply(new OutputLine(StreamKind.STDERR, delta)));
		final OutputLine completed = new OutputLine(StreamKind.STDOUT, "{\"method\":\"item/completed\",\"params\":{}}");
		assertEquals(completed, CodexAgent.INSTANCE.getStdoutFilter().apply(completed));
		// Noise is judged per stream: the stdin notice counts as noise on stderr but not on
		// stdout.
		assertTrue(CodexAgent.INSTANCE.isNoise(new OutputLine(StreamKind.STDERR, "Reading prompt from stdin...")));
		assertFalse(CodexAgent.INSTANCE.isNoise(new OutputLine(StreamKind.STDOUT, "Reading prompt from stdin...")));
	}

	@Test
	void permissionsConfigNamesTheGitDirectory() {
		// With true the config enables the network. The no-network sandbox launch above expects
		// the config built with false.
		assertEquals("permissions.norterex-repository={extends=':workspace',filesystem={':workspace_roots'={'.'='write'},'/r/.git'='write'},"
			+ "network={enabled=true}}", CodexAgent.buildPermissionsConfig(Path.of("/r/.git"), true));
	}

	@Test
	void sessionSourceDefaultsRunTheSessionOfADefaultAgentSession() throws Exception {
		// The lambda supplies only the abstract method, so the test checks the interface defaults:
		// not supported, no work directory, and a DefaultAgentSession from createSession.
		final AgentSessionSource source = (agent, definition) -> Map.of();
		assertFalse(source.isSupported(CodexAgent.INSTANCE));
		assertNull(source.getWorkDir(CodexAgent.INSTANCE));
		final AgentRequest settings = new AgentRequest(Map.of("executable", "claude"));
		final SessionLog log = new SessionLog(1, ClaudeAgentType.INSTANCE, "/r", new LaunchSpec(null, null), () -> {});
		final LaunchRequest request = new LaunchRequest(new AgentState(), worktree, null, Map.of(), settings, new AgentOptions(null, null, null, null),
			null, null, StartMode.NEW, null, log, "hello");
		assertInstanceOf(DefaultAgentSession.class, source.createSession(ClaudeAgentType.INSTANCE, request, log));
	}
}
