package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A compared file: both sides tokenized, the changed line ranges and their inner-line changes.
 */
record DiffInput(@NotNull TokenizedText left, @NotNull TokenizedText right, @NotNull List<LineRange> ranges,
		@NotNull InnerLineChanges innerLineChanges, @NotNull SimilarityMeasure similarityMeasure) {
}
