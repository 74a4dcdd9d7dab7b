package com.syntevo.q.core.prop;

/**
 * The short name of {@link BooleanProperty}.
 */
public abstract class BooleanProp extends BooleanProperty {
}
