/*
 * Turns a launch request into a SessionProcess. A Dummy source gets a DummyProcess built from the
 * thread id to resume. Any other source gets a command line from the settings or the default, plus
 * model and resume flags.
 */
package norterex;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

final class SessionFactory {
  static final String CLAUDE_COMMAND_LINE = "-p --input-format stream-json --output-format stream-json --verbose";

  private SessionFactory() {
  }

  /** The program an agent session runs: the configured one (Claude), or none but the Dummy agent's answers. */
  static @NotNull SessionProcess create(final @NotNull AgentSessionSource source, final @NotNull LaunchRequest request)
    throws IOException, ParseException {
    if (source instanceof DummyAgentType) {
      // This spec has no args or environment; only the work directory and prompt carry over.
      return new SessionProcess(new ProcessSpec(List.of(), request.workDir(), "", request.prompt(), Map.of()), () -> new DummyProcess(request.resumeThreadId()));
    }
    final AgentRequest settings = request.settings();
    // When the "commandLine" setting is absent, the Claude flags for stream-JSON input and output
    // are used.
    final List<String> args = new ArrayList<>(LaunchArgs.buildArgs(request,
      Objects.requireNonNullElse(settings.get("commandLine"), CLAUDE_COMMAND_LINE), source));
    if (request.options().model() != null) {
      args.addAll(List.of("--model", request.options().model()));
    }
    // A resume without a thread id fails with IOException before any process starts.
    if (request.startMode() == StartMode.RESUME) {
      if (request.resumeThreadId() == null) {
        throw new IOException("The session ID to resume is missing.");
      }
      args.addAll(List.of("--resume", request.resumeThreadId()));
    }
    final ProcessSpec spec = new ProcessSpec(args, request.workDir(), "", request.prompt(), request.environment());
    // Passing spec::start instead of starting the process here leaves the launch to the
    // SessionProcess.
    return new SessionProcess(spec, spec::start);
  }
}
