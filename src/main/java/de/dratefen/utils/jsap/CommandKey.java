package de.dratefen.utils.jsap;

/**
 * A command-line parameter as JSAPHelper registers it, handed in by the caller (an enum of its
 * commands, say).
 */
public interface CommandKey {

	public String getName();

	public char getShortKey();

	public String getLongKey();

	// null means no default.
	public String getDefaultValue();

	public String getHelp();

}
