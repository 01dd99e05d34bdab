package de.ixnovo.kondad2.shared.enumerations;

/**
 * Die KontenArt legt fest, ob es sich um Aktiv-,
 * Passiv- oder GuV-Konten handelt.
 */
public enum KontenArt {
	AKTIVA, PASSIVA, GUV;

	private static final String signature;

	static {
		// Builds "|AKTIVA|PASSIVA|GUV|"; the outer pipes make has match whole names only.
		StringBuilder sb=new StringBuilder();
		sb.append("|");
		for (KontenArt ka:values())
			sb.append(ka.name()).append("|");
		signature=sb.toString();
	}

	/**
	 * Die statische Methode "has" prüft wie
	 * ein 'valueOf', ohne eine Exception zu werfen, ob
	 * der übergebene Parameter in den Enums enthalten
	 * ist.
	 *
	 * Im Falle von 'null' liefert has false.
	 */
	public static boolean has(String s) {
		// Case-sensitive and whole-name: "GUV" is true, "guv" and "GU" are false; a string holding
		// "|" such as "AKTIVA|PASSIVA" would also match.
		return s!=null && signature.contains("|"+s+"|");
	}

	/**
	 * Diese Methode liefert den Ausweis-Prefix dieser
	 * Kontenart: "A" für Aktiva, "P" für Passiva und
	 * "G" für GuV.
	 */
	public String getPrefix() {
		switch (this) {
			case AKTIVA: return "A";
			case PASSIVA: return "P";
			case GUV: return "G";
		}
		return "?";
	}
}
