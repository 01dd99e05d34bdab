/*
 * Reads every BelegArt with one query that SQLHelper builds from the class mapping.
 */
package de.ixnovo.kondad2.server.services.belegService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.spring.SQLHelper;

import java.util.List;

/**
 * Implementation des BelegService: liest die BelegArten aus belegarten.
 */
public class BelegServiceImpl extends AbstractKondadServiceImpl implements BelegService {
	@Override
	public List<BelegArt> getAllBelegArten() throws DatabaseException {
		// Column list and table name come from BelegArt's mapping through SQLHelper. Rows are
		// sorted by column belegart, and the query is passed null for its parameters.
		return SQLHelper.selectAll(getSql(),
				"select " + SQLHelper.createSelectString(BelegArt.class) + " from " + SQLHelper.getTableName(BelegArt.class) + " order by belegart",
				null, BelegArt.class);
	}
}
