package de.ixnovo.Basics;

import java.util.Properties;

/**
 * Parameter des Programms aus den Aufruf-Argumenten der Form key=value.
 */
public class B2Parameter {

    private static final B2Parameter instance = new B2Parameter();

    private final Properties properties = new Properties();

    public static B2Parameter getInstance() {
        return instance;
    }

    /**
     * Übernimmt die Argumente der Form key=value; andere werden übergangen.
     */
    public void setArgs(String[] args) {
        for (String arg : args) {
            // Splits at the first '=', so "a = b=c" gives key "a" and value "b=c". An empty key
            // ("=x") or a missing '=' is skipped, and a later duplicate key wins.
            int idx = arg.indexOf('=');
            if (idx > 0)
                properties.setProperty(arg.substring(0, idx).trim(), arg.substring(idx + 1).trim());
        }
    }

    public String get(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public Properties getProperties() {
        return properties;
    }
}
