/*
 * Two spans as an ordered pair with value equality, usable as a map key or set member. Swapping
 * the spans gives an unequal pair.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

final class SpanPair {

	@NotNull
	final Span first;
	@NotNull
	final Span second;

	SpanPair(@NotNull Span first, @NotNull Span second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SpanPair pair && first.equals(pair.first) && second.equals(pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
