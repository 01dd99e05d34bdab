/*
 * Maps Geschlecht values to and from spreadsheet text by writing name() and reading back with
 * valueOf, so a written value reads back as the same constant, while null passes through as null.
 */
package de.ixnovo.kondad2.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;

public class GeschlechtExcelConverter extends ExcelDataConverter {
    @Override
    public Object convert2Java(Object o) {
        // valueOf needs the exact constant name, case included; an unknown string becomes a
        // RuntimeException that quotes the bad value.
        try {
            return o == null ? null : Geschlecht.valueOf(o.toString());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Wert " + o.toString() + " für Geschlecht ungültig.");
        }
    }

    @Override
    public Object convert2Excel(Object o) {
        return o == null ? null : ((Geschlecht)o).name();
    }

    @Override
    public Class<?> getJavaClass() {
        return Geschlecht.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
