package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Diese Klasse überführt die Mandaten- und Betriebs-spezifischen
 * Ableitungen ins globale Datenmodell Mandant-Name.
 */
public class ConvertAbleitungen {
    
    /**
     * Copies every betriebswert row into ableitung, and its description once per mandant and name
     * into ableitungsbegriff.
     */
    public static void execute(AbstractSql sql) throws Exception {
        ResultSet rs = sql.executeQuery("select mandant,betrieb,konsolidierungsjahr,name,formel,beschreibung from betriebswert", null);
        try {
            while(rs.next()) {
                String mandant = rs.getString(1);
                String betrieb = rs.getString(2);
                String konsolidierungsjahr = rs.getString(3);
                String name = rs.getString(4);
                String formel = rs.getString(5);
                String beschreibung = rs.getString(6);
                sql.executeUpdate("insert into ableitung(mandant,betrieb,konsolidierungsjahr,name,formel) values(?,?,?,?,?)", 
                        new Object[] {
                            mandant, betrieb, konsolidierungsjahr, name, formel
                        });
                // Many betriebe share the same name within a mandant. Every insert after the first
                // for a mandant and name hits the key, and that SQLException is caught so the loop
                // goes on; any other error is rethrown.
                try {
                    sql.executeUpdate("insert into ableitungsbegriff(mandant,name,bezeichnung) values(?,?,?)", 
                            new Object[] {
                                mandant, name, beschreibung
                            });
                } catch (SQLException e) {
                    // kommt immer vor, da ja wahrscheinlich mehrere Betriebe dieselben Variablennamen verwenden
                    if (! sql.isDuplicateKey(e)) throw e;
                }
            }
        } finally {
            sql.close(rs);
        }
    }
}
