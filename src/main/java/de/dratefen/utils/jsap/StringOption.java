/*
 * Marks a method as a string command-line option: an index above zero makes it positional, and
 * otherwise a shortKey of ' ' or a longKey of "" means no such flag.
 */
package de.dratefen.utils.jsap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StringOption {

	public char shortKey() default ' ';

	public String longKey() default "";

	public String name();

	public String help();

	public String defaultValue() default "";

	public boolean required() default false;

	public int index() default 0;

}
