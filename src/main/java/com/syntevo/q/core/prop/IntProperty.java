package com.syntevo.q.core.prop;

/**
 * An integer property whose subclass extends it through a {@link QPropDescI}-annotated superclass.
 */
public abstract class IntProperty {

	public int getValue() {
		final QPropDescI desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescI.class);
		final String value = System.getProperty(desc.key());
		if (value == null) {
			return desc.def();
		}
		try {
			return Math.max(desc.min(), Math.min(desc.max(), Integer.parseInt(value.trim())));
		}
		catch (NumberFormatException ex) {
			return desc.def();
		}
	}
}
