package norterex;

/**
 * Whether a button of the agent panel is shown and whether it can be pressed.
 */
record ButtonState(boolean isVisible, boolean isEnabled) {
    static final ButtonState HIDDEN = new ButtonState(false, false);
}
