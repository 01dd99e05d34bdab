/*
 * Rebuilds the betriebskonto rows of every mandant, betrieb and konsolidierungsjahr listed in
 * betriebjahr, one combination at a time in ascending order. For each combination execute collects
 * account descriptions from the meldebögen tables through readMeldeboegen and loads the stored
 * accounts through createBetriebsKonto. It then expands account ranges, adds collective rows after
 * each header row and carries over last year's accounts. Finally it reorders the list with
 * sortBkList and BetriebsKontoComparator and replaces the stored rows in one transaction.
 * Afterwards updateMeldeboegenK1KOR uses the new list to fill a missing konto or poskonto in
 * meldeboegenk1kor. The previous-year accounts are the only state carried from one combination to
 * the next, and only within the same mandant and betrieb.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kondad2.Const;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Stellt die Betriebskonten je Mandant, Betrieb und Konsolidierungsjahr um:
 * Kontenbereiche (konto bis kontobis) werden in Einzelkonten aufgelöst,
 * fehlende Bezeichnungen aus den Meldebögen ergänzt, je Kontenart ein
 * Sammelkonto (Präfix + "*") und bei Kontenarten mit Ausweisen ein
 * Gesamtabschlusskonto (Ausweis "0") angelegt. Konten des Vorjahres, die im
 * Konsolidierungsjahr fehlen, werden hinter dem Sammelkonto übernommen.
 */
