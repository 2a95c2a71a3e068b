/*
 * Lets CommandlineProcessor fill three static fields through the annotated setters, then prints a
 * greeting built from them.
 */
import java.io.File;

import de.dratefen.utils.jsap.Command;
import de.dratefen.utils.jsap.CommandlineProcessor;
import de.dratefen.utils.jsap.FileOption;
import de.dratefen.utils.jsap.StringOption;
import de.dratefen.utils.jsap.SwitchOption;

/**
 * Reads its command line through CommandlineProcessor and prints what it received.
 */
@Command(help = "Greet: greets the owner of a file.")
public class Greet {

	private static boolean loud;
	private static String name;
	private static File file;

	@SwitchOption(shortKey = 'l', longKey = "loud", name = "loud", help = "shout the greeting", defaultValue = false, required = false)
	public static void setLoud(boolean value) {
		loud = value;
	}

	@StringOption(shortKey = 'n', longKey = "name", name = "name", help = "who is greeted", defaultValue = "world")
	public static void setName(String value) {
		name = value;
	}

	@FileOption(name = "file", help = "the file to greet for", index = 1)
	public static void setFile(File value) {
		file = value;
	}

	public static void main(String[] args) {
		// The fields hold null and false until this call, since main never calls the setters
		// itself.
		CommandlineProcessor.processCommandline(Greet.class, args);
		String greeting = "Hello " + name + ", owner of " + file;
		// The -l switch upper-cases the greeting and adds "!", e.g. "HELLO WORLD, OWNER OF
		// A.TXT!".
		System.out.println(loud ? greeting.toUpperCase() + "!" : greeting);
	}
}
