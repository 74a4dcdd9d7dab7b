package norterex;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Consecutive tool uses shown in one row, by tool use id.
 */
final class ToolUseGroup {

	final @NotNull DisplayItem item;
	final LinkedHashMap<String, ToolUse> toolUses = new LinkedHashMap<>();
	boolean earlierHidden;

	ToolUseGroup(@NotNull DisplayItem item) {
		this.item = item;
	}
}
