/*
 * Marks a method as a boolean switch; every element must be given, and required is never read when
 * the switch is registered.
 */
package de.dratefen.utils.jsap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface SwitchOption {

	public char shortKey();

	public String longKey();

	public String name();

	public String help();

	public boolean defaultValue();

	public boolean required();

}
