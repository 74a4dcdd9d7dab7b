/*
 * Skips move detection and returns the empty analysis for every input, whatever the identity or
 * cancellation check.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class NoOpMoveAnalyzer extends MoveAnalyzer {
	@NotNull
	@Override
	public MoveAnalysis analyze(@NotNull Object identity, @NotNull DiffInput input,
			@NotNull CancellationCheck cancelCheck) {
		return MoveAnalysis.EMPTY;
	}
}
