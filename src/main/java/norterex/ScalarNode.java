/*
 * A DocNode built with an empty string and an empty list, which also keeps a scalar value string.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ScalarNode extends DocNode {
	private final String value;

	ScalarNode(@NotNull String name, @NotNull String type, @NotNull String value) {
		super(name, type, "", List.of());
		this.value = value;
	}

	@NotNull
	public String getValue() {
		return value;
	}
}
