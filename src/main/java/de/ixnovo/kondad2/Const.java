package de.ixnovo.kondad2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gemeinsame Formate für Nummern, Beträge und Datumswerte.
 */
public class Const
{
	/**
	 * Fünfstellige Nummer mit führenden Nullen, z.B. Personen-IDs: 42 wird "00042".
	 */
	public static final DecimalFormat DF_00000 = new DecimalFormat("00000");

	/**
	 * Betrag mit Soll/Haben-Kennzeichen; Soll-Beträge sind negativ gespeichert:
	 * -1234.5 wird "1.234,50 S", 1234.5 wird "1.234,50 H".
	 */
	public static final DecimalFormat DF_BETRAG_SH = new DecimalFormat("#,##0.00 H;#,##0.00 S", DecimalFormatSymbols.getInstance(Locale.GERMANY));

	/**
	 * Both date formats use the JVM's default locale and time zone.
	 */
	public static final SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Compact form without separators; with four-digit years these strings sort in date order.
	 */
	public static final SimpleDateFormat SDF_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
}
