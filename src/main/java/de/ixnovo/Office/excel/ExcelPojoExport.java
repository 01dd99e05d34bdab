package de.ixnovo.Office.excel;

import de.ixnovo.Office.excel.ExcelUtils.Column;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Schreibt Pojos in eine Excel-Datei: je Blatt eine Kopfzeile mit den @Excel-Captions in sort-Reihenfolge,
 * darunter eine Zeile je Pojo. Die Werte gehen durch den Konverter des Feldes und werden mit
 * outputFormatString formatiert; Felder mit mapClass zeigen den Wert mapValueField des Eintrags aus den
 * Maps von {@link #setMaps}. Eine leere Liste ergibt kein Blatt, da ihre Klasse unbekannt ist.
 */
public class ExcelPojoExport<T> {

    private final OutputStream os;
    private final ExcelFormat format;
    private final Set<String> suppressedColumns = new HashSet<>();
    /**
     * Must not be null, because writeCell looks up every column's mapClass here.
     */
    private Map<Class<?>, Map<?, ?>> maps = new HashMap<>();

    public ExcelPojoExport(OutputStream os, ExcelFormat format) {
        this.os = os;
        this.format = format;
    }

    /**
     * Die Spalten mit diesen Captions werden nicht geschrieben.
     */
    public void addSuppressedColumns(String... captions) {
        suppressedColumns.addAll(List.of(captions));
    }

    /**
     * Maps je mapClass: Feldwert -> Pojo der mapClass, dessen mapValueField statt des Feldwerts geschrieben wird.
     */
    public void setMaps(Map<Class<?>, Map<?, ?>> maps) {
        this.maps = maps;
    }

    /**
     * Schreibt ein Blatt und die Datei.
     */
    public void run(String sheetName, List<T> rows) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        run(new ExcelPojoSheet(sheetName, rows));
    }

    /**
     * Schreibt die Blätter und die Datei.
     */
    public void run(ExcelPojoSheet... sheets) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        write(format == ExcelFormat.XLS ? new HSSFWorkbook() : new XSSFWorkbook(), sheets);
    }

    /**
     * Schreibt ein Blatt in eine neue Datei oder, wenn template nicht null ist, als weiteres Blatt in eine
     * Kopie der Vorlage; das Format gilt nur für eine neue Datei.
     */
    public static <X> void exportStream(String sheetName, List<X> rows, InputStream template, OutputStream os, ExcelFormat format) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ExcelPojoExport<X> epe = new ExcelPojoExport<>(os, format);
        if (template == null)
            epe.run(sheetName, rows);
        else
            epe.write(WorkbookFactory.create(template), new ExcelPojoSheet(sheetName, rows));
    }

    private void write(Workbook workbook, ExcelPojoSheet... sheets) throws IOException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The workbook is closed after writing, also on failure; os stays open for the caller.
        try (workbook) {
            // Shared by all sheets so each format string creates only one cell style per workbook.
            Map<String, CellStyle> styles = new HashMap<>();
            for (ExcelPojoSheet pojoSheet : sheets) {
                if (pojoSheet.getRows().isEmpty())
                    continue;
                // Columns come from the first row's class; all rows must be of that class or
                // field.get fails.
                List<Column> columns = ExcelUtils.getColumns(pojoSheet.getRows().get(0).getClass());
                columns.removeIf(column -> suppressedColumns.contains(column.excel.caption()));

                // createSafeSheetName replaces characters Excel forbids in sheet names and
                // shortens the name to 31 characters.
                Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(pojoSheet.getName()));
                Row row = sheet.createRow(0);
                for (int c = 0; c < columns.size(); c++)
                    row.createCell(c).setCellValue(columns.get(c).excel.caption());
                for (Object pojo : pojoSheet.getRows()) {
                    // Data rows follow the header row 0 without gaps.
                    row = sheet.createRow(row.getRowNum() + 1);
                    for (int c = 0; c < columns.size(); c++)
                        writeCell(workbook, styles, row, c, columns.get(c), columns.get(c).field.get(pojo));
                }
            }
            workbook.write(os);
        }
    }

    private void writeCell(Workbook workbook, Map<String, CellStyle> styles, Row row, int c, Column column, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Map<?, ?> map = maps.get(column.excel.mapClass());
        // A value found in the map is shown as the entry's mapValueField and skips the converter.
        if (value != null && map != null && map.get(value) != null)
            value = ExcelUtils.getMapValue(map.get(value), column.excel.mapValueField());
        else
            value = column.converter.convert2Excel(value);
        // No cell is created for null, so an empty value leaves the cell absent.
        if (value == null)
            return;

        Cell cell = row.createCell(c);
        String formatString = column.excel.outputFormatString();
        if (value instanceof Number) {
            // Numbers are stored as double; a BigDecimal with more digits is rounded.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            if (formatString.isEmpty())
                formatString = ExcelUtils.DATUMSFORMAT;
        } else {
            if (value instanceof Boolean)
                cell.setCellValue((Boolean) value);
            else
                cell.setCellValue(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
            // Text and booleans get no cell style, so outputFormatString is ignored for them.
            return;
        }
        if (!formatString.isEmpty())
            cell.setCellStyle(styles.computeIfAbsent(formatString, f -> {
                CellStyle style = workbook.createCellStyle();
                style.setDataFormat(workbook.createDataFormat().getFormat(f));
                return style;
            }));
    }
}
