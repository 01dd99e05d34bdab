package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hierarchische Nummerierung: die übergebenen Ausweisnummern ("1", "1.2", "A.II.3", "1.2 A")
 * werden je Ebene sortiert und lückenlos neu nummeriert, jede Stufe in ihrer Art: Ziffern 1, 2, 3,
 * Buchstaben A, B, C (bzw. a, b, c) und römische Zahlen I, II, III. Beispiel: "1", "1.3", "4" und
 * "4.2" werden "1", "1.1", "2" und "2.1". Wörter wie "AKTIVA" bleiben stehen, ebenso die
 * Trennzeichen (Punkt oder Leerraum).
 */
public class HNumRoutine {

	/**
	 * Matches a dot or one whitespace character. Two separators in a row give an empty segment,
	 * e.g. "1. A" splits into "1", "" and "A".
	 */
	private static final Pattern SEPARATOR = Pattern.compile("(\\.|\\s)");
	/**
	 * Matches upper-case numerals up to 3999, but also the empty string, hence the isEmpty checks
	 * before every use.
	 */
	private static final Pattern ROMAN = Pattern.compile("^M{0,3}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3})$");
	/**
	 * Pairs with ROMAN_VALUES by index, largest first. Subtractive pairs such as CM stand before
	 * the symbols they would otherwise be split into.
	 */
	private static final String[] ROMAN_SYMBOLS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

	private enum Art {
		FEST, ZIFFER, BUCHSTABE, ROEMISCH
	}

	/** Eine Stufe der Nummern; gleiche Anfänge teilen sich einen Knoten. */
	private static class Knoten {
		final String segment;
		final Map<String, Knoten> kinder = new LinkedHashMap<>();
		String neu;
		Art art;
		BigInteger wert;

		Knoten(String segment) {
			this.segment = segment;
		}
	}

	private final String name;

	/**
	 * @param name Bezeichnung für Fehlermeldungen (z.B. das Jahr des Abrufs)
	 */
	public HNumRoutine(String name) {
		this.name = name;
	}

	/**
	 * Liefert zu jeder Nummer der Liste die neue Nummer. Eine Nummer, die sich nicht umnummerieren
	 * lässt (mehr als 26 Buchstaben auf einer Ebene), behält ihre Stufe; der Fehler wird unter
	 * der Nummer in errors eingetragen, falls errors nicht null ist.
	 *
	 * @param numList Nummern, auch mehrfach oder null (werden übergangen)
	 * @param errors  nimmt Fehler auf oder null
	 * @return alte Nummer -> neue Nummer
	 */
	public Map<String, String> sort(List<String> numList, Map<Object, Throwable> errors) {
		Knoten wurzel = new Knoten(null);
		Map<String, List<String>> teile = new LinkedHashMap<>();
		// The set drops duplicates and keeps first-seen order, which is also the order of the
		// result map.
		for (String num : new LinkedHashSet<>(numList)) {
			if (num == null)
				continue;
			List<String> segmente = new ArrayList<>();
			Matcher m = SEPARATOR.matcher(num);
			int start = 0;
			while (m.find()) {
				segmente.add(num.substring(start, m.start()));
				start = m.end();
			}
			segmente.add(num.substring(start));
			teile.put(num, segmente);

			Knoten k = wurzel;
			for (String segment : segmente)
				k = k.kinder.computeIfAbsent(segment, Knoten::new);
		}

		// Levels gather all nodes of one depth across every parent, so a segment's Art depends on
		// all segments at that depth.
		List<List<Knoten>> ebenen = new ArrayList<>();
		sammleEbenen(wurzel, 0, ebenen);
		ebenen.forEach(HNumRoutine::bestimmeArt);
		Map<Knoten, String> fehler = new HashMap<>();
		// Counting restarts under each parent: "1.3" and "4.2" both end in ".1".
		nummeriere(wurzel, fehler);

		Map<String, String> result = new LinkedHashMap<>();
		teile.forEach((num, segmente) -> {
			StringBuilder sb = new StringBuilder();
			// Replays the original separators in order. The last segment has none after it.
			Matcher m = SEPARATOR.matcher(num);
			Knoten k = wurzel;
			for (String segment : segmente) {
				k = k.kinder.get(segment);
				sb.append(k.neu);
				if (fehler.containsKey(k) && errors != null)
					errors.put(num, new IllegalArgumentException(fehler.get(k)));
				if (m.find())
					sb.append(m.group());
			}
			result.put(num, sb.toString());
		});
		return result;
	}

