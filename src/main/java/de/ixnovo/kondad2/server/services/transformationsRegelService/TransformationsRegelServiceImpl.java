/*
 * Lists the transformation rules of a client for one plan and reads the lines of a rule. Both
 * public getAll methods take the client from the tree's root and pass a fixed plan name to the
 * private getAll, which puts a rule with an empty name first. getAllZeilen reads a rule's lines by
 * client, plan and name.
 */
package de.ixnovo.kondad2.server.services.transformationsRegelService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Liest die Transformationsregeln eines Mandanten je Plan (Tabelle transformationsregel) und ihre
 * Zeilen (Tabelle transformationsregelzeile). Angewendet werden sie vom Transformator.
 */
public class TransformationsRegelServiceImpl extends AbstractKondadServiceImpl implements TransformationsRegelService {

	/**
	 * Plan names set on the search rule; they pick which stored rules getAll returns.
	 */
	public static final String PLAN_BETRIEBSKONTEN = "Betriebskontenplan";
	public static final String PLAN_LEISTUNGSZAHLEN = "Leistungszahlenplan";

	@Override
	public List<TransformationsRegel> getAll(User user, BetriebsKontenTree betriebsKontenTree) throws DatabaseException, ServiceValidationException {
		// The user argument is not used; only the client of the tree's root counts.
		return getAll(betriebsKontenTree.getRoot().getMandant(), PLAN_BETRIEBSKONTEN);
	}

	@Override
	public List<TransformationsRegel> getAll(User user, LeistungszahlenTree leistungszahlenTree) throws DatabaseException, ServiceValidationException {
		return getAll(leistungszahlenTree.getRoot().getMandant(), PLAN_LEISTUNGSZAHLEN);
	}

	/**
	 * Die Regeln des Mandanten für den Plan, nach Namen sortiert, vorweg die Regel mit leerem
	 * Namen für "ohne Umsetzung".
	 */
	private List<TransformationsRegel> getAll(String mandant, String plan) throws DatabaseException {
		// The same object is both the first list entry and the search template, so the key fields
		// set here decide which stored rules follow it.
		TransformationsRegel ohneUmsetzung = new TransformationsRegel();
		ohneUmsetzung.setMandant(mandant);
		ohneUmsetzung.setPlan(plan);
		ohneUmsetzung.setName("");
		List<TransformationsRegel> result = new ArrayList<>();
		result.add(ohneUmsetzung);
		result.addAll(SQLHelper.selectAllSearchKey(getSql(), ohneUmsetzung, TransformationsRegel.SKEY_MANDANT_PLAN));
		return result;
	}

	/**
	 * Die Zeilen der Regel als Text, in der Reihenfolge ihrer lfdnr.
	 */
	@Override
	public List<String> getAllZeilen(TransformationsRegel transformationsRegel) throws DatabaseException, ServiceValidationException {
		List<String> result = new ArrayList<>();
		try {
			// Lines come in lfdnr order, and a rule with no stored lines yields an empty list. The
			// result set is closed in finally.
			ResultSet rs = SQLHelper.selectAll(getSql(),
					"select zeile from transformationsregelzeile where mandant=? and plan=? and name=? order by lfdnr",
					Arrays.asList(transformationsRegel.getMandant(), transformationsRegel.getPlan(), transformationsRegel.getName()));
			try {
				while (rs.next())
					result.add(rs.getString(1));
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}
}
