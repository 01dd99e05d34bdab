/*
 * Holds one Beziehungsplan line per betrieb and parent beznum, together with the sorted
 * counterpart betriebe gathered through addValues. Its row cell maps are built like those of
 * BKElement, but a row counts as empty when its values are null rather than zero.
 * NullValueExceptions that arise while resolving "@" tags are removed from the shared error map,
 * except for the Ausweis and Bezeichnung tags. hasData also treats rows that carry only Ausweis
 * and/or Bezeichnung as empty.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Exceptions.NullValueException;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.ValueHolder;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Element für die hierarchische Darstellung des Beziehungsplans.
 *
 */
public class BZElement extends BaseDataElement {

    private final String betrieb;
    private final String beznum;
    private final String bez;

    /**
     * Transient cache data element - values of a line of the result table.
     */
    private final Map<String, BigDecimal> values;

    /**
     * Konstruktor.
     * <p>
     * The betrieb and beznum of the Bezug determine the key
     * for this dataElement.
     */
    public BZElement(BZElement parent, Beziehungsplanzeile bz) {
        super(parent);
        // A null line, or a line without a parent, leaves the fields null, and the key then
        // contains the text "null", for example "null|null".
        this.betrieb = bz == null ? null : bz.getBetrieb();
        Beziehungsplanzeile bzParent = bz == null ? null : bz.getParent();
        this.beznum = bzParent == null ? null : bzParent.getBeznum();
        this.bez = bzParent == null ? null : bzParent.getBezeichnung();
        this.values = new TreeMap<>();
    }

    @Override
    public String getKey() {
        // Betrieb "B1" and beznum "100" give the key "B1|100", which is used for the non-"@"
        // lookups in extractCellData.
        return betrieb + "|" + beznum;
    }

    public String getBetrieb() {
        return betrieb;
    }

    public String getAusweis() {
        return beznum;
    }

    public String getBez() {
        return bez;
    }

    /**
     * Returns the idx-th key in ascending order: with keys {"A","C"}, idx 1 decrements to 0 and
     * then to -1 on the second key, giving "C". An index past the end gives "", and a negative
     * index gives the first key.
     */
    public String getGegenbetrieb(int idx) {
        if (idx >= values.size()) {
            return "";
        }
        for (String s : values.keySet()) {
            if (--idx < 0) {
                return s;
            }
        }
        return "";
    }

    public BigDecimal getValue(String gegenbetrieb) {
        return values.get(gegenbetrieb);
    }

    /**
     * Registers the line's gegenbetrieb: an existing value is kept, and a new one starts at ZERO.
     */
    public void addValues(Beziehungsplanzeile bz) {
        BigDecimal bd = values.get(bz.getGegenbetrieb());
        if (bd == null) {
            bd = BigDecimal.ZERO;
        }
        values.put(bz.getGegenbetrieb(), bd);
    }

    public void setRowData(Map<String, Object> data, boolean mitNullPositionen, Map<Object, Throwable> errors) {
        setHeaderRowData(extractCellData(data, getHeaderTagNameList(), mitNullPositionen, errors));
        setDataRowData(extractCellData(data, getDataTagNameList(), mitNullPositionen, errors));
        setFooterRowData(extractCellData(data, getFooterTagNameList(), mitNullPositionen, errors));
    }

    private Map<String, Object> extractCellData(Map<String, Object> data, List<TagMetaData> tagNameList, boolean mitNullPositionen, Map<Object, Throwable> errors) {
        if (tagNameList == null) {
            return null;
        }
        Map<String, Object> cellData = new HashMap<>();
        boolean allValuesAreNull = true;
        boolean hasException = false;

        for (TagMetaData tmd : tagNameList) {
            if (tmd.getTagName().contains("@")) {
                // add the reference to non array tag
                Set<Object> fehlerVorher = new HashSet<>(errors.keySet());
                ValueHolder value = RunCollector.getValue(null, tmd, false, false, null, data, errors);
                Object o = value.getValue();
                // Ausweis und Bezeichnung zählen nicht als Werte; bei allen anderen Tags
                // werden NullValueExceptions verworfen und als fehlender Wert gewertet.
                if(!tmd.getTagName().endsWith("@AUSWEIS") && !tmd.getTagName().endsWith("@BEZEICHNUNG")) {
                    // Only NullValueExceptions that are new are dropped; errors recorded earlier,
                    // and other exception types, remain in the map.
                    errors.entrySet().removeIf(e -> !fehlerVorher.contains(e.getKey()) && e.getValue() instanceof NullValueException);
                    // The row stays "all null" only while each value tag resolves to a
                    // NullValueException.
                    allValuesAreNull &= (o instanceof NullValueException);
                }

                String[] s = tmd.getTagName().split("@", 2);
                cellData.put(s[0], data.get(s[0]));
            } else {
                String fullTagName = tmd.getTagName() + "_" + getKey() + tmd.getSuffix();
                // Unlike BKElement, the name is not upper-cased, so the data map key must match
                // its exact case.
                Object o = data.get(fullTagName);
                if (o instanceof Exception) {
                    hasException = true;
                } else {
                    // Exceptions are not counted as values here, but hasException keeps the row
                    // from being dropped.
                    allValuesAreNull &= (o == null);
                }
                cellData.put(tmd.getTagName() + tmd.getSuffix(), o);
            }
        }

        if (!mitNullPositionen) {
            if (!hasException && allValuesAreNull) {
                return null;
            }
        }

        return cellData;
    }

    @Override
    protected boolean hasData(Map<String, Object> cellData) {
        // A null or empty map is already no data.
        if (!super.hasData(cellData)) {
            return false;
        }
        // only Ausweis and/or Bezeichnung without further values counts as no data
        boolean hasNummerTag = cellData.get("BZP@AUSWEIS") != null;
        boolean hasBezeichnungTag = cellData.get("BZP@BEZEICHNUNG") != null;
        // For example {"BZP@AUSWEIS"="100"} has size 1 and counts as no data, while the same entry
        // plus one more key counts as data.
        if (hasNummerTag && hasBezeichnungTag && cellData.size() == 2
                || hasNummerTag && cellData.size() == 1
                || hasBezeichnungTag && cellData.size() == 1) {
            return false;
        }
        return true;
    }

}
