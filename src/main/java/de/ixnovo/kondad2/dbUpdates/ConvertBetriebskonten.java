/*
 * Rebuilds the betriebskonto table from the Meldebogen accounts of every
 * Mandant/Betrieb/Konsolidierungsjahr row, then fills missing Konto or PosKonto values in
 * meldeboegenk1kor from the result. For each row, execute collects account numbers and
 * descriptions from several Meldebogen tables and maps each one to a position account through the
 * first assigned translation table. Each mapped account is hung below an AKTIVA, PASSIVA or GUV
 * node of an in-memory BetriebsKonto tree. The tree is checked by checkTree, flattened and sorted
 * per Kontenart, and queued as batched inserts, which are executed and committed whenever the
 * Mandant/Betrieb pair changes and once more after the last row. The position plan is cached per
 * Mandant, so the code depends on the betriebjahr query being ordered by Mandant and Betrieb.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kondad2.Methods;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ConvertBetriebskonten {

	/**
	 * The enum names are written to the kontenart column, and their declaration order (AKTIVA,
	 * PASSIVA, GUV) is the primary sort key inside BetriebsKontoComparator.
	 */
	private enum KontenArt {AKTIVA, PASSIVA, GUV};

	/**
	 * Runs the whole conversion for all rows of betriebjahr; any exception rolls back the current
	 * Mandant/Betrieb batch and ends the run, and batches already committed for earlier pairs stay
	 * in the table.
	 */
	public static void execute(AbstractSql sql) throws Exception {
		// alle Basis Kombis
		ResultSet rsBetriebJahr = sql.executeQuery(
				"select mandant, betrieb, konsolidierungsjahr from betriebjahr order by mandant, betrieb, konsolidierungsjahr", null);

		try {

			// statement, oldMandant and oldBetrieb carry over between loop iterations: one insert
			// statement is shared by all years of the same Mandant/Betrieb pair, and the old
			// values detect when that pair changes.
			PreparedStatement statement = null;
			String oldMandant = null;
			String oldBetrieb = null;

			// Maps PosKonto number to its plan row; it is built only when the Mandant changes and
			// then reused for every Betrieb and year of that Mandant.
			Map<String, PosKonto> poskontoMap = null;

			while (rsBetriebJahr.next()) {
				String mandant = rsBetriebJahr.getString(1);
				String betrieb = rsBetriebJahr.getString(2);
				String konsJahr = rsBetriebJahr.getString(3);

				B2Protocol.getInstance().severe("[" + ConvertBetriebskonten.class.getSimpleName() + "]: " + mandant + " " + betrieb + " - " + konsJahr);

				// Relies on the ORDER BY above: if rows of one Mandant were not adjacent, the
				// position plan would be reloaded for each group without any harm to correctness,
				// but the per-pair transactions would be split.
				if (!mandant.equals(oldMandant)) {

					B2Protocol.getInstance().startTimer(Level.INFO, "\tPosPlan " + mandant);

					poskontoMap = new TreeMap<>();

					ResultSet rsPosPlanKonten = sql.executeQuery("select poskonto, kontenart, kontenunterart, op3, bezeichnung from positionenplankonten where mandant=? and poskonto<>' ' order by lfdnr",
							new Object[] { mandant });

					try {
						while (rsPosPlanKonten.next()) {
							// Keys are not checked for uniqueness; if positionenplankonten holds
							// the same poskonto twice, the row with the higher lfdnr overwrites
							// the earlier one in the map.
							poskontoMap.put(rsPosPlanKonten.getString(1),
									new PosKonto(rsPosPlanKonten.getString(2), rsPosPlanKonten.getString(3), rsPosPlanKonten.getString(4), rsPosPlanKonten.getString(5)));
						}
					} finally {
						sql.close(rsPosPlanKonten);
					}

					B2Protocol.getInstance().stopTimer(Level.INFO, "\tPosPlan " + mandant);

				}

				// Each Mandant/Betrieb pair gets its own transaction. The pending batch of the
				// previous pair is executed, committed and closed before a new statement is
				// prepared. On failure the pair is rolled back and the whole run stops.
				if (!mandant.equals(oldMandant) || !betrieb.equals(oldBetrieb)) {
					if (statement != null) {
						B2Protocol.getInstance().startTimer(Level.INFO, "\tINSERT " + oldMandant + "/" + oldBetrieb);

						try {
							statement.executeBatch();
							sql.commit();
							statement.close();
						} catch (Exception e) {
							sql.rollback();
							throw e;
						}

						B2Protocol.getInstance().stopTimer(Level.INFO, "\tINSERT " + oldMandant + "/" + oldBetrieb);
					}

					sql.beginTransaction();

					Connection con = sql.getConnection();
					statement = con.prepareStatement(
							"insert into betriebskonto (mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr, ausweis, konto, kontobis, operator, poskonto, kontenunterart, bezeichnung)"
									+ " values(?,?,?,?,?,?,?,?,?,?,?,?)", Statement.NO_GENERATED_KEYS);
				}

				// The root must get Mandant, Betrieb and year before any child is attached,
				// because insertChild copies these three values into each child at insertion time
				// and never updates them later.
				BetriebsKonto root = new BetriebsKonto();
				root.setMandant(mandant);
				root.setBetrieb(betrieb);
				root.setKonsolidierungsJahr(konsJahr);

				// Rebuilt for every year, keyed "year|konto" with the Meldebogen text as value;
				// only accounts that occur in one of the queried Meldebögen of this Betrieb and
				// year enter the tree through the first pass below.
				TreeMap<String, String> kontoBezMap = new TreeMap<>();

				// Konten von Meldebögen sammeln:

				for (String tableName : new String[] {"meldeboegenk1pos1", "meldeboegenk1asp1", "meldeboegenk1esp1", "meldeboegenk1fvsp1", "meldeboegenk1rsp1" }) {
					// These five tables provide the description from the bemerkung column; the
					// next group uses buchungstext. Since readMeldeboegen keeps the first non-null
					// text per account, the order of these calls decides which text wins.
					readMeldeboegen(sql, "select m.konto, m.bemerkung from singulaerebelege sb left join "+tableName+" m on sb.mandant=m.mandant and sb.belegkey=m.belegkey where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=?",
							mandant, betrieb, konsJahr, kontoBezMap);
				}

				for (String tableName : new String[] {"meldeboegenk1asp ", "meldeboegenk1esp", "meldeboegenk1fvsp", "meldeboegenk1kor", "meldeboegenk1rsp"}) {
					readMeldeboegen(sql, "select m.konto, m.buchungstext from singulaerebelege sb left join "+tableName+" m on sb.mandant=m.mandant and sb.belegkey=m.belegkey where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=?",
							mandant, betrieb, konsJahr, kontoBezMap);
				}

				for (String tableName : new String[] {"meldeboegenc21", "meldeboegenc2k", "meldeboegenc2x", "meldeboegenku" }) {
					readMeldeboegen(sql, "select m.konto, m.buchungstext from konzerninterneverrechnungen kv left join "+tableName+" m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
							mandant, betrieb, konsJahr, kontoBezMap);
				}

				// meldeboegenc2l is read twice, once per account column, so both the akonto and
				// the fkonto of a record become accounts of the Betrieb.
				readMeldeboegen(sql, "select m.akonto, m.buchungstext from konzerninterneverrechnungen kv left join meldeboegenc2l m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				readMeldeboegen(sql, "select m.fkonto, m.buchungstext from konzerninterneverrechnungen kv left join meldeboegenc2l m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);

				// meldeboegenka likewise contributes three account columns through three separate
				// queries.
				readMeldeboegen(sql, "select m.anlagenkonto, m.buchungstext from konzerninterneverrechnungen kv left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				readMeldeboegen(sql, "select m.aktivierungsgegenkonto, m.buchungstext from konzerninterneverrechnungen kv left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				readMeldeboegen(sql, "select m.afakonto, m.buchungstext from konzerninterneverrechnungen kv left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);

				// Vorbereiten des Baumes
				BetriebsKonto aktiva = new BetriebsKonto();
				// The three group nodes have no konto; createFlatList still emits each group node
				// itself because the linearizing loop adds it to the list first, and ausweis is
				// only ever set on these nodes.
				aktiva.setKontenArt(KontenArt.AKTIVA);
				aktiva.setAusweis("AKTIVA");
				aktiva.setBezeichnung("AKTIVA");
				root.addChild(aktiva);

				BetriebsKonto passiva = new BetriebsKonto();
				passiva.setKontenArt(KontenArt.PASSIVA);
				passiva.setAusweis("PASSIVA");
				passiva.setBezeichnung("PASSIVA");
				root.addChild(passiva);

				BetriebsKonto guv = new BetriebsKonto();
				guv.setKontenArt(KontenArt.GUV);
				guv.setAusweis("GUV");
				guv.setBezeichnung("GUV");
				root.addChild(guv);

				// Sammelkonten vorbereiten
				BetriebsKonto aktivaSammelKonto = new BetriebsKonto();
				// Sammelkonten are identified by the trailing "*" in konto; the comparator sorts
				// them before all other accounts of their Kontenart, and they never carry a
				// poskonto, so updateMeldeboegenK1KOR filters them out.
				aktivaSammelKonto.setKontenArt(KontenArt.AKTIVA);
				aktivaSammelKonto.setKonto("A*");
				aktivaSammelKonto.setBezeichnung("AKTIVA Sammelkonto");
				aktiva.addChild(aktivaSammelKonto);

				BetriebsKonto passivaSammelKonto = new BetriebsKonto();
				passivaSammelKonto.setKontenArt(KontenArt.PASSIVA);
				passivaSammelKonto.setKonto("P*");
				passivaSammelKonto.setBezeichnung("PASSIVA Sammelkonto");
				passiva.addChild(passivaSammelKonto);

				BetriebsKonto guvSammelKonto = new BetriebsKonto();
				guvSammelKonto.setKontenArt(KontenArt.GUV);
				guvSammelKonto.setKonto("G*");
				guvSammelKonto.setBezeichnung("GUV Sammelkonto");
				guv.addChild(guvSammelKonto);

				{
					// Stays null when no translation table is assigned; then the tree holds only
					// group and Sammelkonto nodes, checkTree is skipped, and those six rows are
					// still inserted.
					String uebtab = null;

					// welche uet wird benutzt?
					ResultSet rsUebTabZuo = sql.executeQuery("select uebtab from uebtabzuo where mandant=? and betrieb=? and konsolidierungsjahr=? and uebtab<>' '",
							new Object[] { mandant, betrieb, konsJahr });
					try {

						// nur die erste wird verwendet

						if (rsUebTabZuo.next()) {
							// kuetzList keeps every translation row, zuoMap only the 1:1 rows, and
							// usedList records both the plain konten placed in the tree and the
							// ranges, as "von|bis", that were used to place them.
							List<Kuetz> kuetzList = new ArrayList<Kuetz>();
							TreeMap<String, String> zuoMap = new TreeMap<String, String>();

							List<String> usedList = new ArrayList<>();

							// Only the first returned uebtabzuo row is used; any further
							// assignments for the same Betrieb and year are ignored.
							uebtab = rsUebTabZuo.getString(1);

							// Konten lesen
							ResultSet rsUebTab = sql.executeQuery("select lfdnr, kontovon, kontobis, konto from kontenuetabellezeile where mandant=? and kontouebersetzungstabelle=? and not kontovon is null and kontovon<>'' and kontovon<>' ' order by konto, lfdnr",
									new Object[] { mandant, uebtab });
							try {
								while (rsUebTab.next()) {
									String konto6 = rsUebTab.getString(2);
									String kontobis = rsUebTab.getString(3);
									String poskonto = rsUebTab.getString(4);

									kuetzList.add(new Kuetz(konto6, kontobis, poskonto));

									// A row without kontobis is a 1:1 assignment; if the same
									// kontovon appears twice as 1:1, the later row overwrites the
									// earlier one in zuoMap.
									if (kontobis == null || kontobis.trim().isEmpty()) {
										// 1:1 Zuordnung = genau 1 pos-konto!
										zuoMap.put(konto6, poskonto);
									}
								}
							} finally {
								sql.close(rsUebTab);
							}

							// Restricts the description map to keys that start with the current
							// year and "|"; the upper bound is built with B2Convert.fill so that
							// all account suffixes of that year fall inside the inclusive range.
							NavigableMap<String, String> bezSubMap = kontoBezMap.subMap(konsJahr+"|", true, konsJahr+"|" + B2Convert.fill("", 20, (char) 0xffff), true);

							if (bezSubMap.isEmpty()) {
								B2Protocol.getInstance().severe("Keine Konten für " + mandant + "/" + betrieb + "/" + konsJahr);
							}

							// zuerst die echten 1:1 Kontenzuordnungen:
							for (Map.Entry<String, String> entry : bezSubMap.entrySet()) {
								// The key is "year|konto", so index 1 is the account; the limit -1
								// keeps an empty trailing part instead of dropping it.
								String konto6 = entry.getKey().split("\\|", -1)[1];

								String poskonto = zuoMap.get(konto6);

								if (poskonto == null) {
									// keine 1:1, also muss es in einem Konto von bis sein
									for (Kuetz k : kuetzList) {
										// The range test compares strings, not numbers: for a
										// range "4000" to "4999", the account "45" matches because
										// "45" sorts after "4000" and before "4999".
										if (k.getKontoBis() != null && k.getKonto().compareTo(konto6) <= 0 && k.getKontoBis().compareTo(konto6) >= 0) {
											poskonto = k.getPosKonto();

											usedList.add(k.getKonto() + "|" + k.getKontoBis());

											break;
										}
									}
								}

								// Accounts with neither a 1:1 nor a range assignment, or whose
								// position account is missing from the plan, are dropped without a
								// message.
								if (poskonto != null) {
									usedList.add(konto6);

									PosKonto pk = poskontoMap.get(poskonto);
									if (pk != null) {
										BetriebsKonto parent;

										String kontenArt = pk.getKontenArt();
										// Kontenart is compared case-insensitively; both "ertrag"
										// and "aufwand" land under GUV, and any other value aborts
										// the whole run with an exception.
										if (kontenArt.equalsIgnoreCase("aktiv")) {
											parent = aktiva;
										} else if (kontenArt.equalsIgnoreCase("passiv")) {
											parent = passiva;
										} else if (kontenArt.equalsIgnoreCase("ertrag")) {
											parent = guv;
										} else if (kontenArt.equalsIgnoreCase("aufwand")) {
											parent = guv;
										} else {
											throw new Exception("Unbekannte Kontenart: " + kontenArt + " für " + mandant + "/" + betrieb +  "/" + konsJahr + "/" + konto6);
										}

										// Kontenunterart setzen, nur wenn sie gefüllt ist

										String kontenUnterart = pk.getKontenUnterArt();

										// A blank Kontenunterart counts as none; a non-blank one
										// must occur as a substring of the allowed letters,
										// otherwise the run aborts.
										if (kontenUnterart.trim().isEmpty())
											kontenUnterart = null;

										if (kontenUnterart != null) {
											if ("ABEFLOQRSUVX".indexOf(kontenUnterart) == -1) {
												throw new Exception("Unbekannte Kontenunterart: " + kontenUnterart + " für " + mandant + "/" + betrieb +  "/" + konsJahr + "/" + konto6);
											}
										}

										BetriebsKonto bk = new BetriebsKonto();
										bk.setKonto(entry.getKey().split("\\|", -1)[1]);
										bk.setKontoBis(null);
										// poskonto is non-null here; it is trimmed and a blank
										// value is stored as null.
										bk.setPoskonto(poskonto == null? null : (poskonto.trim().isEmpty()? null : poskonto.trim()));
										bk.setKontenArt(parent.getKontenArt());
										bk.setKontenUnterArt(kontenUnterart);
										bk.setOperator(pk.getOp());
										// Prefers the trimmed Meldebogen text and falls back to
										// the plan description of the position account when the
										// Meldebogen text is null or blank.
										bk.setBezeichnung((entry.getValue() == null || entry.getValue().trim().isEmpty()? (pk == null? null : pk.getBezeichnung().trim()) : entry.getValue().trim()));
										parent.addChild(bk);
									}
								}
							}

							// ab hier sonderbehandlung: wenn mit einem Konto von bis etwas zugeordnet wird, was trotzdem mit einer 1:1 Zuordnung versehen ist, dann wird es nicht besetzt!! also hier muss geschaut werden, ob die 1:1 verwendet wurde!
							for (Map.Entry<String, String> entry : zuoMap.entrySet()) {
								if (!usedList.contains(entry.getKey())) {
									String poskonto = entry.getValue();
									// Only reached when the 1:1 entry itself maps to null; such an
									// account is looked up in the ranges instead and skipped if
									// that range was already used during the first pass.
									if (poskonto == null) {
										// keine 1:1, also muss es in einem Konto von bis sein
										boolean alreadyUsed = false;

										for (Kuetz k : kuetzList) {
											if (k.getKontoBis() != null && k.getKonto().compareTo(entry.getKey()) <= 0 && k.getKontoBis().compareTo(entry.getKey()) >= 0) {
												poskonto = k.getPosKonto();

												alreadyUsed = usedList.contains(k.getKonto() + "|" + k.getKontoBis());

												break;
											}
										}

										if (alreadyUsed)
											continue;
									}

									if (poskonto != null) {
										PosKonto pk = poskontoMap.get(poskonto);
										if (pk != null) {
											BetriebsKonto parent;

											String kontenArt = pk.getKontenArt();
											if (kontenArt.equalsIgnoreCase("aktiv")) {
												parent = aktiva;
											} else if (kontenArt.equalsIgnoreCase("passiv")) {
												parent = passiva;
											} else if (kontenArt.equalsIgnoreCase("ertrag")) {
												parent = guv;
											} else if (kontenArt.equalsIgnoreCase("aufwand")) {
												parent = guv;
											} else {
												throw new Exception("Unbekannte Kontenart: " + kontenArt + " für " + mandant + "/" + betrieb +  "/" + konsJahr + "/" + entry.getKey());
											}

											// Kontenunterart setzen, nur wenn sie gefüllt ist

											String kontenUnterart = pk.getKontenUnterArt();

											if (kontenUnterart.trim().isEmpty())
												kontenUnterart = null;

											if (kontenUnterart != null) {
												if ("ABEFLOQRSUVX".indexOf(kontenUnterart) == -1) {
													throw new Exception("Unbekannte Kontenunterart: " + kontenUnterart + " für " + mandant + "/" + betrieb +  "/" + konsJahr + "/" + entry.getKey());
												}
											}

											BetriebsKonto bk = new BetriebsKonto();
											bk.setKonto(entry.getKey());
											bk.setKontoBis(null);
											bk.setPoskonto(poskonto == null? null : (poskonto.trim().isEmpty()? null : poskonto.trim()));
											bk.setKontenArt(parent.getKontenArt());
											bk.setKontenUnterArt(kontenUnterart);
											bk.setOperator(pk.getOp());
											// Unlike the first pass there is no Meldebogen text
											// for these accounts, so the description always comes
											// from the position plan.
											bk.setBezeichnung(pk.getBezeichnung().trim());
											parent.addChild(bk);
										}
									}
								}
							}
						}
					} finally {
						sql.close(rsUebTabZuo);
					}

					if (uebtab != null) {
						// checkTree only collects findings; they are logged below, and the tree is
						// inserted regardless of any errors found.
						Map<String, BetriebsKonto> result = checkTree(root);
						if (!result.isEmpty()) {

							B2Protocol.getInstance().severe("");
							B2Protocol.getInstance().severe("==================================");
							B2Protocol.getInstance().severe("===== Fehler bei der Betriebskontenübersetzung: " + mandant + "/" + betrieb + "/" + konsJahr + "/" + uebtab + " =====");
							B2Protocol.getInstance().severe("");

							// The check repeats the one just above and is always true here; each
							// map key is a full error message and is logged as such.
							if (!result.isEmpty()) {
								for (String msg : result.keySet()) {
									B2Protocol.getInstance().severe(msg);
								}
							}
							B2Protocol.getInstance().severe("==================================");
							B2Protocol.getInstance().severe("");
						}
					}
				}

				// linearisieren

				for (BetriebsKonto node : new BetriebsKonto[] { aktiva, passiva, guv }) {
					// Each Kontenart is flattened separately: the group node goes first, then its
					// subtree in pre-order, and the list is sorted before numbering.
					List<BetriebsKonto> bkList = new ArrayList<>();
					bkList.add(node);
					createFlatList(node, bkList);

					bkList.sort(new BetriebsKontoComparator());

					// lfdnr restarts at 0 for AKTIVA, PASSIVA and GUV, so it is unique only
					// together with the Kontenart, and it overwrites the provisional numbers set
					// by createFlatList.
					int lfdNr = 0;

					// insert
					for (BetriebsKonto bk : bkList) {
						bk.setLfdNr(lfdNr++);

						// konto and kontobis are trimmed and written as null when blank; the group
						// rows therefore carry only Ausweis, Kontenart and Bezeichnung.
						sql.setInParm(statement, new Object[] { bk.getMandant(), bk.getBetrieb(), bk.getKonsolidierungsJahr(), bk.getKontenArt().name(), bk.getLfdNr(),
								bk.getAusweis(), bk.isKontoEmpty() ? null : bk.getKonto().trim(), bk.isKontoBisEmpty() ? null : bk.getKontoBis().trim(),
										bk.getOperator(), bk.getPoskonto(), bk.getKontenUnterArt(), bk.getBezeichnung() });

						statement.addBatch();
					}
				}

				// Runs for every Betrieb and year right after its rows are queued, using the
				// in-memory tree rather than the not yet executed inserts.
				updateMeldeboegenK1KOR(sql, root);

				// Updated only at the end of the iteration, so the group-change test at the top of
				// the next iteration compares against the pair just processed.
				oldMandant = mandant;
				oldBetrieb = betrieb;
			}

			// Flushes the batch of the last Mandant/Betrieb pair; statement is still null when
			// betriebjahr returned no rows, and then nothing is executed.
			if (statement != null) {
				B2Protocol.getInstance().startTimer(Level.INFO, "\tINSERT " + oldMandant + "/" + oldBetrieb);

				try {
					statement.executeBatch();
					sql.commit();

					statement.close();
				} catch (Exception e) {
					sql.rollback();
					throw e;
				}

				B2Protocol.getInstance().stopTimer(Level.INFO, "\tINSERT " + oldMandant + "/" + oldBetrieb);
			}
		} finally {
			sql.close(rsBetriebJahr);
		}
	}

	/**
	 * mit der neuen Betriebkontenzuordnung werden die Konten für die K1KOR Meldebögen gefüllt
	 */
	private static void updateMeldeboegenK1KOR(AbstractSql sql, BetriebsKonto root) throws SQLException, ParseException {

		// prep Konten -> PosKonto Map
		List<BetriebsKonto> bkList = getAllChildren(root);

		// umgekehrt
		Map<String, String> kontoByPosKonto = bkList.stream()
				.filter(bk -> (bk.getKonto() != null && !bk.getKonto().isEmpty()) && (bk.getPoskonto() != null && !bk.getPoskonto().trim().isEmpty()))
				.collect(Collectors.toMap(BetriebsKonto::getPoskonto, BetriebsKonto::getKonto, (bk1, bk2) -> bk2, TreeMap::new));

		// Both maps resolve duplicates by keeping the later node in tree order: if two accounts
		// share one poskonto, kontoByPosKonto returns the last of them.
		Map<String, String> posKontoByKonto = bkList.stream()
				.filter(bk -> (bk.getKonto() != null && !bk.getKonto().isEmpty()) && (bk.getPoskonto() != null && !bk.getPoskonto().trim().isEmpty()))
				.collect(Collectors.toMap(BetriebsKonto::getKonto, BetriebsKonto::getPoskonto, (bk1, bk2) -> bk2, TreeMap::new));

		// The K1KOR updates run in their own begin/commit pair and are committed before the
		// pending insert batch of the pair is executed.
		sql.beginTransaction();

		Connection con = sql.getConnection();
		PreparedStatement statement = con.prepareStatement(
				"update meldeboegenk1kor set konto=?, poskonto=? where mandant=? and belegkey=? and teilbeleg=? and konsolidierungsjahr=? and periode=? and lfdnr=?",
				Statement.NO_GENERATED_KEYS);

		// Selects only records where exactly one of konto and poskonto is blank (null, empty or
		// one space); records with both or neither filled are never touched.
		ResultSet rs = sql.executeQuery("select m.belegkey, m.teilbeleg, m.periode, m.lfdnr, m.konto, m.poskonto"
				+ " from singulaerebelege sb left join meldeboegenk1kor m on sb.mandant=m.mandant and sb.belegkey=m.belegkey"
				+ " where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=?"
				+ " and ((m.konto is null or m.konto='' or m.konto=' ') and not (m.poskonto is null or m.poskonto = '' or m.poskonto = ' ')"
				+ " or not (m.konto is null or m.konto='' or m.konto=' ') and (m.poskonto is null or m.poskonto = '' or m.poskonto = ' '))",
				new Object[] {root.getMandant(), root.getBetrieb(), root.getKonsolidierungsJahr() });

		try {
			while (rs.next()) {
				Long belegKey = rs.getLong(1);
				String teilbeleg = rs.getString(2);
				String periode = rs.getString(3);
				Long lfdNr = rs.getLong(4);
				String konto = rs.getString(5);
				String poskonto = rs.getString(6);

				if (konto != null && konto.trim().isEmpty())
					konto = null;

				if (poskonto != null && poskonto.trim().isEmpty())
					poskonto = null;

				// Example: a record with blank konto and poskonto "P1", where the tree holds
				// account 1200 with poskonto P1, gets konto 1200 and keeps poskonto P1; if no
				// mapping exists, the lookup gives null and the record is skipped below.
				String newKonto = konto == null ? kontoByPosKonto.get(poskonto) : konto;
				String newPoskonto = poskonto == null ? posKontoByKonto.get(konto) : poskonto;

				// Skips records whose values would not change, which covers every record whose
				// missing value has no mapping in the tree.
				if (kontenEquals(konto, newKonto) && kontenEquals(poskonto, newPoskonto))
					continue;

				sql.setInParm(statement, new Object[] { newKonto, newPoskonto, root.getMandant(), belegKey, teilbeleg, root.getKonsolidierungsJahr(), periode, lfdNr });
				statement.addBatch();
			}
		} finally {
			sql.close(rs);
		}


		try {
			statement.executeBatch();
			sql.commit();
			statement.close();
		} catch (Exception e) {
			sql.rollback();
			throw e;
		}

	}

	/**
	 * Null-safe string equality: two nulls are equal, null and non-null are not, otherwise
	 * String.equals decides.
	 */
	private static boolean kontenEquals(String s1, String s2) {
		if (s1 == s2)
			return true;
		if (s1 == null && s2 != null)
			return false;
		if (s1 != null && s2 == null)
			return false;
		return s1.equals(s2);
	}

	/**
	 * Runs one Meldebogen query bound to Mandant, Betrieb and year and adds each non-blank account
	 * of column 1 to kontoBezMap with the trimmed text of column 2.
	 */
	private static void readMeldeboegen(AbstractSql sql, String sqlStatement, String mandant, String betrieb,
			String konsJahr, Map<String, String> kontoBezMap) throws SQLException, ParseException {
		ResultSet rs = sql.executeQuery(sqlStatement,
				new Object[] { mandant, betrieb, konsJahr });
		try {
			while (rs.next()) {
				String konto = rs.getString(1);

				if (konto == null || konto.trim().isEmpty())
					continue;

				// The key must use the same "year|konto" form that execute later splits on "|";
				// the account itself is kept untrimmed in the key.
				String bezKey = konsJahr + "|" + konto;
				String newBez = rs.getString(2);
				if (newBez != null)
					newBez = newBez.trim();

				// putIfAbsent treats a key mapped to null as absent, so an account first read
				// without text gets the first non-null text of a later query, while a non-null
				// text is never replaced.
				kontoBezMap.putIfAbsent(bezKey, newBez);
			}
		} finally {
			sql.close(rs);
		}
	}

	/**
	 * Appends the subtree of parent in pre-order, descending only into children that have a konto,
	 * so nodes below a child without konto are never listed.
	 */
	private static void createFlatList(BetriebsKonto parent, List<BetriebsKonto> bkList) {
		for (BetriebsKonto child : parent.getChildren()) {
			if (child.getKonto() != null) {
				// A range whose end equals its start is reduced to a single account so it is
				// written with an empty kontobis.
				if (child.getKonto().equals(child.getKontoBis())) {
					child.setKontoBis(null);
				}

				bkList.add(child);

				// The number set here is provisional; execute sorts the list and renumbers every
				// entry from 0 before inserting.
				child.setLfdNr(bkList.size());

				createFlatList(child, bkList);
			}
		}
	}

	/**
	 * Returns all descendants of root in pre-order, without root itself; an empty tree yields an
	 * empty list.
	 */
	private static List<BetriebsKonto> getAllChildren(BetriebsKonto root) {
		List<BetriebsKonto> result = new ArrayList<>();

		collectAllChildren(root, root, result);

		return result;
	}

	private static void collectAllChildren(BetriebsKonto root, BetriebsKonto node, List<BetriebsKonto> result) {
		if (node != root)
			result.add(node);

		for (BetriebsKonto childNode : node.getChildren()) {
			collectAllChildren(root, childNode, result);
		}
	}

	/**
	 * Tree node for one betriebskonto row; Mandant, Betrieb and year are filled in by insertChild
	 * from the parent, and children are only changed through insertChild and removeChild.
	 */
	private static class BetriebsKonto implements Serializable, Cloneable {

		private String mandant;
		private String betrieb;
		private String konsolidierungsJahr;
		private KontenArt kontenArt;
		/**
		 * Integer so it can stay null until numbering; it takes part in equals and hashCode.
		 */
		private Integer lfdNr;
		private String ausweis;
		/**
		 * Holds the account number, the Sammelkonto markers "A*", "P*" or "G*", or null on the
		 * root and group nodes.
		 */
		private String konto;
		private String kontoBis;
		private String operator;
		private String poskonto;
		private String kontenUnterArt;

		private String bezeichnung;

		private BetriebsKonto parent;

		private List<BetriebsKonto> children;

		public String getMandant() {
			return mandant;
		}

		public void setMandant(String mandant) {
			this.mandant = mandant;
		}

		public String getBetrieb() {
			return betrieb;
		}

		public void setBetrieb(String betrieb) {
			this.betrieb = betrieb;
		}

		public String getKonsolidierungsJahr() {
			return konsolidierungsJahr;
		}

		public void setKonsolidierungsJahr(String konsolidierungsJahr) {
			this.konsolidierungsJahr = konsolidierungsJahr;
		}

		public KontenArt getKontenArt() {
			return kontenArt;
		}

		public void setKontenArt(KontenArt kontenArt) {
			this.kontenArt = kontenArt;
		}

		public Integer getLfdNr() {
			return lfdNr;
		}

		public void setLfdNr(Integer lfdNr) {
			this.lfdNr = lfdNr;
		}

		public String getAusweis() {
			return ausweis;
		}

		public void setAusweis(String ausweis) {
			this.ausweis = ausweis;
		}

		public String getKonto() {
			return konto;
		}

		public void setKonto(String konto) {
			this.konto = konto;
		}

		public boolean isKontoEmpty() {
			return konto == null || konto.trim().isEmpty();
		}

		public String getKontoBis() {
			return kontoBis;
		}

		public void setKontoBis(String kontoBis) {
			this.kontoBis = kontoBis;
		}

		public boolean isKontoBisEmpty() {
			return kontoBis == null || kontoBis.trim().isEmpty();
		}

		public String getOperator() {
			return operator;
		}

		public void setOperator(String operator) {
			this.operator = operator;
		}

		public String getPoskonto() {
			return poskonto;
		}

		public void setPoskonto(String poskonto) {
			this.poskonto = poskonto;
		}

		public String getKontenUnterArt() {
			return kontenUnterArt;
		}

		public void setKontenUnterArt(String kontenUnterArt) {
			this.kontenUnterArt = kontenUnterArt;
		}

		public void setBezeichnung(String bezeichnung) {
			this.bezeichnung = bezeichnung;
		}

		public String getBezeichnung() {
			return bezeichnung;
		}

		public BetriebsKonto getParent() {
			return parent;
		}

		public void setParent(BetriebsKonto parent) {
			this.parent = parent;
		}

		/**
		 * Depth-first search below node for the first other node with a konto that either equals
		 * the given account ignoring case, contains it in its range, or lies inside the given
		 * account's own range; a given node with blank konto finds nothing.
		 */
		public BetriebsKonto findBetriebsKonto(BetriebsKonto node, BetriebsKonto betriebsKonto) {
			if (betriebsKonto.isKontoEmpty())
				return null;

			if (node.getKonto() != null && node != betriebsKonto) {
				if (betriebsKonto.getKonto().equalsIgnoreCase(node.getKonto()) || (
						(!node.isKontoBisEmpty() &&
							betriebsKonto.getKonto().compareToIgnoreCase(node.getKonto()) >= 0 &&
							betriebsKonto.getKonto().compareToIgnoreCase(node.getKontoBis()) <= 0)) || (
								(!betriebsKonto.isKontoBisEmpty() &&
								betriebsKonto.getKonto().compareToIgnoreCase(node.getKonto()) <= 0 &&
								betriebsKonto.getKontoBis().compareToIgnoreCase(node.getKonto()) >= 0))) {
					return node;
				}
			}

			for (BetriebsKonto childNode : node.getChildren()) {
				BetriebsKonto result = findBetriebsKonto(childNode, betriebsKonto);

				if (result != null)
					return result;
			}

			return null;
		}

		/**
		 * fügt ein Kind-Konto hinzu
		 * @param predecessor vorgänger, wenn null, dann am Ende
		 */
		public BetriebsKonto insertChild(BetriebsKonto predecessor, BetriebsKonto child, boolean after) {
			child.setMandant(mandant);
			child.setBetrieb(betrieb);
			child.setKonsolidierungsJahr(konsolidierungsJahr);
			child.setParent(this);

			if (this.children == null)
				this.children = new ArrayList<>();

			// indexOf uses equals, which compares field values, so the first child with equal
			// values counts as the predecessor even when it is a different object.
			int idx = predecessor != null? this.children.indexOf(predecessor) : -1;
			if (idx == -1) {
				this.children.add(child);
			} else {
				this.children.add(after? (++idx) : idx, child);
			}

			return child;
		}

		public BetriebsKonto addChild(BetriebsKonto child) {
			return insertChild(null, child, false);
		}

		/**
		 * Returns the removed child, or null when none matches; matching uses equals on field
		 * values, and the removed child keeps its parent reference.
		 */
		public BetriebsKonto removeChild(BetriebsKonto child) {
			if (this.children == null)
				this.children = new ArrayList<>();

			int idx = this.children.indexOf(child);
			if (idx != -1)
				return this.children.remove(idx);
			else
				return null;
		}

		/**
		 * Creates the list lazily and returns a read-only view, so callers cannot bypass
		 * insertChild and its copying of Mandant, Betrieb and year.
		 */
		public List<BetriebsKonto> getChildren() {
			if (this.children == null)
				this.children = new ArrayList<>();

			return Collections.unmodifiableList(this.children);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((ausweis == null) ? 0 : ausweis.hashCode());
			result = prime * result + ((betrieb == null) ? 0 : betrieb.hashCode());
			result = prime * result + ((konsolidierungsJahr == null) ? 0 : konsolidierungsJahr.hashCode());
			result = prime * result + ((kontenArt == null) ? 0 : kontenArt.hashCode());
			result = prime * result + ((konto == null) ? 0 : konto.hashCode());
			result = prime * result + ((kontoBis == null) ? 0 : kontoBis.hashCode());
			result = prime * result + ((lfdNr == null) ? 0 : lfdNr.hashCode());
			result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
			result = prime * result + ((poskonto == null) ? 0 : poskonto.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BetriebsKonto other = (BetriebsKonto) obj;
			if (ausweis == null) {
				if (other.ausweis != null)
					return false;
			} else if (!ausweis.equals(other.ausweis))
				return false;
			if (betrieb == null) {
				if (other.betrieb != null)
					return false;
			} else if (!betrieb.equals(other.betrieb))
				return false;
			if (konsolidierungsJahr == null) {
				if (other.konsolidierungsJahr != null)
					return false;
			} else if (!konsolidierungsJahr.equals(other.konsolidierungsJahr))
				return false;
			if (kontenArt == null) {
				if (other.kontenArt != null)
					return false;
			} else if (!kontenArt.equals(other.kontenArt))
				return false;
			if (konto == null) {
				if (other.konto != null)
					return false;
			} else if (!konto.equals(other.konto))
				return false;
			if (kontoBis == null) {
				if (other.kontoBis != null)
					return false;
			} else if (!kontoBis.equals(other.kontoBis))
				return false;
			if (lfdNr == null) {
				if (other.lfdNr != null)
					return false;
			} else if (!lfdNr.equals(other.lfdNr))
				return false;
			if (mandant == null) {
				if (other.mandant != null)
					return false;
			} else if (!mandant.equals(other.mandant))
				return false;
			if (poskonto == null) {
				if (other.poskonto != null)
					return false;
			} else if (!poskonto.equals(other.poskonto))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "BetriebsKonto [mandant=" + mandant + ", betrieb=" + betrieb + ", konsolidierungsJahr=" + konsolidierungsJahr + ", kontenArt=" + kontenArt + ", lfdNr=" + lfdNr
					+ ", ausweis=" + ausweis + ", konto=" + konto + ", kontoBis=" + kontoBis + ", operator=" + operator + ", poskonto=" + poskonto
					+ ", bezeichnung=" + bezeichnung +"]";
		}

		@Override
		public BetriebsKonto clone() {
			BetriebsKonto bk = new BetriebsKonto();
			bk.setLfdNr(lfdNr);
			bk.setKonto(konto);
			bk.setKontoBis(kontoBis);
			bk.setPoskonto(poskonto);
			bk.setKontenArt(kontenArt);
			bk.setKontenUnterArt(kontenUnterArt);
			bk.setOperator(operator);
			bk.setParent(parent);

			return bk;
		}
	}

	/**
	 * Orders nodes by Mandant, Betrieb, year and Kontenart, then puts Sammelkonten first and sorts
	 * the remaining accounts case-insensitively.
	 */
	private static class BetriebsKontoComparator implements Comparator<BetriebsKonto> {

		@Override
		public int compare(BetriebsKonto o1, BetriebsKonto o2) {
			if (o1 == o2)
				return 0;

			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			// Mandant, Betrieb and year must be non-null on both nodes, which insertChild ensures
			// for every node that hangs below a filled root.
			int result = o1.getMandant().compareTo(o2.getMandant());
			if (result == 0) {
				result = o1.getBetrieb().compareTo(o2.getBetrieb());
				if (result == 0) {
					result = o1.getKonsolidierungsJahr().compareTo(o2.getKonsolidierungsJahr());
					if (result == 0) {
						// Example: a PASSIVA node sorts after an AKTIVA node because ordinal 1
						// minus ordinal 0 is positive.
						result = o1.getKontenArt().ordinal() - o2.getKontenArt().ordinal();
						// When either konto is null, as on a group node, the result stays 0 after
						// the Kontenart comparison.
						if (result == 0 && o1.getKonto() != null && o2.getKonto() != null) {
							// Sammelkonten (mit "*") zuerst
							if (o1.getKonto().endsWith("*") && !o2.getKonto().endsWith("*")) {
								result = -1;
							} else if (!o1.getKonto().endsWith("*") && o2.getKonto().endsWith("*")) {
								result = 1;
							} else {
								result = o1.getKonto().compareToIgnoreCase(o2.getKonto());
							}
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Returns error messages mapped to the node that caused them, in the order found; a message
	 * that occurs twice keeps only its latest node.
	 */
	private static Map<String, BetriebsKonto> checkTree(BetriebsKonto root) {
		Map<String, BetriebsKonto> result = new LinkedHashMap<>();

		List<BetriebsKonto> bkList = getAllChildren(root);
		// Group nodes have no konto and are removed, so Sammelkonten and translated accounts are
		// checked.
		bkList.removeIf(bk -> bk.isKontoEmpty());

		Map<String, BetriebsKonto> kvb = new LinkedHashMap<>();

		for (BetriebsKonto bk : bkList) {
			if (!bk.isKontoBisEmpty() && bk.getKonto().compareToIgnoreCase(bk.getKontoBis()) > 0) {
				result.put("Konto ("+bk.getKonto()+") größer als Konto bis ("+bk.getKontoBis()+").", bk);
			}

			StringBuilder sb = new StringBuilder(50);
			// The signature pads both bounds to a width of 20 and uppercases them, so duplicates
			// are found regardless of case and padding.
			sb.append(formatKonto(bk.getKonto())).append("|").append(formatKonto(bk.getKontoBis())).append("|");

			if (kvb.containsKey(sb.toString())) {
				result.put("Konto "+bk.getKonto()+" wird bereits verwendet.", bk);
			} else {
				kvb.put(sb.toString(), bk);
			}
		}

		// The keys keep insertion order, i.e. tree order, and are reversed; overlaps are only
		// checked between neighbours in that order, not between every pair.
		List<String> keyList = new ArrayList<>(kvb.keySet());
		Collections.reverse(keyList);

		// Überschneidungen benachbarter Bereiche suchen
		String[] predecessor = null;
		for (String key : keyList) {
			String[] signature = key.split("\\|");
			if (predecessor != null) {
				// Two ranges overlap when this start is not after the previous end and this end is
				// not before the previous start.
				if (signature[0].compareTo(predecessor[1]) <= 0 && signature[1].compareTo(predecessor[0]) >= 0) {
					StringBuilder sb = new StringBuilder();

					sb.append("Überschneidung: ");

					sb.append(signature[0].trim());
					if (!signature[1].trim().isEmpty() && !signature[0].equals(signature[1]))
						sb.append("-").append(signature[1].trim());

					sb.append(" mit ").append(predecessor[0].trim());
					if (!predecessor[1].trim().isEmpty() && !predecessor[0].equals(predecessor[1]))
						sb.append("-").append(predecessor[1].trim());

					result.put(sb.toString(), kvb.get(key));
				}
			}
			predecessor = signature;
		}

		return result;
	}

	/**
	 * Pads the account to 20 characters with Methods.padLeft and uppercases it, giving the
	 * fixed-width form used in checkTree signatures.
	 */
	private static String formatKonto(String konto) {
		return Methods.padLeft(konto, 20).toUpperCase();
	}

	/**
	 * One row of the translation table: start account, optional end account and the target
	 * position account.
	 */
	private static class Kuetz {
		private final String konto;
		private final String kontoBis;
		private final String posKonto;

		public Kuetz(String konto, String kontoBis, String posKonto) {
			this.konto = konto;
			this.kontoBis = kontoBis;
			this.posKonto = posKonto;
		}

		public String getKonto() {
			return konto;
		}

		public String getKontoBis() {
			return kontoBis;
		}

		public String getPosKonto() {
			return posKonto;
		}
	}

	/**
	 * One row of the position plan; getKontenArt and getKontenUnterArt return the raw column
	 * values, which execute trims and validates.
	 */
	private static class PosKonto {
		private final String kontenArt;
		private final String kontenUnterArt;
		private final String op;
		private final String bezeichnung;

		public PosKonto(String kontenArt, String kontenUnterArt, String op, String bezeichnung) {
			this.kontenArt = kontenArt;
			this.kontenUnterArt = kontenUnterArt;
			this.op = op;
			this.bezeichnung = bezeichnung;
		}

		public String getKontenArt() {
			return kontenArt;
		}

		public String getKontenUnterArt() {
			return kontenUnterArt;
		}

		/**
		 * Returns the trimmed operator, or null when it is null or blank.
		 */
		public String getOp() {
			return op == null? null : (op.trim().isEmpty()? null : op.trim());
		}

		public String getBezeichnung() {
			return bezeichnung;
		}
	}
}
