package norterex;

/**
 * A column forced for a row's node, if one was applied.
 */
class Placement {
  final boolean applied;
  /**
   * Boxed, so it can hold null, which unboxing would turn into a NullPointerException.
   */
  final Integer column;

  public Placement(boolean applied, Integer column) {
    this.applied = applied;
    this.column = column;
  }
}
