package de.ixnovo.Office.excel;

import java.util.List;

/**
 * Ein Tabellenblatt für {@link ExcelPojoExport}: Name des Blatts und seine Zeilen (Pojos mit @Excel-Feldern).
 */
public class ExcelPojoSheet {

    private final String name;
    private final List<?> rows;

    public ExcelPojoSheet(String name, List<?> rows) {
        this.name = name;
        this.rows = rows;
    }

    String getName() {
        return name;
    }

    List<?> getRows() {
        return rows;
    }
}
