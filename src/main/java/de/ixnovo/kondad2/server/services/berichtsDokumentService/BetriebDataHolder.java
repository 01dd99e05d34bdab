/*
 * Builds the row data for a Word report table from one business's account plan for one year. reset
 * reads BETRIEB, JAHR and an optional AUSWEIS from the tag parameters, mirrors the chosen account
 * subtree as a BKElement tree, and evaluates the table's local formulas per element into one
 * shared variable map. A second pass then decides, element by element, which row templates are
 * visible and fills their data. When renumbering is requested, the Ausweis values of elements with
 * data are re-sorted and both passes run again. The cursor is cleared between and after passes;
 * the getters such as getBetrag read the account under the cursor.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FormelFunctions;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.word.DataElement;
import de.ixnovo.Office.word.DataHolder;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.ValueHolder;
import de.ixnovo.Office.word.WordUtils;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * getRoot stays null until reset has run, and the String and amount getters need a cursor set,
 * which reset only does while it evaluates each element.
 */
public class BetriebDataHolder implements DataHolder {
    private final ServiceProvider serviceProvider;
    private final Mandant mandant;
    /**
     * The only function class offered to formulas parsed here.
     */
    private final Class<?>[] formelFunctions;
    /**
     * Passed to every FormelParserElement.getInstance call of this holder, so parsed formulas are
     * shared across elements and passes.
     */
    private final Hashtable<String,FormelParserElement> parsedFormulas;
    /**
     * Global variables; each pass copies them into a fresh tableData map, and the entry BKP_ plus
     * the business code supplies the account plan.
     */
    private final Map<String,Object> variablen;
    private final boolean isDraft;
    private BKElement root;
    private BKElement cursor;
    /**
     * Year of the reset's JAHR, the reference point for the relative year codes built in
     * getBetrag.
     */
    private int abrufJahr;
    /**
     * Increasing number handed to each compute call; reset starts it again at 0.
     */
    private int task;

    public BetriebDataHolder(ServiceProvider serviceProvider, Mandant mandant, Map<String,Object> variablen, boolean isDraft) throws DatabaseException, ServiceValidationException {
        this.serviceProvider = serviceProvider;
        this.mandant = mandant;
        this.variablen = variablen;
        this.formelFunctions = new Class[]{FormelFunctions.class};
        this.parsedFormulas = new Hashtable<>();
        this.isDraft = isDraft;
        this.root = null;
    }

