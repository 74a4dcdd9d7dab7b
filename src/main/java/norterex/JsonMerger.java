/*
 * Deep-merges an update into the base JSON that merge options hold. Objects merge field by field,
 * recursively, and any non-object value replaces whatever it meets.
 */
package norterex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jetbrains.annotations.NotNull;

final class JsonMerger {
  private JsonMerger() {
  }

  /** Merges the new value into the base: objects field by field, anything else replaced. */
  static @NotNull JsonData merge(final @NotNull JsonData newValue, final @NotNull JsonMergeOptions options) {
    return new JsonData(merge(options.base().node(), newValue.node()));
  }

  private static @NotNull JsonNode merge(final @NotNull JsonNode base, final @NotNull JsonNode update) {
    // A field missing from the base reads as a MissingNode, which is not an ObjectNode, so a new
    // field is taken whole from the update.
    if (!(base instanceof ObjectNode baseObject) || !(update instanceof ObjectNode updateObject)) {
      return update;
    }
    // Copying leaves the base in the options unchanged.
    final ObjectNode result = baseObject.deepCopy();
    updateObject.properties().forEach(field -> result.set(field.getKey(), merge(result.path(field.getKey()), field.getValue())));
    return result;
  }
}
