/*
 * Represents one Betriebskonto node in the report data tree and turns a flat map of report values
 * into the cell maps for its header, data and footer rows. Tags containing "@" are resolved
 * through RunCollector, while other tags are looked up under a name built from the tag, this
 * element's key and the suffix. When zero positions are excluded, a row whose values are all zero
 * and which holds no exception is dropped as null.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.ValueHolder;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.shared.stringConverter.DefaultStringConverter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hilfsklasse zur Implementierung eines Platzhalters für Betriebskonten.
 */
public class BKElement extends BaseDataElement {

    private final BetriebsKonto bk;

    /**
     * Konstruktor.
     */
    public BKElement(BKElement parent, BetriebsKonto bk) {
        super(parent);
        this.bk = bk;
    }

    @Override
    public String getKey() {
        // The key is part of each lookup name built in extractCellData, so it must match the keys
        // used in the data map.
        return DefaultStringConverter.getInstance().getKey(bk);
    }

    public BetriebsKonto getBetriebsKonto() {
        return bk;
    }

    /**
     * Needs setRowTemplates to run first; without it the tag lists are null and all three row maps
     * become null.
     */
    public void setRowData(Map<String, Object> data, boolean mitNullPositionen, Map<Object, Throwable> errors ) {
        setHeaderRowData(extractCellData(data, getHeaderTagNameList(), mitNullPositionen, errors));
        setDataRowData(extractCellData(data, getDataTagNameList(), mitNullPositionen, errors));
        setFooterRowData(extractCellData(data, getFooterTagNameList(), mitNullPositionen, errors));
    }

    private Map<String, Object> extractCellData(Map<String, Object> data, List<TagMetaData> tagNameList, boolean mitNullPositionen, Map<Object, Throwable> errors) {
        if (tagNameList == null) {
            return null;
        }
        Map<String, Object> cellData = new HashMap<>();
        // Starts true, so a row with no BigDecimal values at all also counts as all zero and is
        // dropped when mitNullPositionen is false.
        boolean allBigDecimalsAreZero = true;
        boolean hasException = false;

        for (TagMetaData tmd : tagNameList) {
            if (tmd.getTagName().contains("@")) {
                // add the reference to non array tag
                ValueHolder value = RunCollector.getValue(null, tmd, false, false, null, data, errors);
                Object o = value.getValue();
                if (o instanceof BigDecimal) {
                    // signum treats scaled zeros such as 0.00 as zero.
                    allBigDecimalsAreZero &= ((BigDecimal)o).signum() == 0;
                }
                // The limit of 2 splits only at the first "@", so "BZP@AUSWEIS" gives "BZP"; the
                // cell then holds the raw entry stored under that prefix.
                String[] s = tmd.getTagName().split("@", 2);
                cellData.put(s[0], data.get(s[0]));
            } else {
                // For tag "SALDO", key "k1" and suffix "_VJ" the lookup name is "SALDO_k1_VJ",
                // upper-cased to "SALDO_K1_VJ", but the cell is stored as "SALDO_VJ".
                String fullTagName = tmd.getTagName() + "_" + getKey() + tmd.getSuffix();
                Object o = data.get(fullTagName.toUpperCase());
                if (o instanceof BigDecimal) {
                    allBigDecimalsAreZero &= ((BigDecimal)o).signum() == 0;
                } else if (o instanceof Exception) {
                    hasException = true;
                }
                cellData.put(tmd.getTagName() + tmd.getSuffix(), o);
            }
        }

        // With mitNullPositionen true, a row is always kept, even if all of its values are zero.
        if (!mitNullPositionen) {
            if (!hasException && allBigDecimalsAreZero) {
                return null;
            }
        }

        return cellData;
    }

}
