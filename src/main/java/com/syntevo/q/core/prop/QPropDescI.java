package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an integer property: the Java system property {@link #key()}, its range and default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface QPropDescI {
	String key();

	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;

	int def();

	boolean needsRestart() default true;

	String desc();
}
