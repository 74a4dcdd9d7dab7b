package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The moves found in the diff {@code identity} stands for.
 */
record MoveAnalysis(@Nullable Object identity, @NotNull List<MoveMatch> moves) {

	static final MoveAnalysis EMPTY = new MoveAnalysis(null, List.of());
}
