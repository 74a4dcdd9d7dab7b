package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Actions to look up by id.
 */
interface ActionSource {

	@Nullable Action find(@NotNull AgentKey key);

	@NotNull Collection<Action> getAll();
}
