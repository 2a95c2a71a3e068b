package de.dratefen.utils.jsap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface FileOption {

	// A blank short key or an empty long key means none. A flagged option needs a short or a
	// long key.
	public char shortKey() default ' ';

	public String longKey() default "";

	public String name();

	public String help();

	public String defaultValue() default "";

	public boolean required() default false;

	// Passed to FileStringParser, which rejects the value when the check fails.
	public boolean mustBeDirectory() default false;
	
	public boolean mustExists() default false;

	// 0 means a flagged option. Above 0 gives the position among the unflagged arguments.
	public int index() default 0;

}
