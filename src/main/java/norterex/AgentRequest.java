/*
 * Reads agent settings from a flat key map through prefix views. fromSystemProperties collects
 * every system property that starts with ai.agent. and cuts that prefix off. section appends a
 * name and a dot to the prefix and shares the same map. get looks up the prefix plus the key and
 * passes the value through TextValues.trimToNull.
 */
package norterex;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the agent settings: its values, and sections named by key prefixes ("codex.executable" is
 * {@code section("codex").get("executable")}).
 */
final class AgentRequest {
  static final String PROPERTY_PREFIX = "ai.agent.";

  private final @NotNull Map<String, String> values;
  private final @NotNull String prefix;

  AgentRequest(final @NotNull Map<String, String> values) {
    // The map is copied only here. Sections share this copy, because the private constructor keeps
    // the map as given.
    this(Map.copyOf(values), "");
  }

  private AgentRequest(final @NotNull Map<String, String> values, final @NotNull String prefix) {
    this.values = values;
    this.prefix = prefix;
  }

  /** The settings given as system properties {@code ai.agent.<agent>.<key>}. */
  static @NotNull AgentRequest fromSystemProperties() {
    final Map<String, String> values = new TreeMap<>();
    for (final String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith(PROPERTY_PREFIX)) {
        // Example: the property ai.agent.codex.executable is stored under the key
        // codex.executable.
        values.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
      }
    }
    return new AgentRequest(values);
  }

  @NotNull AgentRequest section(final @NotNull String name) {
    // Sections nest: section("a").section("b") looks its keys up under "a.b.".
    return new AgentRequest(values, prefix + name + ".");
  }

  @Nullable String get(final @NotNull String key) {
    return TextValues.trimToNull(values.get(prefix + key));
  }
}
