package norterex;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reading and writing the JSON lines agents exchange.
 */
final class JsonValues {
  static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonValues() {
  }

  static @NotNull JsonData fromList(final @NotNull List<?> values) {
    return new JsonData(MAPPER.valueToTree(values));
  }

  /** The line as a JSON object; a missing node for anything else. Never throws. */
  static @NotNull JsonItem parse(final @Nullable String line) {
    if (line == null || !line.strip().startsWith("{")) {
      return new JsonItem(MissingNode.getInstance());
    }
    try {
      return new JsonItem(MAPPER.readTree(line));
    } catch (JsonProcessingException ex) {
      return new JsonItem(MissingNode.getInstance());
    }
  }

  /** The line's text to show; null for a JSON message, which is read rather than shown. */
  static @Nullable String text(final @NotNull OutputLine line) {
    return parse(line.text()).node().isObject() ? null : line.text();
  }

  static @NotNull String write(final @NotNull Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }

  /** A string node's text; empty for anything else. */
  static @NotNull String text(final @NotNull JsonNode node) {
    return node.isTextual() ? node.asText() : "";
  }
}
