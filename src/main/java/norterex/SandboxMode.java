package norterex;

/**
 * How far Codex is confined: not at all, to writing the worktree without network, or to writing the worktree.
 */
enum SandboxMode {
  NO_SANDBOX(false, false),
  WRITE_RESTRICTED_NO_NETWORK(true, false),
  WRITE_RESTRICTED(true, true);

  private final boolean sandboxed;
  private final boolean network;

  SandboxMode(final boolean sandboxed, final boolean network) {
    this.sandboxed = sandboxed;
    this.network = network;
  }

  boolean isSandboxed() {
    return sandboxed;
  }

  boolean networkEnabled() {
    return network;
  }
}