    /**
     * Expects five parameters in this order: template name, TagMetaData, local table formulas, row
     * templates per name keyed by visibility, and the error map. Any failure in the checks or
     * passes is logged and recorded under "BKP betrieb/jahr", with "?" for a missing parameter,
     * instead of being thrown.
     */
    @Override
    public void reset(Object... params) {
        String templateName = (String) params[0];
        TagMetaData tmd = (TagMetaData) params[1];
        Map<String,String> localTableFormels = (Map<String,String>) params[2];
        Map<String,Map<Object,XWPFTableRow>> rowTemplateList = (Map<String,Map<Object,XWPFTableRow>>) params[3];
        Map<Object,Throwable> errors = (Map<Object,Throwable>) params[4];
        task = 0;

        // Parameter betrieb und jahr
        String betrieb = (String) tmd.getParameter().get("BETRIEB");
        String jahr = (String) tmd.getParameter().get("JAHR");

        String ausweis = (String) tmd.getParameter().get("AUSWEIS");
        try {
            if (jahr == null)
                throw new Exception("Jahr erforderlich.");
            // The year is checked before the business because the BetriebJahr lookup needs the
            // Konsolidierungsjahr.
            Konsolidierungsjahr konsJahr = serviceProvider.getPeriodenService().getKonsolidierungsJahr(mandant, jahr);
            if (konsJahr == null)
                throw new Exception("Jahr " + jahr + " nicht vorhanden.");
            if (betrieb == null)
                throw new Exception("Betrieb erforderlich.");
            BetriebJahr betriebJahr = serviceProvider.getBetriebService().get(konsJahr, betrieb);
            if (betriebJahr == null)
                throw new Exception("Betrieb " + betrieb + " im Jahr " + jahr + " nicht vorhanden.");
            // The plan comes from variablen under BKP_ plus the business, e.g. BKP_12 for business
            // 12; renumbering later overwrites Ausweis values on the tree returned here.
            BetriebsKontenTree bkTree = PojoHelper.createPojoClone((BetriebsKontenTree) variablen.get("BKP_" + betrieb));
            if (bkTree == null)
                throw new RuntimeException("Betriebskontenplan für Betrieb " + betrieb + " im Jahr " + jahr + " erforderlich.");
            task = 0;
            abrufJahr = Integer.valueOf(konsJahr.getKonsolidierungsJahr());
            Map<String,Object> tableData = new HashMap<>();

            // datentabelle anlegen
            BetriebsKonto bkRoot;
            // A non-empty AUSWEIS limits the table to that account's subtree; otherwise the whole
            // plan is used.
            if (ausweis != null && !ausweis.isEmpty()) {
                bkRoot = bkTree.findBetriebsKonto(ausweis);
                if (bkRoot == null)
                    throw new Exception("Ausweis ungültig: " + ausweis);

            } else {
                bkRoot = bkTree.getRoot();
            }
            root = createDataElementTree(null, bkRoot);
            setCursor(null);

            // tabellenvariablen berechnen
            tableData.putAll(variablen);
            // Variables are computed for the whole tree first, so the visibility formulas and row
            // data of the next pass can use every element's variables.
            computeTabellenVariablen(root, localTableFormels, tableData, tmd, errors);
            setCursor(null);

            // rowdata anhand von tableData berechnen
            initDataElementTree(root, tmd, rowTemplateList, tableData, errors);

            // neue nummerierung
            if (Boolean.TRUE.equals(tmd.neunummerierung()) && !Boolean.TRUE.equals(tmd.nullpositionen())) {
                // Runs only when renumbering is requested and zero positions are hidden. The old
                // Ausweis values of elements with data, in tree order, are sorted by HNumRoutine
                // under a key such as template/betrieb/jahr or template/betrieb/jahr/ausweis, and
                // the returned map is applied to the tree.
                resetNummerierung(root, new HNumRoutine(templateName + "/" + betrieb + "/" + jahr + (ausweis != null ? "/" + ausweis : "")).sort(getNummerierung(root), errors));
                setCursor(null);

                // tabellenvariablen berechnen
                tableData.clear();
                // The Ausweis values have changed, so variables are computed again from a fresh
                // copy of variablen, and clear drops the rows of the first pass before they are
                // rebuilt.
                tableData.putAll(variablen);
                computeTabellenVariablen(root, localTableFormels, tableData, tmd, errors);
                setCursor(null);

                // rowdata anhand von tableData berechnen
                clear(root);
                initDataElementTree(root, tmd, rowTemplateList, tableData, errors);
            }
            setCursor(null);

        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
            errors.put("BKP " + (betrieb==null ? "?" : betrieb) + "/" + (jahr==null ? "?" : jahr), e);
        }
    }

    /**
     * Clears the element and, recursively, its whole subtree.
     */
    private void clear(BKElement bke) {
        bke.clear();
        for (DataElement child : bke.getChildren())
            clear((BKElement) child);
    }

    /**
     * Replaces each Ausweis in the subtree by its entry in nnMap; an Ausweis the map lacks, or
     * every one when nnMap is null, becomes null.
     */
    private void resetNummerierung(BKElement bke, Map<String,String> nnMap) {
        String nn = (nnMap != null && bke.getBetriebsKonto().getAusweis() != null) ? nnMap.get(bke.getBetriebsKonto().getAusweis()) : null;
        bke.getBetriebsKonto().setAusweis(nn);
        for (DataElement child : bke.getChildren())
            resetNummerierung((BKElement) child, nnMap);
    }

    /**
     * Collects, in pre-order, the non-empty Ausweis values of elements that have data, which are
     * the values handed to the sort.
     */
    private List<String> getNummerierung(BKElement bke) {
        List<String> result = new ArrayList<>();
        if (bke.getBetriebsKonto().getAusweis() != null && ! bke.getBetriebsKonto().getAusweis().isEmpty() && bke.hasData())
            result.add(bke.getBetriebsKonto().getAusweis());
        for (DataElement child : bke.getChildren())
            result.addAll(getNummerierung((BKElement) child));
        return result;
    }

    /**
     * Erzeuge Elementbaum zum BKP
     *
     * @param parent
     * @param bk
     * @return
     */
    private BKElement createDataElementTree(BKElement parent, BetriebsKonto bk) {
        // Mirrors the account subtree depth first, one BKElement per account, each created with
        // its parent element.
        BKElement result = new BKElement(parent, bk);
        for (BetriebsKonto childBk : bk.getChildren())
            createDataElementTree(result, childBk);
        return result;
    }

