/*
 * Creates a fixed list of composite indexes: one on betriebskonto over three columns, and one on
 * each of 25 meldeboegen tables over the same five columns. The statements run one after another
 * through the same AbstractSql. A failing statement is logged and skipped, so later indexes are
 * still attempted and the method returns normally.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class CreateMBIndex2
{
	/**
	 * The statements are sent in the array's order. Because each call is wrapped in its own try
	 * block, no exception from executeUpdate reaches the caller, even though the method declares
	 * throws Exception.
	 */
	public static void execute(AbstractSql sql) throws Exception
	{
		// Each entry is a complete statement with a unique index name. To add an index, append a
		// string here; no other change is needed.
		String[] sqlStatements =
			{"CREATE INDEX bk_idx on betriebskonto(mandant,betrieb,konsolidierungsjahr)"
			,"CREATE INDEX mbc21_idx on meldeboegenc21 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbc2k_idx on meldeboegenc2k (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbc2l_idx on meldeboegenc2l (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbc2x_idx on meldeboegenc2x (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbcfk_idx on meldeboegencfk (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbasp_idx on meldeboegenk1asp (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbasp1_idx on meldeboegenk1asp1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbasp2_idx on meldeboegenk1asp2 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbesp_idx on meldeboegenk1esp (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbesp1_idx on meldeboegenk1esp1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbesp2_idx on meldeboegenk1esp2 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbfvsp_idx on meldeboegenk1fvsp (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbfvsp1_idx on meldeboegenk1fvsp1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbfvsp2_idx on meldeboegenk1fvsp2 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1kor_idx on meldeboegenk1kor (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1pos1_idx on meldeboegenk1pos1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1pos2_idx on meldeboegenk1pos2 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1rsp_idx on meldeboegenk1rsp (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1rsp1_idx on meldeboegenk1rsp1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbk1rsp2_idx on meldeboegenk1rsp2 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbka_idx on meldeboegenka (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbku_idx on meldeboegenku (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbkurz_idx on meldeboegenkurz (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbkurzk_idx on meldeboegenkurzk (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			,"CREATE INDEX mbl1_idx on meldeboegenl1 (mandant, belegkey, teilbeleg, konsolidierungsjahr, periode)"
			};

		// The try sits inside the loop rather than around it, so a failure at entry 3 still lets
		// entries 4 through 26 run.
		for (String sqlStatement : sqlStatements)
		{
			try
			{
				// The second argument is null because none of these statements contains a
				// parameter placeholder.
				sql.executeUpdate(sqlStatement, null);
			}
			catch (Exception e)
			{
				// Only the exception message is logged, without the statement text; the loop then
				// moves on to the next statement.
				B2Protocol.getInstance().severe(e.getMessage());
			}
		}
		
	}
}
