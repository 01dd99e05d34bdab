package de.ixnovo.Office.excel;

/**
 * Dateiformat einer Excel-Datei: XLS (Excel 97-2003) oder XLSX (Office Open XML).
 */
public enum ExcelFormat {
    /**
     * Export creates an HSSFWorkbook for XLS and an XSSFWorkbook otherwise.
     */
    XLS,
    XLSX
}