	private static void sammleEbenen(Knoten knoten, int tiefe, List<List<Knoten>> ebenen) {
		for (Knoten kind : knoten.kinder.values()) {
			if (ebenen.size() <= tiefe)
				ebenen.add(new ArrayList<>());
			ebenen.get(tiefe).add(kind);
			sammleEbenen(kind, tiefe + 1, ebenen);
		}
	}

	/**
	 * Legt die Art jeder Stufe einer Ebene fest. Einzelne Buchstaben, die auch römische Zahlen
	 * sein können (I, V, X, L, C, D, M), gelten als römisch, wenn die Ebene eine mehrstellige
	 * römische Zahl oder ein "I" enthält und keinen anderen Buchstaben.
	 */
	private static void bestimmeArt(List<Knoten> ebene) {
		boolean roemisch = false;
		boolean buchstaben = false;
		for (Knoten k : ebene) {
			String s = k.segment;
			if (s.length() == 1 && Character.isLetter(s.charAt(0)) && !ROMAN.matcher(s).matches())
				buchstaben = true;
			else if (!s.isEmpty() && ROMAN.matcher(s).matches() && (s.length() > 1 || s.equals("I")))
				roemisch = true;
		}
		for (Knoten k : ebene) {
			String s = k.segment;
			if (!s.isEmpty() && s.chars().allMatch(Character::isDigit)) {
				k.art = Art.ZIFFER;
				k.wert = new BigInteger(s);
			} else if (!s.isEmpty() && ROMAN.matcher(s).matches() && (s.length() > 1 || (roemisch && !buchstaben))) {
				k.art = Art.ROEMISCH;
				k.wert = BigInteger.valueOf(romanValue(s));
			} else if (s.length() == 1 && s.charAt(0) < 128 && Character.isLetter(s.charAt(0))) {
				k.art = Art.BUCHSTABE;
				k.wert = BigInteger.valueOf(Character.toUpperCase(s.charAt(0)) - 'A' + 1);
			} else {
				k.art = Art.FEST;
			}
		}
	}

	/**
	 * Sortiert die Kinder (feste Stufen zuerst, dann nach Wert) und vergibt je Art fortlaufende
	 * Nummern.
	 */
	private void nummeriere(Knoten knoten, Map<Knoten, String> fehler) {
		List<Knoten> kinder = new ArrayList<>(knoten.kinder.values());
		// false sorts before true, so FEST segments come first. Equal values, e.g. "b" and "B",
		// fall back to the segment text.
		kinder.sort(Comparator.comparing((Knoten k) -> k.art != Art.FEST)
				.thenComparing(k -> k.wert, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(k -> k.segment));
		// Each Art has its own counter, so "1", "2" and "A" on one level stay 1, 2 and A.
		Map<Art, Integer> zaehler = new HashMap<>();
		for (Knoten k : kinder) {
			int n = zaehler.merge(k.art, 1, Integer::sum);
			switch (k.art) {
				case ZIFFER:
					k.neu = Integer.toString(n);
					break;
				case ROEMISCH:
					k.neu = toRoman(n);
					break;
				case BUCHSTABE:
					// The old segment is kept and the error recorded under every number passing
					// through this node. Every further letter on this level also exceeds 26.
					if (n > 26) {
						k.neu = k.segment;
						fehler.put(k, "Nummerierung " + name + ": mehr als 26 Buchstaben auf einer Ebene bei " + k.segment + ".");
					} else {
						char c = (char) ('A' + n - 1);
						// Keeps the case of the old letter: "d" as the second letter becomes "b".
						k.neu = Character.isLowerCase(k.segment.charAt(0)) ? String.valueOf(Character.toLowerCase(c)) : String.valueOf(c);
					}
					break;
				default:
					k.neu = k.segment;
			}
			nummeriere(k, fehler);
		}
	}

	private static int romanValue(String s) {
		int result = 0;
		int i = 0;
		for (int j = 0; j < ROMAN_SYMBOLS.length; j++) {
			// Greedy match: "XIV" reads as X then IV, giving 14.
			while (s.startsWith(ROMAN_SYMBOLS[j], i)) {
				result += ROMAN_VALUES[j];
				i += ROMAN_SYMBOLS[j].length();
			}
		}
		return result;
	}

	private static String toRoman(int n) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < ROMAN_SYMBOLS.length; j++) {
			// E.g. 14 gives X then IV.
			for (; n >= ROMAN_VALUES[j]; n -= ROMAN_VALUES[j])
				sb.append(ROMAN_SYMBOLS[j]);
		}
		return sb.toString();
	}
}
