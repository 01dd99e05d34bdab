package de.ixnovo.jGoodies.textConverter;

import java.text.ParseException;

/**
 * Wandelt den Text eines Eingabefelds in den Wert des Kontexts und zurück. Ein Layout nennt die
 * Klasse im Attribut converter (mit format und maxLen für den Konstruktor (String, int)).
 */
public interface ITextConverter {

    String convert(String input);

    /**
     * Both directions may throw ParseException, which callers must handle for text or values that
     * cannot be converted.
     */
    Object convertStringToObject(String value) throws ParseException;

    String convertObjectToString(Object value) throws ParseException;
}
