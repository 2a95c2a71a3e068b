/*
 * Checks how JSAPHelper registers CommandKey parameters on a JSAP parser: a switch, an option
 * using the key's own default, and an option whose default is passed at the call.
 */
package de.dratefen.utils.jsap;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.stringparsers.StringStringParser;

public class JSAPHelperTest {

	enum Key implements CommandKey {
		/**
		 * Each key's long key doubles as its name, which the JSAPResult lookups below use. VERBOSE
		 * has no default.
		 */
		VERBOSE('v', "verbose", null), NAME('n', "name", "anon"), COLOR('c', "color", "red");

		private final char shortKey;
		private final String longKey;
		private final String defaultValue;

		Key(char shortKey, String longKey, String defaultValue) {
			this.shortKey = shortKey;
			this.longKey = longKey;
			this.defaultValue = defaultValue;
		}

		public String getName() {
			return longKey;
		}

		public char getShortKey() {
			return shortKey;
		}

		public String getLongKey() {
			return longKey;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getHelp() {
			return "the " + longKey;
		}
	}

	@Test
	public void registersSwitchAndOptions() throws Exception {
		JSAP parser = new JSAP();
		JSAPHelper.registerAsSwitch(parser, Key.VERBOSE);
		JSAPHelper.registerAsOption(parser, Key.NAME, StringStringParser.getParser(), false);
		// The call-site default blue is expected to win over COLOR's own red, as the last
		// assertion checks.
		JSAPHelper.registerAsOption(parser, Key.COLOR, StringStringParser.getParser(), "blue", false);

		JSAPResult given = parser.parse(new String[] { "-v", "--name", "bob" });
		assertTrue(given.getBoolean("verbose"));
		assertEquals("bob", given.getString("name"));

		// With no arguments, the switch is false and each option takes its default.
		JSAPResult defaults = parser.parse(new String[0]);
		assertFalse(defaults.getBoolean("verbose"));
		assertEquals("anon", defaults.getString("name"));
		assertEquals("blue", defaults.getString("color"));
	}
}
