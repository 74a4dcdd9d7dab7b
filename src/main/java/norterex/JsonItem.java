package norterex;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * An output line read as JSON: an object, or a missing node where the line is no JSON object.
 */
final class JsonItem extends JsonData {
  JsonItem(final @NotNull JsonNode node) {
    super(node);
  }
}
