package com.syntevo.q.core.prop;

/**
 * A boolean property whose subclass extends it through a {@link QPropDescB}-annotated superclass.
 */
public abstract class BooleanProperty {

	public boolean getValue() {
		final QPropDescB desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescB.class);
		final String value = System.getProperty(desc.key());
		if (value == null || !(value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
			return desc.def();
		}
		return Boolean.parseBoolean(value.trim());
	}
}
