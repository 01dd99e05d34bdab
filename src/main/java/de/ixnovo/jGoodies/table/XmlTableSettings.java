package de.ixnovo.jGoodies.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Die Spaltenbreiten der Tabellen, je Tabellenname (id im Layout) für die Laufzeit des Programms
 * gemerkt, damit eine neu aufgebaute Tabelle sie behält.
 */
public class XmlTableSettings {

    /**
     * Static, so widths last for the program run and are keyed only by table name; tables with the
     * same name share them.
     */
    private static final Map<String, Map<Integer, Integer>> widths = new HashMap<>();

    /**
     * Vergisst die gemerkten Einstellungen der Tabelle.
     */
    public static void clear(String tableName) {
        widths.remove(tableName);
    }

    /**
     * Die gemerkte Breite der Spalte (Index im Modell) oder null.
     */
    public static Integer getWidth(String tableName, int column) {
        Map<Integer, Integer> map = widths.get(tableName);
        return map == null ? null : map.get(column);
    }

    public static void setWidth(String tableName, int column, int width) {
        // Creates the table's map on first use; a later width for the same column replaces the
        // earlier one.
        widths.computeIfAbsent(tableName, n -> new HashMap<>()).put(column, width);
    }
}
