package norterex;

/**
 * Thrown where a value reaches code that its configuration rules out.
 */
class IllegalConfigException extends IllegalStateException {
}
