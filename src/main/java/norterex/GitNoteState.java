package norterex;

/**
 * The state of a run as its Git note tells it.
 */
enum GitNoteState {
  ACTIVE, COMPLETED, FAILED
}
