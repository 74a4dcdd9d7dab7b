package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A left block matched with a right block.
 */
record BlockPair(@NotNull BlockMatcher left, @NotNull BlockMatcher right, double score) {

	@NotNull
	BlockRelation relation() {
		return left.side.isPrimary() && right.side.isPrimary() ? BlockRelation.PRIMARY_PRIMARY : BlockRelation.RELATED_PRIMARY;
	}
}
