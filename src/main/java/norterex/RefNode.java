/*
 * A DocNode built with "ref" and an empty list, which also keeps the id of the object it refers
 * to.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RefNode extends DocNode {
	private final String refId;

	RefNode(@NotNull String name, @NotNull String type, @NotNull String refId) {
		super(name, type, "ref", List.of());
		this.refId = refId;
	}

	// The id of the object referred to.
	@NotNull
	public String getRefId() {
		return refId;
	}
}
