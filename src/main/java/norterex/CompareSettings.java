package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a compare splits and merges blocks and which differences its line diff ignores.
 */
final class CompareSettings {

	@NotNull
	private final BlockMergeOptions mergeOptions;
	@NotNull
	private final IgnoreMode diffOptions;

	CompareSettings(@NotNull BlockMergeOptions mergeOptions, @NotNull IgnoreMode diffOptions) {
		this.mergeOptions = mergeOptions;
		this.diffOptions = diffOptions;
	}

	@NotNull
	BlockMergeOptions getMergeOptions() {
		return mergeOptions;
	}

	@NotNull
	IgnoreMode getDiffOptions() {
		return diffOptions;
	}

	@NotNull
	SimilarityMeasure createSimilarityMeasure(boolean simple) {
		return simple ? SimilarityMeasure.LINES_ONLY : new TokenSimilarityMeasure();
	}
}
