/*
 * Maps DatenTyp values to and from spreadsheet text: reading passes the cell's string form to
 * DatenTyp.valueOfIgnoreCase, writing stores the constant's name(), and null stays null both ways.
 */
package de.ixnovo.kondad2.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;

public class DatenTypExcelConverter extends ExcelDataConverter {
    @Override
    public Object convert2Java(Object o) {
        return o == null ? null : DatenTyp.valueOfIgnoreCase(o.toString());
    }

    @Override
    public Object convert2Excel(Object o) {
        return o == null ? null : ((DatenTyp)o).name();
    }

    @Override
    public Class<?> getJavaClass() {
        return DatenTyp.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
