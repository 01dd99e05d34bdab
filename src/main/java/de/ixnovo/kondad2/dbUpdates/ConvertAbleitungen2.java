/*
 * Copies the old labels from ableitungsbegriff into ableitung. It then creates one global
 * ableitung row per mandant, konsolidierungsjahr and name, stored under betrieb "-----". The first
 * pass must run first because the second reads the bezeichnung it writes. The second pass keys a
 * TreeMap by mandant, year and name, inserts the global row on the first sighting, and logs a
 * severe message when a later betrieb carries a different label.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Diese Klasse ermittelt die globalen Zuweisungen der Ableitung
 * zur Übersetzung Variable => Begriff. Es wird vorausgesetzt, das innerhalb
 * der betriebsspezifischen Ableitungstabelle eine Variable, z.B. PJ_KSTK, immer
 * mit demselben Begriff (der Bezeichnung der Ableitung) versehen ist.
 */
public class ConvertAbleitungen2 {

    public static void execute(AbstractSql sql) throws Exception {
        
        // erst mal die alten Bezeichnungen in die Ableitungen schreiben...
        ResultSet rs = sql.executeQuery("select mandant,name,bezeichnung from ableitungsbegriff order by mandant,name", null);
        try {
            while(rs.next()) {
                // The update has no betrieb or year condition, so a label from ableitungsbegriff
                // is written to every ableitung row with that mandant and name.
                sql.executeUpdate("update ableitung set bezeichnung=? where mandant=? and name=?", 
                        new Object[] {
                            rs.getString(3),
                            rs.getString(1),
                            rs.getString(2)
                        });
            }
        } finally {
            sql.close(rs);
        }
        
        // The key leaves out betrieb, so all betriebe of one mandant and year fold into one entry
        // per variable.
        Map<String, String> globaleBegriffeMap = new TreeMap<>(); // key mandant|konjahr|variable = value bezeichnung
        
        rs = sql.executeQuery("select mandant, betrieb, konsolidierungsjahr, name, bezeichnung from ableitung order by mandant, betrieb, konsolidierungsjahr", null);
        try {
            while(rs.next()) {
                String mandant = rs.getString(1);
                String betrieb = rs.getString(2);
                String konsolidierungsjahr = rs.getString(3);
                String name = rs.getString(4);
                String bez = rs.getString(5);
                
                // Rows (M,B1,J,PJ_KSTK,"Kosten") then (M,B2,J,PJ_KSTK,"Kost") give: first put
                // returns null, so a global row is inserted; second put returns "Kosten", which
                // differs, so it is logged and the map keeps "Kost".
                String oldValue = globaleBegriffeMap.put(mandant + "|" + konsolidierungsjahr + "|" + name, bez);
                if (oldValue!=null && !oldValue.equals(bez)) {
                    B2Protocol.getInstance().severe("Abweichende Bezeichnung für Ableitung: "
                            + mandant + "|" + betrieb + "|" + konsolidierungsjahr + "|" + name
                            + ": " + bez + " !=" + oldValue);
                }
                
                // Only the first sighting inserts, so the global row keeps the first label even
                // when later betriebe differ.
                if (oldValue==null) {
                    sql.executeUpdate("insert into ableitung (mandant,betrieb,konsolidierungsjahr,name,bezeichnung) values(?,?,?,?,?)", new Object[] {
                        mandant, "-----", konsolidierungsjahr, name, bez
                    });
                }
            }
        } finally {
            sql.close(rs);
        }
    }
}
