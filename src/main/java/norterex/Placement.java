package norterex;

/**
 * A column forced for a row's node, if one was applied.
 */
class Placement {
  final boolean applied;
  final Integer row;

  public Placement(boolean applied, Integer row) {
    this.applied = applied;
    this.row = row;
  }
}
