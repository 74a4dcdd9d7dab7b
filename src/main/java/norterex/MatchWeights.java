package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Gives each distinct token an id and a weight, its length, for one move detection.
 */
final class MatchWeights {

	private final Map<String, Integer> ids = new HashMap<>();

	/** The ids and the weights of the text's tokens. */
	@NotNull
	synchronized int[][] encode(@NotNull TokenizedText text) {
		final int[][] result = new int[2][text.tokens.size()];
		for (int i = 0; i < text.tokens.size(); i++) {
			final String value = text.tokens.get(i).value();
			result[0][i] = ids.computeIfAbsent(value, key -> ids.size());
			result[1][i] = value.length();
		}
		return result;
	}

	@NotNull
	Alphabet createAlphabet(@NotNull Set<Integer> ids) {
		return new Alphabet(ids);
	}
}
