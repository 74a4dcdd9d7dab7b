package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Where move blocks come from: the compared diff, or a related one.
 */
final class MatchScope {

	static final MatchScope ALL = new MatchScope(null);

	@Nullable
	final TokenSource source;

	private MatchScope(@Nullable TokenSource source) {
		this.source = source;
	}

	static MatchScope of(TokenSource source) {
		return new MatchScope(source);
	}

	boolean isPrimary() {
		return this == ALL;
	}
}
