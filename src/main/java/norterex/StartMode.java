package norterex;

/**
 * Whether a run starts a new agent thread or resumes one by its id.
 */
enum StartMode {
  NEW, RESUME
}
