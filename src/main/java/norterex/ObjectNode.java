/*
 * A document node that always passes "obj" to DocNode and may carry an id for references to point
 * at.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ObjectNode extends DocNode {
	@Nullable
	private final String id;

	ObjectNode(@NotNull String name, @NotNull String type, @NotNull List<DocNode> children, @Nullable String id) {
		super(name, type, "obj", children);
		this.id = id;
	}

	// The id that references point at, if any.
	@Nullable
	public String getId() {
		return id;
	}
}
