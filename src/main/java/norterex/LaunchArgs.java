package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LaunchArgs {
  private LaunchArgs() {
  }

  /** The agent's executable from its settings, then the template's words with the run's options filled in. */
  static @NotNull List<String> buildArgs(final @NotNull LaunchRequest request,
                                         final @NotNull String template,
                                         final @NotNull AgentSessionSource source) throws IOException, ParseException {
    final String executable = request.settings().get("executable");
    if (executable == null) {
      throw new IOException("The agent's executable is not configured.");
    }
    // a relative path names a file from where NorteRex runs, not from the process's working directory
    final Path path = Path.of(executable);
    final List<String> args = new ArrayList<>();
    args.add(source.toPathString(path.getNameCount() > 1 ? path.toAbsolutePath() : path));
    args.addAll(ConfigTemplates.resolve(template, name -> value(request, name), null));
    return args;
  }

  private static @Nullable String value(final @NotNull LaunchRequest request, final @NotNull String name) {
    final AgentOptions options = request.options();
    return switch (name) {
      case "model" -> options.model();
      case "effort" -> options.effort();
      case "serviceTier" -> options.serviceTier();
      case "contextWindow" -> options.contextWindow() != null ? options.contextWindow().toString() : null;
      default -> null;
    };
  }
}
