/*
 * Runtime-visible class annotation whose help text showHelp prints ahead of the option usage.
 */
package de.dratefen.utils.jsap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Command {

	public String help();

}
