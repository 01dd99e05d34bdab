/*
 * Reads one sheet of an Excel workbook into new instances of an annotated pojo class. The first
 * row present maps each trimmed caption to its column index. Every later row becomes a pojo: each
 * @Excel column is looked up by caption and its cell is formatted as displayed. The value is then
 * resolved through the maps, converted by field type in readValue, or filled from emptyValue when
 * the cell is empty. All public overloads delegate to the private importStream, supplying defaults
 * for sheet, trimming and maps.
 */
package de.ixnovo.Office.excel;

import de.ixnovo.Office.excel.ExcelUtils.Column;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * Liest ein Blatt einer Excel-Datei in Pojos: die erste Zeile enthält die @Excel-Captions, jede weitere
 * Zeile mit mindestens einem Wert ergibt ein Pojo. Die Werte gehen durch den Konverter des Feldes; für
 * Felder mit mapClass wird ein Text, der dem mapValueField eines Eintrags der Maps gleicht, zu dessen
 * Schlüssel. Eine leere Zelle ergibt null, bei nullIfEmpty=false den leeren Wert ("", 0, false).
 * Ein Wert, der sich nicht wandeln lässt, bricht mit einer ParseException ab, die Zeile und Spalte nennt.
 */
public class ExcelPojoImport {

    /**
     * Liest das erste Blatt.
     */
    public static <T> List<T> importStream(Class<T> clazz, InputStream is) throws IOException, ParseException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // A null sheet name selects the first sheet; trimming is off and no maps are used.
        return importStream(clazz, is, null, false, null);
    }

    /**
     * Liest das Blatt sheetName.
     */
    public static <T> List<T> importStream(Class<T> clazz, InputStream is, String sheetName) throws IOException, ParseException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return importStream(clazz, is, sheetName, false, null);
    }

    /**
     * Liest das Blatt sheetName; bei trim=true ohne Leerzeichen am Anfang und Ende der Texte.
     */
    public static <T> List<T> importStream(Class<T> clazz, InputStream is, String sheetName, boolean trim) throws IOException, ParseException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return importStream(clazz, is, sheetName, trim, null);
    }

    /**
     * Liest das Blatt sheetName mit den Maps je mapClass (Schlüssel -> Pojo der mapClass), wie beim Export.
     */
    public static <T> List<T> importStream(Class<T> clazz, InputStream is, String sheetName, Map<Class<?>, Map<?, ?>> maps) throws IOException, ParseException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return importStream(clazz, is, sheetName, false, maps);
    }

    private static <T> List<T> importStream(Class<T> clazz, InputStream is, String sheetName, boolean trim, Map<Class<?>, Map<?, ?>> maps) throws IOException, ParseException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        List<T> result = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(is)) {
            Sheet sheet = sheetName == null ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null)
                throw new IOException("Tabellenblatt \"" + sheetName + "\" nicht gefunden.");
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            List<Column> columns = ExcelUtils.getColumns(clazz);

            // Spalte der Datei je Caption, aus der ersten Zeile
            Map<String, Integer> header = new HashMap<>();
            Row headerRow = null;
            // The sheet iterator yields only rows that exist in the file, so the header is the
            // first stored row even if rows above it are absent.
            for (Row row : sheet) {
                if (headerRow == null) {
                    headerRow = row;
                    for (Cell cell : row)
                        header.put(formatter.formatCellValue(cell, evaluator).trim(), cell.getColumnIndex());
                    continue;
                }
                // Requires a no-argument constructor; a pojo is built for every data row and
                // dropped below if all its cells were empty.
                T pojo = clazz.getDeclaredConstructor().newInstance();
                boolean empty = true;
                for (Column column : columns) {
                    Integer c = header.get(column.excel.caption());
                    // Fields whose caption is missing from the header keep the value the
                    // constructor gave them.
                    if (c == null)
                        continue;
                    Cell cell = row.getCell(c);
                    String text = cell == null ? "" : formatter.formatCellValue(cell, evaluator);
                    if (trim)
                        text = text.trim();
                    try {
                        Object value;
                        if (text.isEmpty()) {
                            Class<?> type = column.hasConverter() ? column.converter.getExcelClass() : column.field.getType();
                            // A primitive field never receives null here, because Field.set would
                            // reject null for it; such fields get the converted emptyValue
                            // instead, e.g. 0 for an int.
                            value = column.excel.nullIfEmpty() && !column.field.getType().isPrimitive() ? null : column.converter.convert2Java(emptyValue(type));
                        } else {
                            empty = false;
                            // The map lookup comes first; the cell is read by type only when no
                            // entry matches.
                            value = mappedKey(maps, column, text);
                            if (value == null)
                                value = column.converter.convert2Java(readValue(cell, text, column));
                        }
                        column.field.set(pojo, value);
                    } catch (ParseException | RuntimeException e) {
                        // Any failure becomes a ParseException with a 1-based row and a column
                        // letter, so row index 4 and column 2 give Zeile 5, Spalte C; the row
                        // number is also the error offset.
                        throw new ParseException("Zeile " + (row.getRowNum() + 1) + ", Spalte " + CellReference.convertNumToColString(c)
                                + " (" + column.excel.caption() + "): Wert \"" + text + "\" ungültig. " + e.getMessage(), row.getRowNum() + 1);
                    }
                }
                // Rows whose looked-up cells were all empty are skipped.
                if (!empty)
                    result.add(pojo);
            }
        }
        return result;
    }

    /** Schlüssel des Map-Eintrags, dessen mapValueField dem Text gleicht, sonst null. */
    private static Object mappedKey(Map<Class<?>, Map<?, ?>> maps, Column column, String text) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Map<?, ?> map = maps == null ? null : maps.get(column.excel.mapClass());
        if (map != null)
            for (Map.Entry<?, ?> entry : map.entrySet())
                if (text.equals(String.valueOf(ExcelUtils.getMapValue(entry.getValue(), column.excel.mapValueField()))))
                    return entry.getKey();
        return null;
    }

    /** Wert einer nicht leeren Zelle als Typ des Feldes oder, bei einem Konverter, als dessen Excel-Klasse. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readValue(Cell cell, String text, Column column) throws ParseException {
        Class<?> type = column.hasConverter() ? column.converter.getExcelClass() : column.field.getType();
        // A formula cell is judged by the type of its cached result, so formulas that return
        // numbers are read numerically.
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        boolean numeric = cellType == CellType.NUMERIC;
        if (type == Long.class || type == long.class)
            return numeric ? BigDecimal.valueOf(cell.getNumericCellValue()).longValueExact() : Long.valueOf(text.trim());
        if (type == Integer.class || type == int.class)
            return numeric ? BigDecimal.valueOf(cell.getNumericCellValue()).intValueExact() : Integer.valueOf(text.trim());
        // BigDecimal.valueOf goes through Double.toString, so a cell holding 0.1 yields 0.1 rather
        // than the binary expansion of the double.
        if (type == BigDecimal.class)
            return numeric ? BigDecimal.valueOf(cell.getNumericCellValue()) : new BigDecimal(text.trim());
        if (type == Date.class) {
            if (numeric)
                return cell.getDateCellValue();
            String pattern = column.excel.outputFormatString().isEmpty() ? ExcelUtils.DATUMSFORMAT : column.excel.outputFormatString();
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            df.setLenient(false);
            // Non-lenient parsing rejects impossible dates; as with any DateFormat.parse, text
            // after a valid date is ignored.
            return df.parse(text.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            if (cellType == CellType.BOOLEAN)
                return cell.getBooleanCellValue();
            if (text.trim().equalsIgnoreCase("true") || text.trim().equalsIgnoreCase("false"))
                return Boolean.valueOf(text.trim());
            // Only a boolean cell or the text true or false, in any letter case, is accepted;
            // anything else fails.
            throw new ParseException("Kein Wahrheitswert.", 0);
        }
        // Enum constants must match the exact, case-sensitive name; an unknown name throws
        // IllegalArgumentException, which is reported as a ParseException.
        if (type.isEnum())
            return Enum.valueOf((Class) type, text.trim());
        // Any other type receives the displayed text, e.g. a numeric cell formatted as it appears
        // in Excel.
        return text;
    }

    /** Der Wert einer leeren Zelle bei nullIfEmpty=false. */
    private static Object emptyValue(Class<?> type) {
        if (type == Long.class || type == long.class)
            return 0L;
        if (type == Integer.class || type == int.class)
            return 0;
        if (type == BigDecimal.class)
            return BigDecimal.ZERO;
        if (type == Boolean.class || type == boolean.class)
            return false;
        if (type == String.class)
            return "";
        // Types not listed, such as Date or an enum, get null.
        return null;
    }
}
