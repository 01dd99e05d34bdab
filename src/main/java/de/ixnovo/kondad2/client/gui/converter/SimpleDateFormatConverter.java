/*
 * Converts between text and Date values with one SimpleDateFormat pattern and keeps a maximum
 * length for callers; convert always throws.
 */
package de.ixnovo.kondad2.client.gui.converter;

import de.ixnovo.jGoodies.textConverter.ITextConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SimpleDateFormatConverter implements ITextConverter {

    private final SimpleDateFormat sdf;
    private final int maxLen;
    
    public SimpleDateFormatConverter(String format, int maxLen) {
        this.sdf = new SimpleDateFormat(format);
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
        // Unlike the decimal converter, blank input gives null rather than a default value.
        if (value.isEmpty()) {
            return null;
        }
        return sdf.parse(value);
    }

    @Override
    public String convertObjectToString(Object value) throws ParseException {
        // A string is parsed and reformatted through the pattern, so text typed in that pattern
        // comes back normalized, and a ParseException propagates to the caller.
        if (value instanceof String) {
            value = convertStringToObject((String) value);
        }
        if (value != null) {
            // Any other value must be something DateFormat.format accepts, such as a Date or a
            // Number of milliseconds.
            return sdf.format(value);
        } else {
            return null;
        }
    }

}
