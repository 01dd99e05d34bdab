package de.ixnovo.kondad2.shared.enumerations;

/**
 * Der AppMode repräsentiert den aktuell eingestellten Modus der Anwendung.
 * Wir unterscheiden hierbei den Gesamtabschluss und das Konzernreporting.
 */
public enum AppMode {
	GA,	// GesamtAbschluss
	KR;	// KonzernReporting

	/**
	 * liefert die Beschreibung des AppModes für die Anzeige.
	 */
	public String getDescription() {
		switch (this) {
			case GA:
				return "Gesamtabschluss";
			case KR:
				return "Konzernreporting";
			default:
				// Unreachable while GA and KR are the only constants, since every constant has its
				// own case.
				return "";
		}
	}
}
