package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the changed tokens of two blocks.
 */
interface SimilarityMeasure {

	/** For large texts: leaves every block a change of whole lines. */
	SimilarityMeasure LINES_ONLY = (left, right, cancellation) -> null;

	/** The changes of each line, or {@code null} if they are not computed. */
	@Nullable
	SimilarityScore measure(@NotNull TokenizedText left, @NotNull TokenizedText right,
			@NotNull CancellationCheck cancellation) throws CancelledException;
}
