/*
 * Maps each distinct token id to a dense index counted from 0, in the set's iteration order.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Numbers a set of token ids from 0.
 */
final class Alphabet {

	private final Map<Integer, Integer> indices = new HashMap<>();

	Alphabet(@NotNull Set<Integer> ids) {
		for (int id : ids) {
			// The map's size before each put is the next free index, so ids 7 then 3 become 7→0
			// and 3→1.
			indices.put(id, indices.size());
		}
	}

	/**
	 * Unboxing a null result throws NullPointerException when the id was not in the constructor's
	 * set.
	 */
	int indexOf(int id) {
		return indices.get(id);
	}

	int size() {
		return indices.size();
	}
}
