package de.ixnovo.kondad2.shared.stringConverter;

/**
 * Liefert Schlüssel und Texte eines Wertes für Listen, Bäume und Meldungen.
 *
 * @param <T> der verwaltete Basistyp
 */
public interface IStringConverter<T> {

    /**
     * liefert den verwalteten Basistyp
     */
    Class<T> getClassFor();

    /**
     * liefert den Schlüssel
     */
    String getKey(T value);

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    String getTreeText(T value);

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    String getText(T value);

    /**
     * liefert die ToolTip-Beschreibung
     */
    String getToolTipText(T value);

    /**
     * ob der Schlüssel angezeigt werden soll
     */
    boolean isKeyVisible();

    /**
     * liefert einen eindeutigen Bezeichner innerhalb aller verwalteten Baumstrukturen
     */
    String getTechKey(T value);
}
