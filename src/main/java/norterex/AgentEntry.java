/*
 * Holds one agent object under five role types, so callers can take whichever role they need from
 * a single entry. The factory accepts only a type that implements all five interfaces and stores
 * that same object in every field. The private constructor means entries are built no other way.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One agent kind in the registry, seen through each of its roles.
 */
final class AgentEntry {
  private final @NotNull AgentContext context;
  private final @NotNull AgentSpi spi;
  private final @NotNull AgentBackend backend;
  private final @NotNull AgentSessionSource sessionSource;
  private final @NotNull AgentBinding binding;

  private AgentEntry(final @NotNull AgentContext context, final @NotNull AgentSpi spi, final @NotNull AgentBackend backend,
                     final @NotNull AgentSessionSource sessionSource, final @NotNull AgentBinding binding) {
    this.context = context;
    this.spi = spi;
    this.backend = backend;
    this.sessionSource = sessionSource;
    this.binding = binding;
  }

  /**
   * Example: passing one object whose class implements AgentContext, AgentSpi, AgentBackend,
   * AgentSessionSource and AgentBinding gives an entry whose five getters all return that object.
   */
  static <T extends AgentContext & AgentSpi & AgentBackend & AgentSessionSource & AgentBinding> @NotNull AgentEntry of(final @NotNull T agent) {
    return new AgentEntry(agent, agent, agent, agent, agent);
  }

  @NotNull AgentContext getContext() {
    return context;
  }

  @NotNull AgentSpi getSpi() {
    return spi;
  }

  @NotNull AgentBackend getBackend() {
    return backend;
  }

  @NotNull AgentSessionSource getSessionSource() {
    return sessionSource;
  }

  @NotNull AgentBinding getBinding() {
    return binding;
  }
}