public class ConvertBetriebskonten2 {
	/**
	 * Reads betriebjahr in mandant, betrieb, year order because the previous-year carry-over in
	 * vjBkList depends on consecutive years of one betrieb arriving one after another. Each
	 * combination is committed on its own, so a failed insert leaves earlier combinations
	 * converted and ends the run by rethrowing.
	 */
	public static void execute(AbstractSql sql) throws Exception {
		
		// Spalte "bemerkung" in meldeboegenk1pos1 anlegen
		try {
			// Oracle gets CHAR length semantics, so 255 counts characters rather than bytes. Any
			// failure here, such as the column already existing, is only logged, so the conversion
			// continues.
			if (sql.getDataBaseType().equals("Oracle")) {
				sql.executeUpdate("ALTER TABLE meldeboegenk1pos1 ADD bemerkung varchar(255 CHAR)", null);
			} else {
				sql.executeUpdate("ALTER TABLE meldeboegenk1pos1 ADD bemerkung varchar(255)", null);
			}				
		} catch (Exception e) {
			B2Protocol.getInstance().severe(e.getMessage());
		}
		
		ResultSet rsBetriebJahr = sql.executeQuery("select mandant, betrieb, konsolidierungsjahr "+
				"from betriebjahr " +
				"order by mandant, betrieb, konsolidierungsjahr", null);
		try {			
			String oldMandant = null;
			String oldBetrieb = null;
			
			// Accounts of the previous year, keyed by konto. The map is refilled at the end of
			// each iteration and emptied when mandant or betrieb changes, so accounts are not
			// carried across to another betrieb.
			Map<String, BetriebsKonto> vjBkList = new TreeMap<String, BetriebsKonto>();
		
			while (rsBetriebJahr.next()) {
				String mandant = rsBetriebJahr.getString(1);
				String betrieb = rsBetriebJahr.getString(2);
				String konsJahr = rsBetriebJahr.getString(3);
				
				if (!mandant.equals(oldMandant) || !betrieb.equals(oldBetrieb)) {
					// Vorjahreskonten beim Wechsel von Mandant oder Betrieb verwerfen
					vjBkList.clear();
				}
				
				// Logs the combination being processed as a progress mark.
				B2Protocol.getInstance().severe("[" + ConvertBetriebskonten2.class.getSimpleName() + 
						"]: " + mandant + " " + betrieb + " - " + konsJahr);
				
				// Maps "konsJahr|konto" to a description. Because readMeldeboegen uses
				// putIfAbsent, the query order below sets the priority: the k1 bemerkung tables
				// come first, then the buchungstext tables, then the C2 and KA tables. A key first
				// read with a null description is replaced by a later non-null one, while an empty
				// string left by trimming is kept.
				TreeMap<String, String> kontoBezMap = new TreeMap<String, String>();
				
				for (String tableName : new String[] {
					"meldeboegenk1pos1", "meldeboegenk1asp1",
					"meldeboegenk1esp1", "meldeboegenk1fvsp1", "meldeboegenk1rsp1"
					}) {
					// These tables supply the bemerkung column added above instead of
					// buchungstext.
					readMeldeboegen(sql, "select m.konto, m.bemerkung from singulaerebelege sb " +
							"left join " + tableName + " m on sb.mandant=m.mandant and sb.belegkey=m.belegkey " +
							"where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=?",
							mandant, betrieb, konsJahr, kontoBezMap);			
				}
				
				for (String tableName : new String[] {
						"meldeboegenk1asp ", "meldeboegenk1esp", "meldeboegenk1fvsp",
						"meldeboegenk1kor",
						"meldeboegenk1rsp"
						}) {
						readMeldeboegen(sql, "select m.konto, m.buchungstext from singulaerebelege sb " +
								"left join " + tableName + " m on sb.mandant=m.mandant and sb.belegkey=m.belegkey " +
								"where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=?",
								mandant, betrieb, konsJahr, kontoBezMap);			
					}
				
				for (String tableName : new String[] {
						"meldeboegenc21", "meldeboegenc2k", "meldeboegenc2x", "meldeboegenku"
						}) {
						// The intercompany tables are joined through konzerninterneverrechnungen
						// instead of singulaerebelege.
						readMeldeboegen(sql, "select m.konto, m.buchungstext from konzerninterneverrechnungen kv " +
								"left join " + tableName + " m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
								"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
								mandant, betrieb, konsJahr, kontoBezMap);			
					}
				
				// meldeboegenc2l and meldeboegenka hold several account columns, so each column is
				// read by its own query and every account number gets an entry.
				readMeldeboegen(sql, "select m.akonto, m.buchungstext from konzerninterneverrechnungen kv " +
						"left join meldeboegenc2l m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
						"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				
				readMeldeboegen(sql, "select m.fkonto, m.buchungstext from konzerninterneverrechnungen kv " +
						"left join meldeboegenc2l m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
						"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				
				readMeldeboegen(sql, "select m.anlagenkonto, m.buchungstext from konzerninterneverrechnungen kv " +
						"left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
						"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				
				readMeldeboegen(sql, "select m.aktivierungsgegenkonto, m.buchungstext from konzerninterneverrechnungen kv " +
						"left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
						"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);
				
				readMeldeboegen(sql, "select m.afakonto, m.buchungstext from konzerninterneverrechnungen kv " +
						"left join meldeboegenka m on kv.mandant=m.mandant and kv.belegkey=m.belegkey " +
						"where kv.mandant=? and kv.betrieb=? and m.konsolidierungsjahr=?",
						mandant, betrieb, konsJahr, kontoBezMap);		
				
				// Holds the kontenarten that have at least one account whose ausweis differs from
				// the kontenart name; only these get a Gesamtabschlusskonto below.
				Set<KontenArt> kaMitAusweisen = new TreeSet<ConvertBetriebskonten2.KontenArt>();
				
				List<BetriebsKonto> bkList = new ArrayList<BetriebsKonto>();
				// Ordered by lfdnr, so bkList keeps the stored sequence that the insertion steps
				// and sortBkList work on.
				ResultSet rsBetriebsKonto = sql.executeQuery("select mandant, betrieb, " +
				"konsolidierungsjahr, kontenart, lfdnr, ausweis, summein, konto, " +
				"kontobis, operator, poskonto, kontenunterart, kz, bezeichnung " +
				"from betriebskonto " +
				"where mandant=? and betrieb=? and konsolidierungsjahr=? " +
				"order by lfdnr", new Object[] {mandant, betrieb, konsJahr});
				try {			
					while(rsBetriebsKonto.next()) {
						BetriebsKonto bk = createBetriebsKonto(rsBetriebsKonto);
						
						// Both kinds are regenerated below and removed by the delete before the
						// insert. Skipping them lets the conversion run again over converted data
						// without duplicating them.
						if (bk.getAusweis() != null && bk.getAusweis().trim().equals("0")) {
							// Gesamtabschlusskonten (Ausweis 0) nicht übernehmen
							continue;
						} else if (bk.getKonto() != null && bk.getKonto().trim().endsWith("*")) {
							// die "neuen" *-Konten nicht übernehmen!
							continue;
						}						
						
						// For example, an AKTIVA account with ausweis "X" marks AKTIVA, but a
						// blank ausweis or one equal to "AKTIVA" does not.
						if (bk.getAusweis() != null && !bk.getAusweis().isEmpty() && !bk.getAusweis().equals(bk.getKontenArt().name())) {
							kaMitAusweisen.add(bk.getKontenArt());
						}

						// A range is only expanded when kontobis sorts after konto as a string; a
						// range whose kontobis is equal or lower is kept as a single row.
						if (bk.getKontoBis() != null && !bk.getKontoBis().trim().isEmpty() &&
								bk.getKonto().compareTo(bk.getKontoBis()) < 0) {
							// Creates one account per description-map key between both bounds,
							// inclusive, compared as strings. With konto "1000", kontobis "1999"
							// and keys "2020|1500" and "2020|1700" it yields accounts 1500 and
							// 1700, and "2020|15" would match too. Accounts found in no meldebogen
							// are not created, and a range with no match disappears because the
							// range row itself is not added.
							for (Map.Entry<String, String> entry : kontoBezMap.subMap(konsJahr + "|" + bk.getKonto(), 
									true, konsJahr + "|" + bk.getKontoBis(), true).entrySet()) {
								BetriebsKonto newBk = new BetriebsKonto();
								newBk.setMandant(bk.getMandant());
								newBk.setBetrieb(bk.getBetrieb());
								newBk.setKonsolidierungsJahr(bk.getKonsolidierungsJahr());
								newBk.setKontenArt(bk.getKontenArt());
								newBk.setAusweis(bk.getAusweis());
								
								// The key carries the "konsJahr|" prefix; the konto is the part
								// after it, for example "1234" of "2020|1234".
								newBk.setKonto(entry.getKey().split("\\|", -1)[1]);
								newBk.setKontoBis(null);
								newBk.setPoskonto(bk.getPoskonto());
								newBk.setOperator(bk.getOperator());
								newBk.setKontenunterart(bk.getKontenunterart());
								newBk.setKz(bk.getKz());
								
								// A blank or missing meldebogen description falls back to the
								// range's own bezeichnung.
								newBk.setBezeichnung(entry.getValue() != null && !entry.getValue().trim().isEmpty() ? 
										entry.getValue() : bk.getBezeichnung());
								bkList.add(newBk);							
							}
							
							continue;
						} else if (bk.getKonto() != null && (bk.getBezeichnung() == null || bk.getBezeichnung().isEmpty())) {							
							// Fills a missing description from the meldebögen; if none was found,
							// the bezeichnung stays null.
							bk.setBezeichnung(kontoBezMap.get(konsJahr + "|" + bk.getKonto()));
						}
														
						bkList.add(bk);					
					}
				} finally {
					sql.close(rsBetriebsKonto);
				}
				
				// Komplett neu einsortieren und Sammelkonten anlegen
				
				Map<KontenArt, BetriebsKonto> sammelKontoMap = new TreeMap<KontenArt, BetriebsKonto>();
				
				// Walks backwards, so rows inserted after position i are never visited and the
				// indexes below i that are still to be processed do not shift. A header row is one
				// whose ausweis equals its kontenart name, for example ausweis "GUV" for GUV.
				for (int i=bkList.size()-1;i>=0;i--) {
					BetriebsKonto bk = bkList.get(i);
										
					if (bk.getKontenArt().name().equals(bk.getAusweis())) {												
						// Kontenart-Sammelkonto muss immer neu angelegt werden
						
						int j=1;
						
						BetriebsKonto bkSammelKonto = new BetriebsKonto();
						bkSammelKonto.setMandant(bk.getMandant());
						bkSammelKonto.setBetrieb(bk.getBetrieb());
						bkSammelKonto.setKonsolidierungsJahr(bk.getKonsolidierungsJahr());
						bkSammelKonto.setKontenArt(bk.getKontenArt());
						// The Sammelkonto gets the prefix plus "*", for example "A*" for AKTIVA.
						// It has no ausweis, so sortBkList groups it with the following accounts
						// and the comparator puts it first.
						bkSammelKonto.setKonto(bk.getKontenArt().getPrefix() + "*");
						
						bkSammelKonto.setBezeichnung("Sammelkonto " + bk.getKontenArt().name());
						
						// If a kontenart has several header rows, the one nearest the list start
						// is visited last, so its Sammelkonto is the one left in the map.
						sammelKontoMap.put(bkSammelKonto.getKontenArt(), bkSammelKonto);
					
						if (kaMitAusweisen.contains(bk.getKontenArt())) {
							// Gesamtabschlusskonto nur bei Kontenarten mit Ausweisen
							BetriebsKonto bkSammelAusweis = new BetriebsKonto();
							bkSammelAusweis.setMandant(bk.getMandant());
							bkSammelAusweis.setBetrieb(bk.getBetrieb());
							bkSammelAusweis.setKonsolidierungsJahr(bk.getKonsolidierungsJahr());
							bkSammelAusweis.setKontenArt(bk.getKontenArt());
							bkSammelAusweis.setAusweis("0");
							bkSammelAusweis.setBezeichnung("Gesamtabschlusskonten");
							
							if (bkSammelKonto.getKontenArt() == KontenArt.GUV) {
								// bei GUV übernimmt das Gesamtabschlusskonto "summein"
								// des folgenden Kontos, das Sammelkonto erhält "0"
								BetriebsKonto firstGuvBK = bkList.get(i+1);
								bkSammelAusweis.setSummein(firstGuvBK.getSummein());
								bkSammelKonto.setSummein("0");
							}
							
							// The resulting order is header, Gesamtabschlusskonto at i+1,
							// Sammelkonto at i+2. Without a Gesamtabschlusskonto j stays 1 and the
							// Sammelkonto follows the header directly.
							bkList.add(i+(j++), bkSammelAusweis);
						}
						
						bkList.add(i+j, bkSammelKonto);
					}
					
					// Removing each konto of the current year leaves in vjBkList only accounts
					// that existed last year and are missing now.
					if (bk.getKonto() != null && !vjBkList.isEmpty()) {
						// Vorgänger-Konto wird nur übernommen, wenn es im Konsolidierungsjahr nicht mehr vorhanden ist
						vjBkList.remove(bk.getKonto());
					}
				}
				
				// Each remaining previous-year account goes directly after the Sammelkonto of its
				// kontenart. If that kontenart has no header row this year, there is no
				// Sammelkonto and the account is dropped. The insertion order among them does not
				// matter, because sortBkList re-sorts the run.
				for (BetriebsKonto vjBk : vjBkList.values()) {
					BetriebsKonto bkSammelKonto = sammelKontoMap.get(vjBk.getKontenArt());
					if (bkSammelKonto != null) {
						// indexOf relies on BetriebsKonto.equals, which compares only mandant,
						// betrieb, year, konto and ausweis.
						int idx = bkList.indexOf(bkSammelKonto);
						if (idx != -1) {
							if (bkSammelKonto.getKontenArt() == KontenArt.GUV) {
								// A carried GUV account takes the Sammelkonto's summein. That is
								// "0" when GUV has a Gesamtabschlusskonto and null otherwise.
								vjBk.setSummein(bkSammelKonto.getSummein());
							}
							
							// Cleared poskonto keeps carried accounts out of the lookup maps in
							// updateMeldeboegenK1KOR, which require a non-blank poskonto.
							vjBk.setPoskonto(null);
							
							bkList.add(idx+1, vjBk);
						}
					}				
				}
								
				
				
				// Sorting happens before numbering, so lfdnr follows the sorted order.
				bkList = sortBkList(bkList);
				
				// The batch is built before the delete. Delete, insert and commit share one
				// transaction, so on failure the delete is rolled back together with the insert.
				sql.beginTransaction();
				Connection con = sql.getConnection();
				PreparedStatement statement = con.prepareStatement(
						"insert into betriebskonto (mandant, " +
						"betrieb, konsolidierungsjahr, kontenart, " +
						"lfdnr, ausweis, summein, konto, " +
						"kontobis, operator, poskonto, kontenunterart, " +
						"kz, bezeichnung) " +
						"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS);
				
				int lfdNr = 1;
				
				for (BetriebsKonto bk : bkList) {
					// Carried accounts still hold last year's konsolidierungsjahr, so the year is
					// set on every row. lfdnr is renumbered from 1 without gaps.
					bk.setKonsolidierungsJahr(konsJahr);
					bk.setLfdNr(lfdNr++);
					
					sql.setInParm(statement, new Object[] {
						bk.getMandant(), bk.getBetrieb(), bk.getKonsolidierungsJahr(),
						bk.getKontenArt().name(), bk.getLfdNr(), bk.getAusweis(),
						bk.getSummein(), bk.getKonto(), bk.getKontoBis(), bk.getOperator(), bk.getPoskonto(),
						bk.getKontenunterart(), bk.getKz(), bk.getBezeichnung()});
					
					statement.addBatch();					
				}
				
				// Times the delete and batch insert for this combination.
				B2Protocol.getInstance().startTimer(Level.INFO, "\tINSERT " + mandant + "/" + betrieb + "/" + konsJahr);
				
				try {
					sql.executeUpdate("delete from betriebskonto where mandant=? and betrieb=? and konsolidierungsjahr=?", 
							new Object[] {mandant, betrieb, konsJahr});					
					
					statement.executeBatch();
					
					sql.commit();
				} catch (Exception e) {
					sql.rollback();
					throw e;
				} finally {
					statement.close();
					B2Protocol.getInstance().stopTimer(Level.INFO, 
							"\tINSERT " + mandant + "/" + betrieb + "/" + konsJahr);										
				}
				
				// Runs after the commit, in its own transaction, using the konto and poskonto
				// pairs of the new list.
				updateMeldeboegenK1KOR(sql, mandant, betrieb, konsJahr, bkList);
				
				// neue Vorgänger-Konten speichern
				vjBkList = bkList.stream().filter(bk -> bk.getKonto() != null 
						&& !bk.getKonto().endsWith("*")).collect(Collectors.toMap(BetriebsKonto::getKonto, 
						bk -> bk, 
						(bk1, bk2) -> bk2, TreeMap::new));				
				oldMandant = mandant;
				oldBetrieb = betrieb;				
			}
		} finally {
			sql.close(rsBetriebJahr);
		}		
	}

	/**
	 * Reads one betriebskonto row in the column order of the select in execute. Enum.valueOf
	 * throws IllegalArgumentException for a kontenart other than AKTIVA, PASSIVA or GUV, which
	 * ends the conversion.
	 */
	private static BetriebsKonto createBetriebsKonto(ResultSet rs) throws SQLException {
		BetriebsKonto bk = new BetriebsKonto();
		bk.setMandant(rs.getString(1));
		bk.setBetrieb(rs.getString(2));
		bk.setKonsolidierungsJahr(rs.getString(3));
		bk.setKontenArt(KontenArt.valueOf(rs.getString(4)));
		bk.setLfdNr(rs.getInt(5));
		bk.setAusweis(rs.getString(6));
		bk.setSummein(rs.getString(7));
		bk.setKonto(rs.getString(8));
		bk.setKontoBis(rs.getString(9));
		bk.setOperator(rs.getString(10));
		bk.setPoskonto(rs.getString(11));
		bk.setKontenunterart(rs.getString(12));
		bk.setKz(rs.getString(13));
		bk.setBezeichnung(rs.getString(14));
		
		return bk;
	}

	/**
	 * Runs one two-column query with mandant, betrieb and year as parameters. Each non-blank
	 * account is stored under "konsJahr|konto" with its trimmed description, and a non-null
	 * description already present is not replaced.
	 */
	private static void readMeldeboegen(AbstractSql sql, String sqlStatement, 
			String mandant, String betrieb, String konsJahr, Map<String, String> kontoBezMap) 
					throws SQLException, ParseException {
		ResultSet rs = sql.executeQuery(sqlStatement, new Object[] {mandant, betrieb, konsJahr});
		try {
			while (rs.next()) {
				String konto = rs.getString(1);
				
				if (konto != null && !konto.trim().isEmpty()) {
					String bezKey = konsJahr + "|" + konto;
					
					String newBez = rs.getString(2);
					if (newBez != null) {
						newBez = newBez.trim();
					}
					
					kontoBezMap.putIfAbsent(bezKey, newBez);
				}
			}			
		} finally {
			sql.close(rs);
		}		
	}
	
	/**
	 * In-memory copy of a betriebskonto row; lfdNr and konsolidierungsJahr are reassigned before
	 * the insert.
	 */
	private static class BetriebsKonto {
		private String mandant;
		private String betrieb;
		private String konsolidierungsJahr;
		private KontenArt kontenArt;
		private Integer lfdNr;
		private String ausweis;
		private String summein;
		private String konto;
		private String kontoBis;
		private String operator;
		private String poskonto;
		private String kontenunterart;
		private String kz;
		private String bezeichnung;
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
		public String getSummein() {
			return summein;
		}
		public void setSummein(String summein) {
			this.summein = summein;
		}
		public String getKonto() {
			return konto;
		}
		public void setKonto(String konto) {
			this.konto = konto;
		}
		public String getKontoBis() {
			return kontoBis;
		}
		public void setKontoBis(String kontoBis) {
			this.kontoBis = kontoBis;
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
		public String getKontenunterart() {
			return kontenunterart;
		}
		public void setKontenunterart(String kontenunterart) {
			this.kontenunterart = kontenunterart;
		}
		public String getKz() {
			return kz;
		}
		public void setKz(String kz) {
			this.kz = kz;
		}
		public String getBezeichnung() {
			return bezeichnung;
		}
		public void setBezeichnung(String bezeichnung) {
			this.bezeichnung = bezeichnung;
		}
		/**
		 * Identity covers only mandant, betrieb, konsolidierungsJahr, konto and ausweis, so rows
		 * that differ only in kontenart, lfdNr or other fields count as equal; indexOf in execute
		 * depends on this.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((ausweis == null) ? 0 : ausweis.hashCode());
			result = prime * result + ((betrieb == null) ? 0 : betrieb.hashCode());
			result = prime * result + ((konsolidierungsJahr == null) ? 0 : konsolidierungsJahr.hashCode());
			result = prime * result + ((konto == null) ? 0 : konto.hashCode());
			result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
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
			if (konto == null) {
				if (other.konto != null)
					return false;
			} else if (!konto.equals(other.konto))
				return false;
			if (mandant == null) {
				if (other.mandant != null)
					return false;
			} else if (!mandant.equals(other.mandant))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return mandant + "-" + betrieb + "-" + konsolidierungsJahr + "-" + 
					kontenArt.name() + "-" + Const.DF_00000.format(lfdNr) + "-" + konto;
		}


	}
	
	/**
	 * The declaration order AKTIVA, PASSIVA, GUV is the order used by the TreeSet and TreeMap
	 * keyed by KontenArt. The names must match the kontenart column values for valueOf.
	 */
	private enum KontenArt  {
		AKTIVA, // A*
		PASSIVA, // P*
		GUV; // G*
		
		/**
		 * Supplies the first character of the Sammelkonto number built in execute.
		 */
		public String getPrefix() {
			switch (this) {
				case AKTIVA:
					return "A";
				case PASSIVA:
					return "P";
				case GUV:
					return "G";	
				default:
					return "?";
			}
		}
	}
	
	/**
	 * Fills the missing half of konto/poskonto pairs in meldeboegenk1kor from the converted
	 * accounts. Both lookup maps are built only from rows with both values set; when several rows
	 * share a key, the later one wins.
	 */
	private static void updateMeldeboegenK1KOR(AbstractSql sql, String mandant, String betrieb, 
			String konsJahr, List<BetriebsKonto> bkList) throws SQLException, ParseException {
		Map<String, String> kontoByPosKonto = bkList.stream().filter(bk -> bk.getKonto() != null 
				&& !bk.getKonto().isEmpty() && bk.getPoskonto() != null 
				&& !bk.getPoskonto().trim().isEmpty()).collect(Collectors.toMap(BetriebsKonto::getPoskonto, 
				BetriebsKonto::getKonto, 
				(bk1, bk2) -> bk2, TreeMap::new));
		
		Map<String, String> posKontoByKonto = bkList.stream().filter(bk -> bk.getKonto() != null 
				&& !bk.getKonto().isEmpty() && bk.getPoskonto() != null 
				&& !bk.getPoskonto().trim().isEmpty()).collect(Collectors.toMap(BetriebsKonto::getKonto, 
				BetriebsKonto::getPoskonto, 
				(bk1, bk2) -> bk2, TreeMap::new));
				
		sql.beginTransaction();
		Connection con = sql.getConnection();
		PreparedStatement statement = con.prepareStatement(
				"update meldeboegenk1kor set konto=?, poskonto=? where " +
				"mandant=? and belegkey=? and teilbeleg=? and konsolidierungsjahr=? and " +
				"periode=? and lfdnr=?", PreparedStatement.RETURN_GENERATED_KEYS);
		
		// Selects only rows of this betrieb and year in which exactly one of konto and poskonto is
		// blank, meaning null, '' or ' '.
		ResultSet rs = sql.executeQuery("select " +
				"m.belegkey, m.teilbeleg, m.periode, m.lfdnr, m.konto, m.poskonto " +
				"from singulaerebelege sb left join meldeboegenk1kor m on sb.mandant=m.mandant " +
				"and sb.belegkey=m.belegkey " +
				"where sb.mandant=? and sb.betrieb=? and m.konsolidierungsjahr=? and " +
				"((m.konto is null or m.konto='' or m.konto=' ') and not (m.poskonto is null or m.poskonto = '' or m.poskonto = ' ') or " +
				"not (m.konto is null or m.konto='' or m.konto=' ') and (m.poskonto is null or m.poskonto = '' or m.poskonto = ' '))",
				new Object[] {mandant, betrieb, konsJahr});
		try {
			while (rs.next()) {
				Long belegKey = rs.getLong(1);
				String teilbeleg = rs.getString(2);
				String periode = rs.getString(3);
				Long lfdNr = rs.getLong(4);
				String konto = rs.getString(5);
				String poskonto = rs.getString(6);
				
				// Blank values are treated as missing, so a konto of " " is replaced if a mapping
				// exists.
				if (konto != null && konto.trim().isEmpty()) {
					konto = null;
				}
				
				if (poskonto != null && poskonto.trim().isEmpty()) {
					poskonto = null;
				}
				
				// Only the missing side is looked up. For example, a blank konto with poskonto "X"
				// takes the konto of the account whose poskonto is "X".
				String newKonto = konto == null ? kontoByPosKonto.get(poskonto) : konto;
				String newPoskonto = poskonto == null ? posKontoByKonto.get(konto) : poskonto;
				
				// Rows for which the lookup found nothing keep both values unchanged and are not
				// updated.
				if (kontenEquals(konto, newKonto) && kontenEquals(poskonto, newPoskonto)) {
					continue;
				}
								
				// The row is identified by mandant, belegkey, teilbeleg, year, periode and lfdnr.
				sql.setInParm(statement, new Object[] {
						newKonto, newPoskonto, 
						mandant, belegKey, teilbeleg, konsJahr,
						periode, lfdNr});
				
				statement.addBatch();
			}
		} finally {
			sql.close(rs);
		}
		
		// All updates of one combination are committed together; on failure they are rolled back
		// and the exception is rethrown.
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
	 * Null-safe string equality in which two nulls count as equal.
	 */
	private static boolean kontenEquals(String s1, String s2) {
		if (s1 == s2) {
			return true;
		}
		
		if (s1 == null && s2 != null) {
			return false;
		}
		
		if (s1 != null && s2 == null) {
			return false;
		}
		
		return s1.equals(s2);
	}

	/**
	 * Sorts each run of consecutive rows without an ausweis by the comparator and keeps every row
	 * that has an ausweis in place as a separator. For example, header, A*, 1200, 1100, next
	 * header becomes header, A*, 1100, 1200, next header. Because a run is collected in a TreeSet,
	 * a second row with the same konto in one run is dropped.
	 */
	private static List<BetriebsKonto> sortBkList(List<BetriebsKonto> bkList) {
		List<BetriebsKonto> result = new ArrayList<BetriebsKonto>();
		
		BetriebsKontoComparator bkc = new BetriebsKontoComparator();
		for (int i=0;i<bkList.size();i++) {
			BetriebsKonto bk = bkList.get(i);
			
			if (bk.getKonto() != null) {
				TreeSet<BetriebsKonto> bkSet = new TreeSet<ConvertBetriebskonten2.BetriebsKonto>(bkc); 

				// Collects rows until the next row with an ausweis. That row leaves the loop as bk
				// and is added after the sorted run by the check below.
				while (bk.getAusweis() == null) {
					bkSet.add(bk);
					if (i >= bkList.size()-1) {
						// Ende der Liste erreicht
						break;
					}
					i++;
					bk = bkList.get(i);
				}
				result.addAll(bkSet);
			}
			
			if (bk.getAusweis() != null) {
				result.add(bk);
			}
		}
		
		return result;
	}
	
	/**
	 * Puts accounts ending in "*" first, then orders by konto as a plain string comparison, so
	 * "1000" sorts before "999".
	 */
	private static class BetriebsKontoComparator implements Comparator<BetriebsKonto> {
		@Override
		public int compare(BetriebsKonto o1, BetriebsKonto o2) {
			if (o1 == o2) {
				return 0;
			}
			
			if (o1 == null) {
				return -1;
			}
			
			if (o2 == null) {
				return 1;
			}
			
			if (o1.getKonto().endsWith("*") && !o2.getKonto().endsWith("*")) {
				return -1;
			} else if (!o1.getKonto().endsWith("*") && o2.getKonto().endsWith("*")) {
				return 1;
			}
			
			return o1.getKonto().compareTo(o2.getKonto());
		}
		
	}
}
