package de.ixnovo.Basics;

import java.util.Hashtable;
import java.util.Map;

/** TODO: placeholder until the formula parser is written. */
public class FormelParserElement {
    public static FormelParserElement getInstance(String formel, Class<?>[] functions, Hashtable<String, FormelParserElement> parsed, boolean b) {
        throw new UnsupportedOperationException("TODO");
    }

    public void compute(Map<String, Object> variablen, int task) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
