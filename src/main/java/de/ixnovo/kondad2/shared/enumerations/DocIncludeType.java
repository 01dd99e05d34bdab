package de.ixnovo.kondad2.shared.enumerations;

/**
 * DocIncludeType regelt, wie eingebundene Dokumente
 * in den Bericht eingebaut werden sollen.
 */
public enum DocIncludeType {
	BLOCK,
	IF,
	/**
	 * Spelled UNKOWN as it stands; renaming it changes name() and valueOf for stored values.
	 */
	UNKOWN
}