    /**
     * @param bke
     * @param rowTemplateList
     * @param tableData
     * @param errors
     * @return true, falls bke oder einer seiner children eine row hat (hasData)
     */
    private boolean initDataElementTree(BKElement bke, TagMetaData tagMetaData, Map<String,Map<Object,XWPFTableRow>> rowTemplateList, Map<String,Object> tableData, Map<Object,Throwable> errors) {

        // With nullpositionen set, every element counts as having data, so none is cleared and
        // zero rows stay visible.
        boolean hasData = tagMetaData.nullpositionen() != null && tagMetaData.nullpositionen();

        // Only non-root accounts with an Ausweis or a Konto get rows; the root and pure grouping
        // nodes are still walked for their children.
        if (bke.getBetriebsKonto().getParent() != null && (bke.getBetriebsKonto().getAusweis() != null || bke.getBetriebsKonto().getKonto() != null)) {

            // The cursor points at this element while its visibility formulas and row data are
            // evaluated.
            setCursor(bke);
            Map<String,XWPFTableRow> rowTemplates = new HashMap<>();

            // For each template name, a Boolean true key shows the row, while a String key is a
            // formula evaluated with this element's variable names; a later visible entry for the
            // same name replaces an earlier one.
            for (Map.Entry<String,Map<Object,XWPFTableRow>> entry : rowTemplateList.entrySet())
                for (Map.Entry<Object,XWPFTableRow> entry2 : entry.getValue().entrySet()) {
                    Object visibility = entry2.getKey();
                    if (visibility instanceof Boolean && (Boolean) visibility)
                        rowTemplates.put(entry.getKey(), entry2.getValue());
                    else if (visibility instanceof String) {
                        String formel = replaceVarNames((String) visibility, bke, tagMetaData);
                        try {
                            FormelParserElement fpe = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formel), formelFunctions, parsedFormulas, true);
                            fpe.compute(tableData, ++task);
                            Object result = fpe.asNativeValue();
                            if (result instanceof Boolean && (Boolean) result)
                                rowTemplates.put(entry.getKey(), entry2.getValue());
                        } catch (Exception e) {
                            // A failing visibility formula is recorded under its text and leaves
                            // that row hidden.
                            errors.put(formel, e);
                        }
                    }
                }

