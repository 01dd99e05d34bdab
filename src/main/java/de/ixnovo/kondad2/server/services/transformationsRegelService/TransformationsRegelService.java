/*
 * Declares lookups of transformation rules, where the type of tree passed picks the plan, and of a
 * rule's lines.
 */
package de.ixnovo.kondad2.server.services.transformationsRegelService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

/**
 * Reads the rules that turn an import workbook into the form of a plan.
 */
public interface TransformationsRegelService {
	/**
	 * Rules for the Betriebskontenplan of the tree's client.
	 */
	List<TransformationsRegel> getAll(User user, BetriebsKontenTree betriebsKontenTree) throws DatabaseException, ServiceValidationException;

	/**
	 * Rules for the Leistungszahlenplan of the tree's client.
	 */
	List<TransformationsRegel> getAll(User user, LeistungszahlenTree leistungszahlenTree) throws DatabaseException, ServiceValidationException;

	/**
	 * Returns the lines of the given rule.
	 */
	List<?> getAllZeilen(TransformationsRegel transformationsRegel) throws DatabaseException, ServiceValidationException;
}
