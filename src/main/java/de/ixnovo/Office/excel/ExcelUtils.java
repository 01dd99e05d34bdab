package de.ixnovo.Office.excel;

import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.ExcelDataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Hilfen zu Excel-Dateien; dazu die Spalten eines Pojos aus seinen @Excel-Feldern für Export und Import.
 */
public class ExcelUtils {

    /** Datumsformat, wenn das Feld kein outputFormatString hat. */
    static final String DATUMSFORMAT = "dd.MM.yyyy";

    /**
     * Liefert die Namen der Tabellenblätter einer XLS- oder XLSX-Datei in ihrer Reihenfolge.
     */
    public static List<String> getSheetNameList(InputStream is) throws IOException {
        List<String> result = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(is)) {
            for (Sheet sheet : workbook)
                result.add(sheet.getSheetName());
        }
        return result;
    }

    /** Eine Spalte: Feld mit @Excel und eine Instanz seines Konverters. */
    static class Column {
        final Field field;
        final Excel excel;
        final ExcelDataConverter converter;

        Column(Field field) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
            this.field = field;
            this.excel = field.getAnnotation(Excel.class);
            this.converter = excel.converter().getDeclaredConstructor().newInstance();
            field.setAccessible(true);
        }

        /** true, wenn das Feld einen eigenen Konverter hat (nicht die Basisklasse). */
        boolean hasConverter() {
            return converter.getClass() != ExcelDataConverter.class;
        }
    }

    /**
     * Die @Excel-Felder der Klasse und ihrer Oberklassen, nach sort geordnet.
     */
    static List<Column> getColumns(Class<?> clazz) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        List<Column> columns = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.isAnnotationPresent(Excel.class))
                    columns.add(new Column(field));
        columns.sort(Comparator.comparing(column -> column.excel.sort()));
        return columns;
    }

    /**
     * Liest das Feld mapValueField eines Map-Werts über seinen Getter (z.B. "name" einer PersonRecord).
     */
    static Object getMapValue(Object o, String mapValueField) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String getter = "get" + Character.toUpperCase(mapValueField.charAt(0)) + mapValueField.substring(1);
        return o.getClass().getMethod(getter).invoke(o);
    }
}
