/*
 * Stops a conversion when a mandant uses more than one variante. It first lists the mandants in
 * varianten that have more than one variante. For each of them it walks the fixed table list and,
 * depending on deleteVarianten, either deletes rows whose variante is not 'I' or collects
 * table/mandant pairs with several distinct varianten. Any collected pairs end the run with a
 * RuntimeException listing them, and result sets are closed in finally blocks even on failure.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

/**
 * prüft, ob pro Mandant nicht mehr als eine Variante vorhanden ist.
 * Über den Schalter "deleteVarianten" kann angegeben werden, ob statt
 * dessen die Datensätze mit Variante <> 'I' gelöscht werden sollen.
 */
public class CheckVariante {
    
    public static void execute(AbstractSql sql) throws Exception {
        // Only the text "true", in any letter case, enables deleting; a missing parameter falls
        // back to "false".
        boolean deleteVarianten = B2Parameter.getInstance().get("deleteVarianten", "false").equalsIgnoreCase("true");
        
        // Every table listed here needs mandant and variante columns, since both queries below use
        // them.
        String[] tableNames = {
            "varianten",
            "periodenstatus",
            "variantenjahr",
            "singulaerebelege",
            "sachverhaltbelege",
            "sachverhalte",
            "konzerninterneverrechnungen",
            "bezug",
            "bezugdokument",
            "kleindifferenzen",
            "tbz",
            "gaz",
        };
        
        ResultSet rsVariante = sql.executeQuery("select mandant from varianten group by mandant having count(variante)>1", null);
        try {
            StringBuilder sb = new StringBuilder();
            while (rsVariante.next()) {
                for(String tableName: tableNames) {
                    if(deleteVarianten) {
                        // The table name is concatenated into the SQL because it cannot be a bind
                        // parameter; it only ever comes from the fixed array above.
                        int count = sql.executeUpdate("delete from " + tableName + " where variante<>'I'", null);
                        B2Protocol.getInstance().severe("[" + CheckVariante.class.getSimpleName() + "]: Tabelle " + tableName + " => " + count + " Datensätze mit Variante <> 'I' gelöscht.");
                    } else {
                        ResultSet rsTable = sql.executeQuery("select mandant from " + tableName + " group by mandant having count(distinct variante)>1", null);
                        try {
                            while (rsTable.next()) {
                                // Each collected line reads "table mandant", for example "bezug
                                // 42", and ends up in the exception text.
                                sb.append(tableName).append(" ").append(rsTable.getString(1)).append("\n");
                            }
                        } finally {
                            sql.close(rsTable);
                        }
                    }
                }
            }
            // In delete mode nothing is ever appended, so sb stays empty and the method returns
            // normally.
            if (sb.length() > 0) {
                throw new RuntimeException("Konvertierung abgebrochen.\nIn folgenden Mandanten wird mehr als eine Variante verwendet:\n" + sb);
            }
        } finally {
            sql.close(rsVariante);
        }
    }
}
