/*
 * Reads and updates the BetriebJahre of a client and their Betriebskontenplan through SQLHelper,
 * and counts finished Belege per BetriebJahr. updateBetriebsKontenTree replaces the plan as a
 * whole: it validates the tree, deletes the stored Konten of the BetriebJahr, inserts all tree
 * nodes and reloads through getBetriebsKontenTree. The three count methods differ only in the
 * Beleg table they hand to countFertigeBelege, which joins it with belegperioden.
 */
package de.ixnovo.kondad2.server.services.betriebService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Implementation des BetriebService: BetriebJahre aus betriebjahr, der Betriebskontenplan aus
 * betriebskonto und die fertigen Belege (Status "L" oder "F" in belegperioden) je BetriebJahr.
 */
public class BetriebServiceImpl extends AbstractKondadServiceImpl implements BetriebService {

	@Override
	public List<BetriebJahr> getAllBetriebJahre(Mandant mandant) throws DatabaseException {
		BetriebJahr search = new BetriebJahr();
		search.setMandant(mandant.getMandant());
		// Selects by the mandant search key only; the other fields of the search object stay
		// unset.
		return SQLHelper.selectAllSearchKey(getSql(), search, BetriebJahr.SKEY_MANDANT);
	}

	@Override
	@Transactional
	public void updateBetriebJahr(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		// updatePrimaryKey returns the number of changed rows. Zero means no row has this key, and
		// that is reported as a validation error instead of passing silently.
		int i = SQLHelper.updatePrimaryKey(getSql(), betriebJahr);
		if (i == 0)
			throw new ServiceValidationException("Betrieb \"" + betriebJahr.getBetrieb() + "\" im Jahr " + betriebJahr.getKonsolidierungsjahr() + " nicht gefunden.");
	}

