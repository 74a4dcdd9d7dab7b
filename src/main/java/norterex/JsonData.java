/*
 * Wraps a Jackson JsonNode so that JSON values pass between methods as one type.
 */
package norterex;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * A JSON value.
 */
class JsonData {
  private final @NotNull JsonNode node;

  JsonData(final @NotNull JsonNode node) {
    this.node = node;
  }

  @NotNull JsonNode node() {
    return node;
  }
}
