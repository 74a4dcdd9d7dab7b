package norterex;

/**
 * How a note is written.
 */
enum NoteWriteOptions {
  /** As given, replacing the note of the same run where one is there. */
  DEFAULT
}
