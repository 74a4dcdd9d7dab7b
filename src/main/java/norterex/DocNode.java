package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An element of a settings XML document: its name, type, kind ("" for a scalar) and child elements.
 */
class DocNode {
	private final String name;
	private final String type;
	private final String kind;
	private final List<DocNode> children;

	DocNode(@NotNull String name, @NotNull String type, @NotNull String kind, @NotNull List<DocNode> children) {
		this.name = name;
		this.type = type;
		this.kind = kind;
		this.children = children;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public String getType() {
		return type;
	}

	@NotNull
	public String getKind() {
		return kind;
	}

	@NotNull
	public List<? extends DocNode> getChildren() {
		return children;
	}
}
