package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.PersonRecord;

/**
 * Converter for PersonRecord; the key is the person id formatted via Const.DF_00000.
 */
public class PersonStringConverter implements IStringConverter<PersonRecord>{

    /**
     * liefert den verwalteten Basistyp PersonRecord
     */
    @Override
    public Class<PersonRecord> getClassFor() {
        return PersonRecord.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(PersonRecord value) {
        // getPersonid must not be null here; the format comes from Const.DF_00000.
        return Const.DF_00000.format(value.getPersonid());
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(PersonRecord value) {
        return getKey(value)+" "+getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(PersonRecord value) {
        return value.getName();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(PersonRecord value) {
        return null;
    }

    /**
     * ob der Schlüssel angezeigt werden soll
     */
    @Override
    public boolean isKeyVisible() {
        return true;
    }

    /**
     * liefert einen eindeutigen Bezeichner innerhalb aller verwalteten Baumstrukturen
     */
    @Override
    public String getTechKey(PersonRecord value) {
        // Uses the unformatted id, so the technical key can differ from getKey's formatted one.
        return value.getMandant()+"-"+value.getPersonid().toString();
    }
}