	@Override
	public TreeSet<String> getBetriebJahreMitKonten(Mandant mandant) throws DatabaseException, ServiceValidationException {
		TreeSet<String> result = new TreeSet<>();
		try {
			// distinct gives one entry per BetriebJahr however many Konten it has. The TreeSet
			// sorts the keys as text, so "B1|2023" comes before "B2|2022".
			ResultSet rs = SQLHelper.selectAll(getSql(), "select distinct betrieb, konsolidierungsjahr from betriebskonto where mandant=?", Arrays.asList(mandant.getMandant()));
			try {
				while (rs.next())
					result.add(rs.getString(1) + "|" + rs.getString(2));
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Ein singulärer Beleg (K1, L1, C1, ...) wird je Betrieb einmal angelegt: die BetriebJahre der
	 * Betriebe, die schon einen Beleg der BelegArt in singulaerebelege haben, entfallen.
	 */
	@Override
	public List<BetriebJahr> getAllRemainingBetriebJahreForBelegArt(User user, Mandant mandant, BelegArt belegArt) throws DatabaseException, ServiceValidationException, LizenzException {
		// The year is not part of the subquery, so once a Betrieb has a Beleg of this BelegArt,
		// all its years drop out. The client key is bound twice, once per placeholder.
		return SQLHelper.selectAll(getSql(),
				"select " + SQLHelper.createSelectString(BetriebJahr.class) + " from betriebjahr where mandant=?"
						+ " and betrieb not in (select betrieb from singulaerebelege where mandant=? and belegart=?)"
						+ " order by betrieb, konsolidierungsjahr",
				Arrays.asList(mandant.getMandant(), mandant.getMandant(), belegArt.getKey()), BetriebJahr.class);
	}

	@Override
	public BetriebsKontenTree getBetriebsKontenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		PositionenplanKonto pkSearch = new PositionenplanKonto();
		pkSearch.setMandant(betriebJahr.getMandant());
		// The tree is built on the client's whole Positionenplan before the Betrieb's Konten are
		// loaded into it.
		BetriebsKontenTree result = new BetriebsKontenTree(betriebJahr, SQLHelper.selectAllSearchKey(getSql(), pkSearch, PositionenplanKonto.SKEY_MANDANT));

		BetriebsKonto search = new BetriebsKonto();
		search.setMandant(betriebJahr.getMandant());
		search.setBetrieb(betriebJahr.getBetrieb());
		search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
		// Der gespeicherte Plan wurde beim Speichern geprüft; Meldungen beim Laden bleiben unbeachtet.
		result.loadBetriebsKonten(SQLHelper.selectAllSearchKey(getSql(), search, BetriebsKonto.SKEY_MANDANT_BETRIEB_KONSJAHR));
		return result;
	}

	@Override
	@Transactional
	public BetriebsKontenTree updateBetriebsKontenTree(User user, BetriebsKontenTree betriebsKontenTree) throws DatabaseException, ServiceValidationException {
		// Structural errors stop the save before anything is deleted; all messages are joined one
		// per line into one exception.
		List<String> messages = betriebsKontenTree.checkTreeStructure();
		if (!messages.isEmpty())
			throw new ServiceValidationException(String.join("\n", messages));

		BetriebsKonto root = betriebsKontenTree.getRoot();
		// Deletes every stored Konto of the BetriebJahr named by the root's keys, so Konten
		// missing from the new tree are gone afterwards.
		SQLHelper.deleteSearchKey(getSql(), root, BetriebsKonto.SKEY_MANDANT_BETRIEB_KONSJAHR);

		// Die Konten tragen den Schlüssel des BetriebJahres, den addChild von der Wurzel übernimmt.
		List<BetriebsKonto> errorList = SQLHelper.batchInsert(getSql(), betriebsKontenTree.getAllChildren());
		// A non-empty error list from the batch insert fails the save; a null list counts as
		// success.
		if (errorList != null && !errorList.isEmpty())
			throw new DatabaseException("Fehler beim Abspeichern des Betriebskontenplans.");

		BetriebJahr betriebJahr = new BetriebJahr();
		betriebJahr.setMandant(root.getMandant());
		betriebJahr.setBetrieb(root.getBetrieb());
		betriebJahr.setKonsolidierungsjahr(root.getKonsolidierungsJahr());
		// Builds a key-only BetriebJahr from the root and reloads it, so the returned tree shows
		// what the database holds, not the caller's object.
		return getBetriebsKontenTree(betriebJahr);
	}

	@Override
	public int countBetriebJahrFertigeKVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		return countFertigeBelege("konzerninterneverrechnungen", betriebJahr, belegArt);
	}

	@Override
	public int countBetriebJahrFertigeSIBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		return countFertigeBelege("singulaerebelege", betriebJahr, belegArt);
	}

	@Override
	public int countBetriebJahrFertigeSVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		return countFertigeBelege("sachverhaltbelege", betriebJahr, belegArt);
	}

	/**
	 * Zählt die Belege der Tabelle des Betriebs, die im Konsolidierungsjahr eine fertige Periode
	 * (Status "L" oder "F") haben, nur die der BelegArt, wenn eine angegeben ist.
	 */
	private int countFertigeBelege(String belegTabelle, BetriebJahr betriebJahr, String belegArt) throws DatabaseException {
		// The parameter order must match the placeholders: client, Betrieb, year, then both
		// finished states. The optional BelegArt comes last because its condition is appended
		// last.
		List<Object> parms = new ArrayList<>(Arrays.asList(betriebJahr.getMandant(), betriebJahr.getBetrieb(), betriebJahr.getKonsolidierungsjahr(), "L", "F"));
		StringBuilder sql = new StringBuilder();
		// Counting distinct belegkey counts a Beleg once even when several of its periods in the
		// year are finished: one period "L" and one "F" give 1.
		sql.append("select count(distinct b.belegkey) from ").append(belegTabelle).append(" b");
		sql.append(" join belegperioden bp on bp.mandant=b.mandant and bp.belegkey=b.belegkey");
		sql.append(" where b.mandant=? and b.betrieb=? and bp.konsolidierungsjahr=? and bp.status in (?,?)");
		if (belegArt != null) {
			sql.append(" and b.belegart=?");
			parms.add(belegArt);
		}
		try {
			ResultSet rs = SQLHelper.selectAll(getSql(), sql.toString(), parms);
			try {
				rs.next();
				return rs.getInt(1);
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
}
