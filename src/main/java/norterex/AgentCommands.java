package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The agents' "Run …" entries, as commands and tools of the main window: each becomes an action of its menu bar that
 * hands its key to the runner.
 */
final class AgentCommands implements CommandRegistry, ToolRegistry, MenuContributor {

	private final Map<AgentKey, String> labels = new LinkedHashMap<>();
	private final Consumer<AgentKey> runner;

	AgentCommands(@NotNull Consumer<AgentKey> runner) {
		this.runner = runner;
	}

	@Override
	public void add(@NotNull AgentKey key, @NotNull String label) {
		labels.put(key, label);
	}

	@Override
	public void contribute(@NotNull ActionMap actions, @NotNull Owner owner) {
		labels.forEach((key, label) -> actions.put(key, new Action(label, true) {
			@Override
			public void run() {
				runner.accept(key);
			}
		}, owner));
	}
}
