/*
 * Fills betriebjahr for every Mandant: each Betrieb gets one row per Konsolidierungsjahr that
 * getJahreFuerBetrieb2 selects from the Eigentumsanteile. For a Betrieb with a K1 Beleg in
 * singulaerebelege, each selected year's periods also get belegperioden rows where none exist.
 * After the last selected year, that Betrieb's Beleg data is deleted from belegperioden and the
 * listed Meldebogen tables, with a severe log entry for each period whose status is not "L". The
 * per-Mandant lookups (years, period status, shares, Betriebe, K1 keys) are read once up front and
 * then shared by the loop over the Betriebe.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kondad2.dbUpdates.createBetriebJahre._ConvBetrieb;
import de.ixnovo.kondad2.dbUpdates.createBetriebJahre._ConvEigentumsAnteil;
import de.ixnovo.kondad2.dbUpdates.createBetriebJahre._ConvEigentumsAnteile;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CreateBetriebJahre {
	/**
	 * Formats a period number as two digits, e.g. 3 gives "03" and 12 gives "12".
	 */
	private static DecimalFormat DF_00 = new DecimalFormat("00");

	public static void execute(AbstractSql sql) throws Exception {
		ResultSet rsMandant = sql.executeQuery("select mandant from mandanten order by mandant",null);
		try {
			while (rsMandant.next()) {
				String mandant = rsMandant.getString(1);
				// Maps each year to its periodenanzahl. As a TreeMap, its key set iterates years
				// in ascending string order, so the year list built from it is ascending too.
				Map<String,Integer> konsJahrList = new TreeMap<>();
				ResultSet rsKonsJahr = sql.executeQuery("select konsolidierungsjahr, periodenanzahl from konsolidierungsjahre where mandant=?",
						new Object[]{mandant});
				try {
					while (rsKonsJahr.next())
						konsJahrList.put(rsKonsJahr.getString(1),rsKonsJahr.getInt(2));
				} finally {
					sql.close(rsKonsJahr);
				}

				// Keyed by "jahr|periode", e.g. "2020|03", matching the lookup in the period loop
				// below.
				Map<String,String> periodenStatusList = new TreeMap<>();
				ResultSet rsPeriodenStatus = sql.executeQuery("select konsolidierungsjahr, periode, status from periodenstatus where mandant=?",
						new Object[]{mandant});
				try {
					while (rsPeriodenStatus.next())
						periodenStatusList.put(rsPeriodenStatus.getString(1)+"|"+rsPeriodenStatus.getString(2), rsPeriodenStatus.getString(3));
				} finally {
					sql.close(rsPeriodenStatus);
				}

				_ConvEigentumsAnteil search = new _ConvEigentumsAnteil();
				search.setMandant(mandant);
				// All Eigentumsanteile of the Mandant, loaded once and handed to
				// getJahreFuerBetrieb2 for every Betrieb.
				List<_ConvEigentumsAnteil> eigentumsAnteile = SQLHelper.selectAllSearchKey(sql,search,"MANDANT");

				Map<String,String> betriebe = new TreeMap<>();
				ResultSet rsBetriebe = sql.executeQuery("select betrieb, bezeichnung, ustpflicht from betriebe where mandant=? order by betrieb",new Object[]{mandant});
				try {
					while (rsBetriebe.next()) {
						String betrieb = rsBetriebe.getString(1);
						String bezeichnung = rsBetriebe.getString(2);
						String ustpflicht = rsBetriebe.getString(3);
						// Packs both values into one string that the insert below splits apart
						// again.
						betriebe.put(betrieb,bezeichnung+"|"+ustpflicht);
					}
				} finally {
					sql.close(rsBetriebe);
				}
				Map<String,Long> k1Belege = new TreeMap<>();
				// One belegkey per Betrieb: if a Betrieb has several K1 rows, put keeps the one
				// read last.
				ResultSet rsK1 = sql.executeQuery("select betrieb, belegkey from singulaerebelege where mandant=? and belegart='K1'",new Object[]{mandant});
				try {
					while (rsK1.next())
						k1Belege.put(rsK1.getString(1),rsK1.getLong(2));
				} finally {
					sql.close(rsK1);
				}
				for (Map.Entry<String,String> entry : betriebe.entrySet()) {
					String lastJahr = null;
					// Called with belegArt and gegenBetrieb null, so only the null-belegArt year
					// rule applies.
					List<String> betriebJahre = getJahreFuerBetrieb2(entry.getKey(),null,null,eigentumsAnteile, betriebe.keySet(),konsJahrList.keySet());
					for (String jahr : betriebJahre) {
						// The limit -1 keeps a trailing empty field: "Werk|" gives ["Werk",""], so
						// ss[1] exists and brutto becomes 0, while "Werk|X" gives brutto 1.
						String[] ss = entry.getValue().split("\\|",-1);
						sql.executeUpdate("insert into betriebjahr (mandant,betrieb,konsolidierungsjahr,brutto,bezeichnung) values(?,?,?,?,?)",
								new Object[]{mandant,entry.getKey(), jahr, ss[1].equals("X")?1:0, ss[0]});

						/*
						 * Nur K1-Belege laufen danach um
						 */
						Long belegKey = k1Belege.get(entry.getKey());
						if (belegKey!=null) {
							Integer periodenAnzahl = konsJahrList.get(jahr);
							if (periodenAnzahl!=null) {
								// Periods run from 1 to periodenAnzahl; a year without a
								// konsolidierungsjahre row gets no belegperioden rows.
								for (int i=1; i<=periodenAnzahl; i++) {
									String periode = DF_00.format(i);
									String persistedStatus = null;
									// Looks up the row for this Beleg, year and period with rolle
									// " "; only the first row's status is read.
									ResultSet rsBp = sql.executeQuery("select status from belegperioden where mandant=? and belegkey=? " +
											"and konsolidierungsjahr=? and periode=? and rolle=? order by konsolidierungsjahr, periode",
											new Object[]{mandant, belegKey, jahr, periode, " "});
									try {
										if (rsBp.next())
											persistedStatus = rsBp.getString(1);
									} finally {
										sql.close(rsBp);
									}
									// The default status is "L" when the period status is "A",
									// otherwise "O". Existing rows are left as they are; a row is
									// inserted with the default only when none was found.
									String status = "A".equals(periodenStatusList.get(jahr+"|"+periode)) ? "L" : "O";
									if ("O".equals(persistedStatus) || "E".equals(persistedStatus))
										status = "O";
									else if (persistedStatus==null)
										sql.executeUpdate("insert into belegperioden " +
												"(mandant, belegkey, konsolidierungsjahr, periode, rolle, status, meldebenutzer) " +
												"values(?,?,?,?,?,?,?)",
												new Object[]{mandant, belegKey, jahr, periode, " ", status, " "});
								}
							}
						}

						// Years arrive in ascending order, so this ends as the latest year written
						// for the Betrieb.
						lastJahr = jahr;
					}
					// Skipped for a Betrieb with no selected year.
					if (lastJahr != null) {
						// Declared outside the table loop, so keys gathered for one Beleg table
						// stay in the set while the next tables are processed.
						TreeSet<Long> delList = new TreeSet<>();
						for (String belegTableName : new String[]{"singulaerebelege","sachverhaltbelege","konzerninterneverrechnungen"}) {
							// Finds periods after lastJahr of Belege that belong to this Betrieb
							// in the current table; years are compared as strings.
							ResultSet rs = sql.executeQuery(
									"select bp.belegkey, bp.status from belegperioden bp" +
											" left join " + belegTableName + " b on bp.mandant=b.mandant and bp.belegkey=b.belegkey" +
											" where bp.mandant=? and b.betrieb=? and bp.konsolidierungsjahr>?"
									, new Object[]{mandant, entry.getKey(), lastJahr});
							try {
								while (rs.next()) {
									Long belegKey = rs.getLong(1);
									String status = rs.getString(2);
									delList.add(belegKey);
									// A status other than "L" is logged as severe, yet the Beleg
									// has already been added for deletion.
									if (!status.equals("L"))
										B2Protocol.getInstance().severe("[" + CreateBetriebJahre.class.getSimpleName() + "][" + mandant + "][" + entry.getKey() + "]: Für Beleg " + belegKey + " existieren Daten nach dem letzten Betriebsjahr (" + lastJahr + ").");
								}
								// Removes each collected Beleg's rows after lastJahr from
								// belegperioden and every listed table, within the same Mandant.
								for (Long belegKey : delList)
									for (String delTableName : new String[]{"belegperioden", "belegnotizen", "klaerung", "meldeboegen", "meldeboegenc21", "meldeboegenc2k", "meldeboegenc2l", "meldeboegenc2x", "meldeboegencfk", "meldeboegenk1asp", "meldeboegenk1asp1", "meldeboegenk1asp2", "meldeboegenk1esp", "meldeboegenk1esp1", "meldeboegenk1esp2", "meldeboegenk1fvsp", "meldeboegenk1fvsp1", "meldeboegenk1fvsp2", "meldeboegenk1kor", "meldeboegenk1pos1", "meldeboegenk1pos2", "meldeboegenk1rsp ", "meldeboegenk1rsp1", "meldeboegenk1rsp2", "meldeboegenka", "meldeboegenku", "meldeboegenkurz", "meldeboegenkurzk"})
										sql.executeUpdate("delete from "+delTableName+" where mandant=? and belegkey=? and konsolidierungsjahr>?", new Object[]{mandant, belegKey, lastJahr});

							} finally {
								sql.close(rs);
							}
						}
					}
				}
			}
		} finally {
			sql.close(rsMandant);
		}
	}


	/**
	 * Returns, in the order of konsJahrList, the years in which the Betrieb needs rows, judged
	 * against the year bounds held in its _ConvBetrieb. belegArt selects the rule; C2 and C8 also
	 * bound the years by gegenBetrieb. A new _ConvEigentumsAnteile is built on each call.
	 */
	private static List<String> getJahreFuerBetrieb2(String betrieb, String belegArt, String gegenBetrieb, List<_ConvEigentumsAnteil> alleAnteile, Set<String> betriebJahrList, Set<String> konsJahrList) throws DatabaseException, ServiceValidationException {
		List<String> result = new ArrayList<>();

		_ConvEigentumsAnteile _eAnteile = new _ConvEigentumsAnteile(betriebJahrList,alleAnteile);
		_ConvBetrieb _betrieb = _eAnteile._betriebs.get(betrieb);
		_ConvBetrieb _gegenbetrieb = gegenBetrieb==null?null:_eAnteile._betriebs.get(gegenBetrieb);

		// The vor* values are one year before a first year, and b_lastV one year before
		// entkonsolidierungsJahr, each computed by plus, so these fields must hold numeric year
		// strings.
		String b_vorV    = plus(_betrieb.erstesVKreisJahr,-1);
		String b_firstV  = _betrieb.erstesVKreisJahr;
		String b_afterV  = _betrieb.entkonsolidierungsJahr;
		String b_lastV   = plus(_betrieb.entkonsolidierungsJahr,-1);
		String b_vorE    = plus(_betrieb.erstesEquityJahr,-1);
		String b_lastE   = _betrieb.letztesEquityJahr;
		String b_vorK    = plus(_betrieb.erstesKeinKJahr,-1);
		String b_lastK   = _betrieb.letztesKeinKJahr;
		String b_vorF    = plus(_betrieb.erstesFremdJahr,-1);
		String b_lastF   = _betrieb.letztesFremdJahr;

		String g_vorV    = _gegenbetrieb==null?null:plus(_gegenbetrieb.erstesVKreisJahr,-1);
		String g_firstV  = _gegenbetrieb==null?null:_gegenbetrieb.erstesVKreisJahr;
		String g_afterV  = _gegenbetrieb==null?null:_gegenbetrieb.entkonsolidierungsJahr;

		// Example: erstesVKreisJahr "2018" and entkonsolidierungsJahr "2021" give vorV "2017",
		// lastV "2020" and afterV "2021", so 2017 through 2021 are selected. The Equity, KeinK and
		// Fremd ranges each start one year before their first year.
		if (belegArt==null) {
			for (String jahr : konsJahrList) {
				if (jahr.compareTo(b_vorV)==0)
					result.add(jahr);
				else if (jahr.compareTo(b_afterV)==0)
					result.add(jahr);
				else if (jahr.compareTo(b_firstV)>=0 && jahr.compareTo(b_lastV)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorE)>=0 && jahr.compareTo(b_lastE)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorK)>=0 && jahr.compareTo(b_lastK)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorF)>=0 && jahr.compareTo(b_lastF)<=0)
					result.add(jahr);
			}
		} else if (";L1;".contains(belegArt)) {
			// Reached when belegArt is a substring of ";L1;"; years from vorV through lastV, or in
			// the Equity or KeinK range, are selected.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_vorV)>=0 && jahr.compareTo(b_lastV)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorE)>=0 && jahr.compareTo(b_lastE)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorK)>=0 && jahr.compareTo(b_lastK)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorF)>=0 && jahr.compareTo(b_lastF)<=0);
		} else if (";K1;".contains(belegArt)) {
			// Same year rule as for L1.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_vorV)>=0 && jahr.compareTo(b_lastV)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorE)>=0 && jahr.compareTo(b_lastE)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorK)>=0 && jahr.compareTo(b_lastK)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorF)>=0 && jahr.compareTo(b_lastF)<=0);
		} else if (";KURZ;".contains(belegArt)) {
			// Same year rule as for L1.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_vorV)>=0 && jahr.compareTo(b_lastV)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorE)>=0 && jahr.compareTo(b_lastE)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorK)>=0 && jahr.compareTo(b_lastK)<=0)
					result.add(jahr);
				else if (jahr.compareTo(b_vorF)>=0 && jahr.compareTo(b_lastF)<=0);
		} else if (";C2;".contains(belegArt)) {
			// A year must lie in both Betriebe's ranges from vorV to afterV, e.g. ranges 2017–2021
			// and 2019–2023 give 2019–2021.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_vorV)>=0 && jahr.compareTo(g_vorV)>=0 && jahr.compareTo(b_afterV)<=0 && jahr.compareTo(g_afterV)<=0)
					result.add(jahr);
		} else if (";C8;".contains(belegArt)) {
			// As for C2, but both ranges start at firstV instead of the year before.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_firstV)>=0 && jahr.compareTo(g_firstV)>=0 && jahr.compareTo(b_afterV)<=0 && jahr.compareTo(g_afterV)<=0)
					result.add(jahr);
		} else if (";K3;".contains(belegArt) && betrieb.equals("10000")) {
			/*
			 * Für die Konzernmutter werden bei K3 keine Jahre ermittelt.
			 */
		} else {
			// Any other belegArt selects the years from vorV through afterV.
			for (String jahr : konsJahrList)
				if (jahr.compareTo(b_vorV)>=0 && jahr.compareTo(b_afterV)<=0)
					result.add(jahr);
		}

		return result;
	}

	/**
	 * Adds i to a year string, clamps the sum to 0..9999 and left-pads it to four digits: "2020"
	 * with -1 gives "2019", and "0000" with -1 stays "0000". s must parse as an int.
	 */
	private static String plus(String s, int i) {
		String resx = "0000"+(Math.min(Math.max(Integer.parseInt(s)+i,0),9999));
		return resx.substring(resx.length()-4);
	}
}
