/*
 * Table element for one Leistungszahl, keyed by its Ausweis, that fills its header, data and
 * footer row values from a shared variable map. setRowData extracts each row part's cells through
 * its tag list. hasData narrows the base check so that a row holding only Ausweis and Bezeichnung
 * counts as empty.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Exceptions.NullValueException;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.ValueHolder;
import de.ixnovo.kondad2.pojo.Leistungszahl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LZElement extends BaseDataElement {
    private final Leistungszahl lz;

    public LZElement(LZElement parent, Leistungszahl lz) {
        super(parent);
        this.lz = lz;
    }

    @Override
    public String getKey() {
        return lz.getAusweis();
    }

    public Leistungszahl getLeistungszahl() {
        return lz;
    }

    /**
     * Each row part gets null when it has no tag list or, without mitNullPositionen, no value.
     */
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
        for(TagMetaData tmd : tagNameList) {
            if (tmd.getTagName().contains("@")) {
                // The error keys are snapshotted so only NullValueExceptions raised by this lookup
                // are removed; a missing value then marks an empty cell instead of an error.
                Set<Object> fehlerVorher = new HashSet<>(errors.keySet());
                ValueHolder value = RunCollector.getValue(null, tmd, false, false, null, data, errors);
                Object o = value.getValue();
                // Ausweis and Bezeichnung do not count as data values
                if (!tmd.getTagName().endsWith("@AUSWEIS") && !tmd.getTagName().endsWith("@BEZEICHNUNG")) {
                    errors.entrySet().removeIf(e -> !fehlerVorher.contains(e.getKey()) && e.getValue() instanceof NullValueException);
                    allValuesAreNull &= o instanceof NullValueException;
                }

                // Stored under the part before the @ and taken directly from data; for example, a
                // tag LDP@AUSWEIS is stored under LDP.
                String[] s = tmd.getTagName().split("@", 2);
                cellData.put(s[0], data.get(s[0]));
            } else {
                // Plain tags are read under tag, underscore, key and suffix but stored without the
                // key; for example, WERT with key L1 and an empty suffix reads WERT_L1 and stores
                // it as WERT.
                String fullTagName = tmd.getTagName() + "_" + getKey() + tmd.getSuffix();
                Object o = data.get(fullTagName);
                if (o instanceof Exception) {
                    hasException = true;
                } else {
                    allValuesAreNull &= (o == null);
                }
                cellData.put(tmd.getTagName() + tmd.getSuffix(), o);
            }
        }

        // An empty tag list leaves allValuesAreNull true, so the result is null unless
        // mitNullPositionen is set; a single exception value is enough to keep the row.
        if (mitNullPositionen || hasException || !allValuesAreNull) {
            return cellData;
        }

        return null;
    }

    @Override
    protected boolean hasData(Map<String, Object> cellData) {
        if (!super.hasData(cellData)) {
            return false;
        }
        boolean hasNummerTag = cellData.get("LDP@AUSWEIS") != null;
        boolean hasBezeichnungTag = cellData.get("LDP@BEZEICHNUNG") != null;
        if (hasNummerTag && hasBezeichnungTag && cellData.size() == 2 ||
                hasNummerTag && cellData.size() == 1 ||
                hasBezeichnungTag && cellData.size() == 1) {
            return false;
        }
        return true;
    }
}
