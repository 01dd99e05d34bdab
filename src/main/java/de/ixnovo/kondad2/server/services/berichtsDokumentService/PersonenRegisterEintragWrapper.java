/*
 * Wraps one person register entry for report output, together with the given BetriebJahr, Gremium
 * and GremienFunktion, and exposes it through getters that turn missing values into empty strings
 * or null. The constructor takes the person's records from the shared id-to-records map and keeps
 * only those that start before the end of the consolidation year. It then derives the history
 * fields from that list, so the list must exist before initHistorie runs. Index 0 of the list
 * counts as the current record, and each older-value getter reports the first later record that
 * differs from it.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PersonenRegisterEintragWrapper {

	private final PersonenRegisterEintrag pre;
	private final BetriebJahr betriebJahr;
	private final Gremium gremium;
	private final GremienFunktion funktion;
	private final Map<Long, Set<PersonRecord>> personRecordMap;
	private final List<PersonRecord> personRecordList;
	/**
	 * December 31 of the consolidation year; a record is kept only if its von lies strictly before
	 * this, so one starting exactly on it is dropped.
	 */
	private final Date cmpDate;

	// Historische Daten
	private String hName;
	private Date hNameBis;
	private Geschlecht hGeschlecht;
	private Date hGeschlechtBis;
	private String hBeruf;
	private Date hBerufBis;
	private String hArbeitgeber;
	private Date hArbeitgeberBis;
	private String hSonstiges;
	private Date hSonstigesBis;

	public PersonenRegisterEintragWrapper(PersonenRegisterEintrag pre, BetriebJahr betriebJahr, Gremium gremium, GremienFunktion funktion,
			Map<Long, Set<PersonRecord>> personRecordMap) throws ParseException {
		this.pre = pre;
		this.betriebJahr = betriebJahr;
		this.gremium = gremium;
		this.funktion = funktion;

		// Appending "1231" to the year Y gives Y1231, the year's last day; a year the formatter
		// cannot parse makes the constructor throw ParseException.
		cmpDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr() + "1231");

		this.personRecordMap = personRecordMap;
		// The map must hold an entry for the person id, because get's result is streamed directly.
		// Records without von are always kept. The list follows the stored Set's iteration order,
		// and every method below treats index 0 as the current record.
		personRecordList = personRecordMap.get(pre.getPersonid()).stream().filter(pr -> pr.getVon() == null || cmpDate.compareTo(pr.getVon()) > 0)
				.collect(Collectors.toList());

		// Must come after personRecordList is assigned, since the history is read from it.
		initHistorie();
	}

	public BetriebJahr getBetrieb() {
		return betriebJahr;
	}

	public Gremium getGremium() {
		return gremium;
	}

	public GremienFunktion getFunktion() {
		return funktion;
	}

	/**
	 * Current record, or null when no record passes the date filter.
	 */
	public PersonRecord getPerson() {
		if (!personRecordList.isEmpty()) {
			return personRecordList.get(0);
		}
		return null;
	}

	/**
	 * Tail of the filtered list from index von onward: with three records and von 1 it returns
	 * records 1 and 2. It returns null when von is at or past the end, and the result is a subList
	 * view backed by personRecordList.
	 */
	public List<PersonRecord> getPerson(BigDecimal von) {
		if (von.intValue() < personRecordList.size()) {
			return personRecordList.subList(von.intValue(), personRecordList.size());
		}
		return null;
	}

	/**
	 * Inclusive range, hence the end index bis + 1: with three records, von 0 and bis 1 yield
	 * records 0 and 1. It returns null when von exceeds bis or bis is past the last index.
	 */
	public List<PersonRecord> getPerson(BigDecimal von, BigDecimal bis) {
		if (von.intValue() <= bis.intValue() && bis.intValue() < personRecordList.size()) {
			return personRecordList.subList(von.intValue(), bis.intValue() + 1);
		}
		return null;
	}

	public String getVon() {
		return getVon("dd.MM.yyyy");
	}

	/**
	 * A fresh SimpleDateFormat is built per call, so no formatter state is shared between calls; a
	 * missing date yields an empty string.
	 */
	public String getVon(String format) {
		return pre.getVon() == null ? "" : new SimpleDateFormat(format).format(pre.getVon());
	}

	public String getBis() {
		return getBis("dd.MM.yyyy");
	}

	public String getBis(String format) {
		return pre.getBis() == null ? "" : new SimpleDateFormat(format).format(pre.getBis());
	}

	public BigDecimal getBezuege() {
		return pre.getBezuege();
	}

	public BigDecimal getVertreterid() {
		// Wraps the id's long value in a new BigDecimal.
		return new BigDecimal(pre.getVertreterid().longValue());
	}

	/**
	 * Applies the same date filter as the constructor to the representative's records and returns
	 * the first one left. It returns null when there is no representative id, no map entry or no
	 * qualifying record.
	 */
	public PersonRecord getVertreter() {
		if (pre.getVertreterid() != null) {
			Set<PersonRecord> personRecordSet = personRecordMap.get(pre.getVertreterid());
			if (personRecordSet != null) {
				// This local list shadows the field and is discarded after the lookup.
				List<PersonRecord> personRecordList = personRecordSet.stream().filter(pr -> pr.getVon() == null || cmpDate.compareTo(pr.getVon()) > 0)
						.collect(Collectors.toList());
				if (!personRecordList.isEmpty()) {
					return personRecordList.get(0);
				}
			}
		}
		return null;
	}

	public String getBemerkung() {
		return pre.getBemerkung();
	}

	/**
	 * For each tracked field, records the first older record (index 1 onward) whose value differs
	 * from the current record's, along with that older record's bis. Both values must be non-null
	 * to count, and a field once set is never overwritten, so names A, A, B, C keep only B. With
	 * zero or one record nothing is set, and the getters return empty strings.
	 */
	private void initHistorie() {
		if (personRecordList.size() > 1) {
			PersonRecord pr = personRecordList.get(0);
			for (PersonRecord hpr : personRecordList.subList(1, personRecordList.size())) {
				if (hName == null && pr.getName() != null && hpr.getName() != null && !pr.getName().equals(hpr.getName())) {
					hName = hpr.getName();
					hNameBis = hpr.getBis();
				}
				if (hGeschlecht == null && pr.getGeschlecht() != null && hpr.getGeschlecht() != null
						&& !pr.getGeschlecht().equals(hpr.getGeschlecht())) {
					hGeschlecht = hpr.getGeschlecht();
					hGeschlechtBis = hpr.getBis();
				}
				if (hBeruf == null && pr.getBeruf() != null && hpr.getBeruf() != null && !pr.getBeruf().equals(hpr.getBeruf())) {
					hBeruf = hpr.getBeruf();
					hBerufBis = hpr.getBis();
				}
				if (hArbeitgeber == null && pr.getArbeitgeber() != null && hpr.getArbeitgeber() != null && !pr.getArbeitgeber().equals(hpr.getArbeitgeber())) {
					hArbeitgeber = hpr.getArbeitgeber();
					hArbeitgeberBis = hpr.getBis();
				}
				if (hSonstiges == null && pr.getSonstiges() != null && hpr.getSonstiges() != null && !pr.getSonstiges().equals(hpr.getSonstiges())) {
					hSonstiges = hpr.getSonstiges();
					hSonstigesBis = hpr.getBis();
				}
			}
		}
	}

	public String getHname() {
		return hName == null ? "" : hName;
	}

	public String getHnamebis() {
		return getHnamebis("dd.MM.yyyy");
	}

	public String getHnamebis(String format) {
		return hNameBis == null ? "" : new SimpleDateFormat(format).format(hNameBis);
	}

	public String getHgeschlecht() {
		// The enum's toString supplies the text.
		return hGeschlecht == null ? "" : hGeschlecht.toString();
	}

	public String getHgeschlechtbis() {
		return getHgeschlechtbis("dd.MM.yyyy");
	}

	public String getHgeschlechtbis(String format) {
		return hGeschlechtBis == null ? "" : new SimpleDateFormat(format).format(hGeschlechtBis);
	}

	public String getHberuf() {
		return hBeruf == null ? "" : hBeruf;
	}

	public String getHberufbis() {
		return getHberufbis("dd.MM.yyyy");
	}

	public String getHberufbis(String format) {
		return hBerufBis == null ? "" : new SimpleDateFormat(format).format(hBerufBis);
	}

	public String getHarbeitgeber() {
		return hArbeitgeber == null ? "" : hArbeitgeber;
	}

	public String getHarbeitgeberbis() {
		return getHarbeitgeberbis("dd.MM.yyyy");
	}

	public String getHarbeitgeberbis(String format) {
		return hArbeitgeberBis == null ? "" : new SimpleDateFormat(format).format(hArbeitgeberBis);
	}

	public String getHsonstiges() {
		return hSonstiges == null ? "" : hSonstiges;
	}

	public String getHsonstigesbis() {
		return getHsonstigesbis("dd.MM.yyyy");
	}

	public String getHsonstigesbis(String format) {
		return hSonstigesBis == null ? "" : new SimpleDateFormat(format).format(hSonstigesBis);
	}

	@Override
	public String toString() {
		return "PersonenRegisterEintragWrapper [pre=" + pre + ", betriebJahr=" + betriebJahr + ", gremium=" + gremium + ", funktion=" + funktion
				+ ", personRecordList=" + personRecordList + "]";
	}

}
