/*
 * Converts between text and BigDecimal numbers with one DecimalFormat pattern and keeps a maximum
 * length for callers. Only the string/object methods work; convert always throws.
 */
package de.ixnovo.kondad2.client.gui.converter;

import de.ixnovo.jGoodies.textConverter.ITextConverter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

public class DecimalFormatConverter implements ITextConverter {

    private final DecimalFormat df;
    private final int maxLen;
    
    public DecimalFormatConverter(String format, int maxLen) {
        this.df = new DecimalFormat(format);
        // Makes parse return a BigDecimal instead of a Long or Double.
        this.df.setParseBigDecimal(true);
        this.maxLen = maxLen;
    }
    
    public int getMaxLen() {
        return maxLen;
    }
    
    @Override
    public String convert(String input) {
        throw new RuntimeException("Deprecated!!!");
    }

    @Override
    public Object convertStringToObject(String value) throws ParseException {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // Blank or whitespace-only input counts as zero, while null stays null.
        if (value.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return df.parse(value);
    }

    @Override
    public String convertObjectToString(Object value) throws ParseException {
        // A string is parsed and formatted again, so it comes back laid out by the pattern;
        // unparseable text throws ParseException.
        if (value instanceof String) {
            value = convertStringToObject((String) value);
        }
        if (value != null) {
            return df.format(value);
        } else {
            return null;
        }
    }

}
