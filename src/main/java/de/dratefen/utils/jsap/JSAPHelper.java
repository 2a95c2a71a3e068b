/*
 * Registers a JSAP switch or flagged option built from a CommandKey's name, short key, long key
 * and help text. registerAsSwitch sets the key's default only when it is non-null. The first
 * registerAsOption takes its default from the caller, the second from the key itself.
 */
package de.dratefen.utils.jsap;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.StringParser;
import com.martiansoftware.jsap.Switch;

public class JSAPHelper {

	public static void registerAsSwitch(JSAP parser, CommandKey command) throws JSAPException {
		Switch swtOption = new Switch(command.getName(), command.getShortKey(), command.getLongKey());
		if (command.getDefaultValue() != null) {
			swtOption.setDefault(command.getDefaultValue());
		}
		swtOption.setHelp(command.getHelp());
		parser.registerParameter(swtOption);

	}

	public static void registerAsOption(JSAP parser, CommandKey command, StringParser stringParser, String defaultValue, boolean required) throws JSAPException {
		FlaggedOption flgopt = new FlaggedOption(command.getName(), stringParser, defaultValue, required, command.getShortKey(), command.getLongKey());
		flgopt.setHelp(command.getHelp());
		parser.registerParameter(flgopt);

	}

	/**
	 * Same as the overload above, except that a null key default passes straight to the
	 * FlaggedOption.
	 */
	public static void registerAsOption(JSAP parser, CommandKey command, StringParser stringParser, boolean required) throws JSAPException {
		FlaggedOption flgopt = new FlaggedOption(command.getName(), stringParser, command.getDefaultValue(), required, command.getShortKey(), command.getLongKey());
		flgopt.setHelp(command.getHelp());
		parser.registerParameter(flgopt); 
		
	}
}
