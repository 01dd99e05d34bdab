package de.ixnovo.Annotations;

/**
 * Wandelt den Wert eines Feldes für Excel und zurück; diese Klasse selbst gibt den Wert unverändert weiter.
 */
public class ExcelDataConverter {

    public Object convert2Java(Object o) {
        return o;
    }

    public Object convert2Excel(Object o) {
        return o;
    }

    public Class<?> getJavaClass() {
        return Object.class;
    }

    /**
     * On import a cell is read as this class instead of the field type when a converter is set.
     */
    public Class<?> getExcelClass() {
        return Object.class;
    }
}
