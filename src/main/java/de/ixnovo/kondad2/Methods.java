package de.ixnovo.kondad2;

/**
 * Allgemeine Hilfsmethoden.
 */
public class Methods
{
	/**
	 * Füllt links mit Leerzeichen auf die Länge auf, z.B. ("12", 4) wird "  12"; null gilt als
	 * Leerstring, längere Texte bleiben unverändert.
	 */
	public static String padLeft(String s, int len)
	{
		String value = s == null ? "" : s;
		return value.length() >= len ? value : " ".repeat(len - value.length()) + value;
	}

	/**
	 * Füllt rechts mit Leerzeichen auf die Länge auf, z.B. ("12", 4) wird "12  "; null gilt als
	 * Leerstring, längere Texte bleiben unverändert.
	 */
	public static String padRight(String s, int len)
	{
		String value = s == null ? "" : s;
		return value.length() >= len ? value : value + " ".repeat(len - value.length());
	}
}