            bke.setRowTemplates(rowTemplates, tagMetaData, isDraft);
            bke.setRowData(tableData, tagMetaData.nullpositionen() != null && tagMetaData.nullpositionen(), errors);
            hasData |= bke.hasData();
        }

        // wenn kein children, dann ist false möglich
        for (DataElement bkeChild : bke.getChildren()) {
            // Children are always visited, so a parent without data of its own is kept if any
            // descendant has data; otherwise the element is cleared and false is returned.
            hasData |= initDataElementTree((BKElement) bkeChild, tagMetaData, rowTemplateList, tableData, errors);
        }

        // wenn nicht hasData, dann rowData und rowTemplates löschen
        if (! hasData)
            bke.clear();

        return hasData;
    }

    @Override
    public DataElement getRoot() {
        return root;
    }

    @Override
    public DataElement getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(DataElement cursor) {
        this.cursor = (BKElement) cursor;
    }

    /**
     * Like the other String getters, returns "" instead of null for the account under the cursor.
     */
    public String getAusweis() {
        String result = cursor.getBetriebsKonto().getAusweis();
        return result == null ? "" : result;
    }

    public String getKonto() {
        String result = cursor.getBetriebsKonto().getKonto();
        return result == null ? "" : result;
    }

    public String getKz() {
        String result = cursor.getBetriebsKonto().getKz();
        return result == null ? "" : result;
    }

    public String getBezeichnung() {
        String result = cursor.getBetriebsKonto().getBezeichnung();
        return result == null ? "" : result;
    }

    public BigDecimal getBetrag() {
        return getBetrag(null);
    }

    public BigDecimal getBetrag(String jahr) {
        return getBetrag(jahr, "01");
    }

    /**
     * Turns an absolute year into a code relative to abrufJahr: with abrufJahr 2023, jahr "2023"
     * gives J, "2021" gives V2 and "2024" gives V-1, so "2021" reads K1PK_V2_01 for the default
     * period 01. A non-numeric jahr such as "V1" is logged and used as given; a null or empty jahr
     * means J. Returns null when the cursor's element has no account.
     */
    public BigDecimal getBetrag(String jahr, String periode) {
        BigDecimal result = null;
        BetriebsKonto bk = cursor.getBetriebsKonto();
        if (bk != null) {
            if (jahr != null && ! jahr.isEmpty()) {
                try {
                    int d = abrufJahr - Integer.valueOf(jahr);
                    jahr = d == 0 ? "J" : "V" + d;
                } catch (NumberFormatException e) {
                    B2Protocol.getInstance().info(e.getMessage());
                }
            } else
                jahr = "J";

            result = bk.getValue("K1PK_" + jahr + "_" + periode);
        }

        return result;
    }

    /**
     * For each qualifying element, every local formula becomes a variable named after the formula
     * and the element key, with its tag values filled in from the current variables, and is
     * parsed. If all parse, every map entry still holding a parsed formula is computed and
     * replaced by its native value; the first failure is stored as the value and in errors and
     * ends that loop. All elements share one map, so values already computed are not computed
     * again and later elements can read earlier results.
     */
    private void computeTabellenVariablen(BKElement bke,
                                          Map<String,String> localTableFormels,
                                          Map<String,Object> variablen,
                                          TagMetaData tagMetaData,
                                          Map<Object,Throwable> errors) {
        if (bke.getBetriebsKonto().getParent() != null && (bke.getBetriebsKonto().getAusweis() != null || bke.getBetriebsKonto().getKonto() != null)) {
            setCursor(bke);
            boolean hasError = false;
            for (Map.Entry<String,String> tv : localTableFormels.entrySet()) {
                // For example, a local formula named summe on an element keyed K becomes the
                // variable SUMME_K plus any suffix of the tag.
                String varName = replaceVarNames("<$" + tv.getKey() + "$>", bke, tagMetaData);
                String formel = null;
                try {
                    formel = replaceVarValues(null, tv.getValue(), tagMetaData, variablen, errors);
                    if (formel instanceof String) {
                        variablen.put(varName, FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formel), formelFunctions, parsedFormulas, true));
                    } else if (formel == null)
                        variablen.remove(varName);
                } catch (Exception e) {
                    // A formula that cannot be prepared stores its exception as the value and
                    // skips the compute step for this element.
                    variablen.put(varName, e);
                    hasError = true;
                }
            }
            if (!hasError) {
                for (Map.Entry<String,Object> tv : variablen.entrySet()) {
                    if (tv.getValue() instanceof FormelParserElement) {
                        FormelParserElement fpe = (FormelParserElement) tv.getValue();
                        if (fpe != null)
                            try {
                                fpe.compute(variablen, ++task);
                                variablen.put(tv.getKey(), fpe.asNativeValue());
                            } catch (Exception e) {
                                variablen.put(tv.getKey(), e);
                                errors.put(tv.getKey(), e);
                                break;
                            }
                    }
                }
            }
        }
        // Children follow their parent, so their formulas can read the parent's variables.
        for (DataElement child : bke.getChildren())
            computeTabellenVariablen((BKElement) child, localTableFormels, variablen, tagMetaData, errors);
    }
    /**
     * Replaces each table-value tag, searching again from the start after each replacement, by tag
     * name, underscore, element key and suffix, then uppercases the whole text, so a tag named
     * umsatz on element K becomes UMSATZ_K.
     */
    private String replaceVarNames(String text, DataElement dataElement, TagMetaData tagMetaData) {
        for (Matcher matcher = RunCollector.getTableValuePatternMatcher(text); matcher.find(); matcher = RunCollector.getTableValuePatternMatcher(text)) {
            TagMetaData tmd = new TagMetaData(matcher.group(), tagMetaData);
            String varName = tmd.getTagName() + "_" + dataElement.getKey() + tmd.getSuffix();
            text = text.substring(0, matcher.start()) + varName + text.substring(matcher.end());
        }
        return text.toUpperCase();
    }

   /**
    * Replaces each table-value tag by the text of its value from RunCollector.getValue, looked up
    * in the given variables; unlike replaceVarNames, the case of the text is kept.
    */
   private String replaceVarValues(String includeName, String text, TagMetaData tagMetaData, Map<String,Object> variablen, Map<Object,Throwable> errors) {
       for (Matcher matcher = RunCollector.getTableValuePatternMatcher(text); matcher.find(); matcher = RunCollector.getTableValuePatternMatcher(text)) {
            ValueHolder value = RunCollector.getValue(includeName, matcher.group(), tagMetaData, isDraft, false, null, variablen, errors);
            text = text.substring(0, matcher.start()) + value.toString() + text.substring(matcher.end());
        }
        return text;
    }
}
