package norterex;

/**
 * How a compare table row or side relates to the other side.
 */
enum MatchKind {
	MatchSimilarity,
	MatchInPlace,
	MatchCreation,
	ChangeModified,
	ChangeAdded,
	ChangeRemoved
}
