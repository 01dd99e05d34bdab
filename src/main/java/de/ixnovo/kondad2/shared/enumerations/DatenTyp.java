package de.ixnovo.kondad2.shared.enumerations;

public enum DatenTyp {
	Datum,
	Schalter,
	Text,
	Zahl;

	/**
	 * Diese Methode ist wie valueOf, ignoriert aber die Groß/Kleinschreibung
	 * und liefert null, wenn kein Eintrag passt.
	 */
	public static DatenTyp valueOfIgnoreCase(String name) {
		// Linear scan with equalsIgnoreCase, so "zahl" and "ZAHL" both give Zahl; null or no match
		// yields null, not an exception.
		for (DatenTyp dt : values())
			if (dt.name().equalsIgnoreCase(name))
				return dt;
		return null;
	}
}
