package de.ixnovo.kondad2.shared.stringConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Sucht zu einem Wert den StringConverter seiner Klasse (oder einer Oberklasse) und liefert dessen
 * Schlüssel und Text; für Klassen ohne StringConverter gilt toString().
 */
public class DefaultStringConverter {

    //-- singleton -------------------------------------------------------------

    private static DefaultStringConverter instance = null;

    /**
     * Keyed by getClassFor(), so each class has at most one converter.
     */
    private final Map<Class<?>, IStringConverter<?>> converterMap = new HashMap<>();

    private DefaultStringConverter() {
        register(new BetragstypStringConverter());
        register(new BetriebsKontoStringConverter());
        register(new BeziehungsplanzeileStringConverter());
        register(new EigentumsAnteilStringConverter());
        register(new GeschlechtStringConverter());
        register(new GremienFunktionStringConverter());
        register(new GremiumStringConverter());
        register(new LeistungszahlenStringConverter());
        register(new PersonStringConverter());
        register(new ViewModeStringConverter());
    }

    /**
     * put replaces an existing entry. Registering a second converter for the same class keeps only
     * the later one.
     */
    private void register(IStringConverter<?> converter) {
        converterMap.put(converter.getClassFor(), converter);
    }

    /**
     * Liefert den Converter der Klasse des Wertes oder ihrer nächsten Oberklasse, sonst null.
     */
    @SuppressWarnings("unchecked")
    private IStringConverter<Object> findConverter(Object value) {
        // The exact class is tried first, then its superclasses up to Object. Interfaces are not
        // searched, so a converter registered for an interface is never found here.
        for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
            IStringConverter<?> converter = converterMap.get(c);
            if (converter != null)
                return (IStringConverter<Object>) converter;
        }
        return null;
    }

    /**
     * liefert den Schlüssel
     */
    public String getKey(Object value) {
        // null stays null and no converter is asked.
        if (value == null)
            return null;
        IStringConverter<Object> converter = findConverter(value);
        // A class without a converter falls back to toString().
        return converter != null ? converter.getKey(value) : value.toString();
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    public String getText(Object value) {
        if (value == null)
            return null;
        IStringConverter<Object> converter = findConverter(value);
        return converter != null ? converter.getText(value) : value.toString();
    }

    /**
     * Liefert die einzige Instanz des Converters. Diese Methode ist synchronisiert.
     *
     * @return Instanz des Converters
     */
    public synchronized static DefaultStringConverter getInstance() {
        // The map is filled once, on first use. Later calls only read it.
        if (instance == null)
            instance = new DefaultStringConverter();

        return instance;
    }
}
