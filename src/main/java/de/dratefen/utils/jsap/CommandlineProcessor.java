/*
 * Turns the public annotated methods of a main class into command-line options, parses the
 * arguments with JSAP, and hands each parsed value to its method through reflection.
 * processCommandline runs the needed order: a fresh name-to-method map, then parser construction
 * and parse, then an error check that exits on failure, then invocation. Switches become boolean
 * switches. String and file options with an index above zero become positional arguments ordered
 * by index, and the rest become flagged options. All state is static and replaced by each run, and
 * methods are invoked with a null target, so they must be static and take one argument of the
 * option's type.
 */
package de.dratefen.utils.jsap;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;
import com.martiansoftware.jsap.stringparsers.FileStringParser;
import com.martiansoftware.jsap.stringparsers.StringStringParser;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandlineProcessor {

	/**
	 * Built anew by each parseParameters call; showHelp reads its usage text, so parsing must come
	 * first.
	 */
	private static JSAP parser;
	/**
	 * Result of the last parse, read by checkParams and the three process methods.
	 */
	private static JSAPResult commandLineArgs;
	/**
	 * Switches and flagged options are keyed by annotation name, positional options by their index
	 * as a decimal string, for example index 2 under key "2".
	 */
	private static Map<String, Method> parameterMethods;
	/**
	 * Command annotation of the main class, printed first by showHelp when present.
	 */
	private static Command helpContext;

	public static void processCommandline(Class mainClass, String[] args) {
		// The map must exist before registration fills it, and a fresh map drops methods left from
		// an earlier call.
		parameterMethods = new HashMap<String, Method>();
		parseParameters(mainClass, args);
		// Exits the process before any method runs when parsing failed.
		checkParams();
		processParameters();
	}


	/**
	 * calls the annotated static methods with the values of the command-line options
	 */
	private static void processParameters() {


		// HashMap order, so methods are invoked in no fixed order. Every processor is tried on
		// every entry, and each acts only when the method carries its own annotation, so a method
		// with several option annotations is invoked once per kind.
		parameterMethods.entrySet().forEach(x -> {

			String name = x.getKey();
			Method method = x.getValue();

			processSwitchOption(name, method);

			processStringOption(name, method);

			processFileOption(name, method);

		});

	}


	/**
	 * processes a fileoption
	 */
	private static void processFileOption(String name, Method method) {
		FileOption fileOption = method.getAnnotation(FileOption.class);
		if (fileOption != null) {
			try {
				// Looked up by annotation name, which is the JSAP id for flagged and positional
				// options alike; an absent option leaves the method uncalled.
				if (commandLineArgs.contains(fileOption.name())) {
					File txt = commandLineArgs.getFile(fileOption.name());
					// A missing file or empty file name falls back to the default, e.g.
					// defaultValue "out.txt" hands the method new File("out.txt").
					if ((txt == null)||(txt.getName() == null)||("".equals(txt.getName()))) {
						if (fileOption.defaultValue() != null) {
							txt = new File(fileOption.defaultValue());
							method.invoke(null, txt);
						}
					} else {
						method.invoke(null, txt);
					}

				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
				// Reflection failures are printed and swallowed, so the remaining options are
				// still processed.
				ex.printStackTrace();
			}

		}
	}

	/**
	 * processes a stringoption
	 */
	private static void processStringOption(String name, Method method) {
		StringOption stringOption = method.getAnnotation(StringOption.class);
		if (stringOption != null) {
			try {
				// No contains check here: a null or empty value selects the annotation default
				// instead.
				String txt = commandLineArgs.getString(stringOption.name());
				if ((txt == null)||(txt.isEmpty())) {
					if (stringOption.defaultValue() != null) {
						method.invoke(null, stringOption.defaultValue());
					}
				} else {
					method.invoke(null, commandLineArgs.getString(stringOption.name()));
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * processes a switchoption
	 */
	private static void processSwitchOption(String name, Method method) {
		SwitchOption switchOption = method.getAnnotation(SwitchOption.class);
		if (switchOption != null) {
			try {
				// The map key for a switch equals the annotation name registered with JSAP; a
				// switch that was not parsed passes the annotation default instead.
				if (commandLineArgs.contains(name)) {
					method.invoke(null, commandLineArgs.getBoolean(name));
				} else {
					method.invoke(null, switchOption.defaultValue());
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * checks the command line parameters for errors
	 */
	private static void checkParams() {
		if (!commandLineArgs.success()) {
			System.err.println();

			for (Iterator errs = commandLineArgs.getErrorMessageIterator();
					errs.hasNext();)
				System.err.println("Error: " + errs.next());

			// Prints the usage after the error lines, with the word "error" as the message.
			showHelp("error");

			// Status -1 ends the process, so processParameters never runs after a failed parse.
			System.exit(-1);
		}
	}

	public static void showHelp() {
		showHelp(null);
	}

	/**
	 * Prints, in order, the Command help text, the optional message and JSAP's usage listing; the
	 * parser must already be built.
	 */
	public static void showHelp(String message) {
		if (helpContext != null) {
			System.out.println(helpContext.help());
		}
		if (message != null) {
			System.out.println(message);
		}
		System.out.println(parser.getHelp());
	}

	/**
	 * generates a JSAP parser instance from available methods in the given
	 * class
	 *
	 * @param mainClass
	 *            class to search for compatible methods
	 * @param args
	 *            commandline arguments to parse
	 */
	public static void parseParameters(Class mainClass, String[] args) {
		// Replaces any earlier parser, so options registered for a previous class are not kept.
		parser = new JSAP();
		try {
			registerHelpContext(mainClass);
			registerDefaultParameter(mainClass);
			// All options are registered before parse, because JSAP matches arguments only against
			// registered parameters.
			commandLineArgs = parser.parse(args);
		} catch (JSAPException e) {
			System.out.println("Parsing exception:" + e.getMessage());
			e.printStackTrace();
			// Registration or parse exceptions end the process with status 1.
			System.exit(1);
		}
	}

	/**
	 * registers the help / description of the program from the Command
	 * annotation of the given class
	 *
	 * @param mainClass
	 */
	private static void registerHelpContext(Class mainClass) {
		Command helpContext = (Command) mainClass.getAnnotation(Command.class);
		if (helpContext != null) {
			// The local variable shadows the field, hence the class-qualified assignment; a class
			// without the annotation leaves the field unchanged.
			CommandlineProcessor.helpContext = helpContext;
		}

	}

	/**
	 * extracts commandline parameter from the given class
	 */
	private static void registerDefaultParameter(Class mainClass)
			throws JSAPException {
		Method method;
		Annotation annotation;

		// Positional options wait here by index so they can be registered after all flagged ones
		// in ascending order; an index used twice keeps only the last option put.
		Map<Integer, UnflaggedOption> unflaggedOptions = new HashMap<Integer, UnflaggedOption>();

		List<Method> methodes = getMethodsAnnotatedWith(mainClass,
				SwitchOption.class);
		Iterator methodeIter = methodes.iterator();
		while (methodeIter.hasNext()) {
			method = (Method) methodeIter.next();
			annotation = method.getAnnotation(SwitchOption.class);
			SwitchOption swOption = (SwitchOption) annotation;
			Switch swtOption = new Switch(swOption.name(),
					shortFlag(swOption.shortKey()), longFlag(swOption.longKey()));
			// Only a true default is set on the switch.
			if (swOption.defaultValue()) {
				swtOption.setDefault(Boolean.TRUE.toString());
			}
			swtOption.setHelp(swOption.help());
			parser.registerParameter(swtOption);
			parameterMethods.put(swOption.name(), method);
		}

		methodes = getMethodsAnnotatedWith(mainClass, StringOption.class);
		methodeIter = methodes.iterator();
		while (methodeIter.hasNext()) {
			method = (Method) methodeIter.next();
			annotation = method.getAnnotation(StringOption.class);
			StringOption swOption = (StringOption) annotation;
			StringStringParser stringParser = StringStringParser.getParser();
			// An index above zero makes a positional argument; the default 0 or a negative index
			// makes a flagged option.
			if (swOption.index() > 0) {
				UnflaggedOption unflgopt = new UnflaggedOption(swOption.name(),
						stringParser, swOption.defaultValue(),
						swOption.required(), false, swOption.help());
				unflaggedOptions.put(swOption.index(), unflgopt);
				parameterMethods.put(Integer.toString(swOption.index()),
						method);
			} else {
				FlaggedOption flgopt = new FlaggedOption(swOption.name(),
						stringParser, swOption.defaultValue(),
						swOption.required(), shortFlag(swOption.shortKey()),
						longFlag(swOption.longKey()));
				flgopt.setHelp(swOption.help());
				parser.registerParameter(flgopt);
				parameterMethods.put(swOption.name(), method);
			}
		}

		methodes = getMethodsAnnotatedWith(mainClass, FileOption.class);
		methodeIter = methodes.iterator();
		while (methodeIter.hasNext()) {
			method = (Method) methodeIter.next();
			annotation = method.getAnnotation(FileOption.class);
			FileOption swOption = (FileOption) annotation;
			FileStringParser fileStringParser = FileStringParser.getParser();
			// This option's directory and existence checks are set on the parser before it is
			// attached, so a failing path shows up as a parse error.
			fileStringParser.setMustBeDirectory(swOption.mustBeDirectory());
			fileStringParser.setMustExist(swOption.mustExists());
			if (swOption.index() > 0) {
				UnflaggedOption unflgopt = new UnflaggedOption(swOption.name(),
						fileStringParser, swOption.defaultValue(),
						swOption.required(), false, swOption.help());
				unflaggedOptions.put(swOption.index(), unflgopt);
				parameterMethods.put(Integer.toString(swOption.index()),
						method);
			} else {
				FlaggedOption flgopt = new FlaggedOption(swOption.name(),
						fileStringParser, swOption.defaultValue(),
						swOption.required(), shortFlag(swOption.shortKey()),
						longFlag(swOption.longKey()));
				flgopt.setHelp(swOption.help());
				parser.registerParameter(flgopt);
				parameterMethods.put(swOption.name(), method);
			}
		}

		// unflagged options are registered in the order of their index
		List<Integer> indexes = new ArrayList<>();
		unflaggedOptions.keySet().forEach(x -> indexes.add(x));
		// Example: indexes 3, 1, 2 sort to 1, 2, 3. Keys come from a set and are all above zero,
		// so the equal case and overflow of x - y cannot arise.
		indexes.sort((x, y) -> {
			int diff = x - y;
			return (diff == 0 ? 1 : diff);
		});

		for (Integer e : indexes) {
			// JSAP fills unflagged parameters from bare arguments in registration order, so the
			// first bare argument goes to the lowest index.
			parser.registerParameter(unflaggedOptions.get(e));
		}
	}

	/**
	 * the annotations' blank short key means no short flag
	 */
	private static char shortFlag(char shortKey) {
		// For example the default ' ' yields JSAP.NO_SHORTFLAG, while 'v' is used as -v.
		return shortKey == ' ' ? JSAP.NO_SHORTFLAG : shortKey;
	}

	/**
	 * the annotations' empty long key means no long flag
	 */
	private static String longFlag(String longKey) {
		return "".equals(longKey) ? JSAP.NO_LONGFLAG : longKey;
	}

	private static java.util.List<Method> getMethodsAnnotatedWith(Class owner,
			final Class annotationClass) {
		final java.util.List<Method> list = new java.util.ArrayList<Method>();
		// getMethods returns only public methods, inherited ones included, in no fixed order;
		// annotated fields are not scanned.
		for (final Method method : owner.getMethods()) {
			final Annotation[] annotation = method
					.getAnnotationsByType(annotationClass);
			if (annotation.length > 0) {
				list.add(method);
			}
		}

		return list;
	}
}
