package norterex;

/**
 * How a control sits in a cell that is larger than the control.
 */
enum Alignment {
    FILL, CENTER
}
