package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Which blocks a pipeline pairs: both from the compared file, or one from a related diff.
 */
enum BlockRelation {
	PRIMARY_PRIMARY,
	RELATED_PRIMARY;

	boolean isRelated(@NotNull MatchScope first, @NotNull MatchScope second) {
		return this == PRIMARY_PRIMARY ? first.isPrimary() && second.isPrimary() : first.isPrimary() != second.isPrimary();
	}
}
