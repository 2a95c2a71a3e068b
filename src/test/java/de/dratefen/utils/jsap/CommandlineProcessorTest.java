/*
 * Checks that CommandlineProcessor finds the annotated static setters of a class, calls them with
 * parsed or default values, and prints the command help. The setters write shared static fields,
 * so a test sees what earlier tests left there unless its setters overwrite it.
 */
package de.dratefen.utils.jsap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class CommandlineProcessorTest {

	static Boolean verbose;
	static String name;
	static String greeting;
	static File file;

	@Command(help = "Greets a file.")
	public static class Main {

		@SwitchOption(shortKey = 'v', longKey = "verbose", name = "verbose", help = "talk more", defaultValue = false, required = false)
		public static void setVerbose(boolean value) {
			verbose = value;
		}

		@StringOption(shortKey = 'n', longKey = "name", name = "name", help = "who greets", defaultValue = "world")
		public static void setName(String value) {
			name = value;
		}

		@StringOption(shortKey = 'g', longKey = "greeting", name = "greeting", help = "the greeting", defaultValue = "hello")
		public static void setGreeting(String value) {
			greeting = value;
		}

		@FileOption(name = "file", help = "the file", index = 1)
		public static void setFile(File value) {
			file = value;
		}
	}

	/**
	 * two flagged options that set only a short key
	 */
	public static class ShortKeysOnly {

		@StringOption(shortKey = 'n', name = "name", help = "who greets")
		public static void setName(String value) {
			name = value;
		}

		@StringOption(shortKey = 'g', name = "greeting", help = "the greeting", defaultValue = "hi")
		public static void setGreeting(String value) {
			greeting = value;
		}
	}

	@Test
	public void callsEachSetter() {
		// -v sets the switch and --name gives bob. greeting falls back to its default hello, and
		// the unflagged some.txt fills the file option at index 1.
		CommandlineProcessor.processCommandline(Main.class, new String[] { "-v", "--name", "bob", "some.txt" });
		assertTrue(verbose);
		assertEquals("bob", name);
		assertEquals("hello", greeting);
		assertEquals(new File("some.txt"), file);
	}

	@Test
	public void optionsWithOnlyAShortKeyDoNotCollide() {
		// Neither option sets a long key, and registering both must not clash. Only -n is given,
		// so greeting takes its default hi.
		CommandlineProcessor.processCommandline(ShortKeysOnly.class, new String[] { "-n", "ann" });
		assertEquals("ann", name);
		assertEquals("hi", greeting);
	}

	@Test
	public void showHelpPrintsCommandHelpAndOptions() {
		// showHelp takes no class, so parseParameters on Main runs first.
		CommandlineProcessor.parseParameters(Main.class, new String[0]);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture the help, and it is restored in finally
		// even if showHelp throws.
		System.setOut(new PrintStream(buffer));
		try {
			CommandlineProcessor.showHelp();
		} finally {
			System.setOut(out);
		}
		String help = buffer.toString();
		assertTrue(help.startsWith("Greets a file."), help);
		assertTrue(help.contains("--verbose") && help.contains("--greeting") && help.contains("file"), help);
	}
}
