package de.ixnovo.kondad2.shared.enumerations;

/**
 * DocSelectionType beschreibt, aus welchem Umfeld ein
 * Bericht ausgewählt werden soll.
 *
 * Bislang sind dies PUBLIC (öffentliche Berichte)
 * und PRIVATE (eigene Berichte).
 */
public enum DocSelectionType {
	PUBLIC,
	PRIVATE;

	@Override
	public String toString() {
		// Only toString is overridden, so name() and valueOf still use PUBLIC and PRIVATE as keys.
		switch (this) {
			case PUBLIC: return "Öffentliche Berichte";
			case PRIVATE: return "Meine Berichte";
			default: return name();
		}
	}
}
