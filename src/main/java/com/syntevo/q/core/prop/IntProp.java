package com.syntevo.q.core.prop;

/**
 * The short name of {@link IntProperty}.
 */
public abstract class IntProp extends IntProperty {
}
