/*
 * Builds a tree of PPElement rows for one table type from the Planwerk service's plan lines and
 * serves it as the DataHolder for a Word table. The constructor builds the tree once. Each reset
 * call then recomputes everything for one table tag. It copies the base variables and publishes
 * per-row variables. It evaluates the tag's local formulas top-down, picks row templates per row,
 * loads row data and clears subtrees without data. Finally it may renumber the rows that still
 * have data. All formula parses share one cache and one running task number, both restarted by
 * reset, and reset ends with no cursor set.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Basics.FormelFunctions;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.word.DataElement;
import de.ixnovo.Office.word.DataHolder;
import de.ixnovo.Office.word.DocumentProcessor;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.WordUtils;
import de.ixnovo.kondad2.pojo.CashFlow21PlanZeile;
import de.ixnovo.kondad2.pojo.CashFlowPlanZeile;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.server.ServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class KonzernDataHolder implements DataHolder {
    private final ServiceProvider serviceProvider;
    private final Mandant mandant;
    /**
     * Function classes handed to every formula parse; here only FormelFunctions.
     */
    private final Class<?>[] formelFunctions;
    /**
     * Passed to every FormelParserElement.getInstance call of this holder and emptied at the start
     * of each reset.
     */
    private final Hashtable<String, FormelParserElement> parsedFormulas;
    /**
     * Base variables given to the constructor; reset copies them into a fresh map, so nothing in
     * this class writes to this one.
     */
    private final Map<String, Object> variablen;
    private final boolean isDraft;
    private final String tableType;

    /**
     * Top of the element tree; for the Gruppenstufe-built types it can end up being an account
     * element rather than the empty container (see createPosPlanElemente).
     */
    private PPElement root;
    private PPElement cursor;
    /**
     * Running number passed to each compute call, pre-incremented so the first call after a reset
     * gets 1.
     */
    private int task;

    /**
     * The tree structure is built once here from the service data; reset only recomputes its data
     * and never replaces root.
     */
    public KonzernDataHolder(ServiceProvider serviceProvider, Mandant mandant, String tableType, Map<String, Object> variablen, boolean isDraft)
            throws DatabaseException, ServiceValidationException {
        this.serviceProvider = serviceProvider;
        this.mandant = mandant;
        this.variablen = variablen;
        this.formelFunctions = new Class<?>[] { FormelFunctions.class };
        this.parsedFormulas = new Hashtable<>();
        this.isDraft = isDraft;
        this.tableType = tableType;
        this.root = createPosPlanElemente();
    }

    @Override
    public void reset(Object... params) {
        String templateName = (String) params[0];
        TagMetaData tmd = (TagMetaData) params[1];
        Map<String, String> localTableFormels = (Map<String, String>) params[2];
        Map<String,Map<Object, XWPFTableRow>> rowTemplateList = (Map<String,Map<Object, XWPFTableRow>>) params[3];
        Map<Object, Throwable> errors = ((Map<Object, Throwable>) params[4]);

        parsedFormulas.clear();

        // Without tag overrides, CF, DF and GUV tables keep rows without values and keep their
        // numbers, while every other type clears rows without data and is renumbered. Each
        // TagMetaData flag overrides its own default independently.
        boolean mitNullPositionen = tableType.equals("CF") || tableType.equals("DF") || tableType.equals("GUV");
        boolean neuNummerierung = !tableType.equals("CF") && !tableType.equals("DF") && !tableType.equals("GUV");
        if (tmd.nullpositionen() != null) {
            mitNullPositionen = tmd.nullpositionen().booleanValue();
        }
        if (tmd.neunummerierung() != null) {
            neuNummerierung = tmd.neunummerierung().booleanValue();
        }

        // The task numbering restarts, and the work happens on a copy so variables computed for
        // this tag do not land in the constructor's map.
        task = 0;
        Map<String, Object> tableData = new HashMap<>();
        tableData.putAll(variablen);
        // With a null map this call only walks the tree and changes no number.
        resetNummerierung(root, null);
        // Formulas must be evaluated first, because initPosPlanElementeDaten reads row values and
        // evaluates visibility formulas against the same tableData.
        computeTabellenVariablen(root, localTableFormels, tableData, tmd, errors);
        DocumentProcessor.dumpVariablen(Level.INFO, tableType, tableData);

        initPosPlanElementeDaten(root, rowTemplateList, tableData, mitNullPositionen, tmd, errors);

        // Renumbering collects, in tree order, the Ausweis of each row with data and lets
        // HNumRoutine sort them under the label template/tag. The returned Ausweis-to-number map
        // is then written back, and rows missing from it keep the Ausweis set as their number.
        if (neuNummerierung) {
            resetNummerierung(root, new HNumRoutine(templateName + "/" + tmd.getTagName())
                    .sort(getNummerierung(root), errors));
        }
        root.dump(Level.INFO, "PPE");
        // getCursor returns null until a caller sets the cursor again.
        setCursor(null);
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
        // Only PPElement instances are accepted; any other DataElement fails the cast.
        this.cursor = (PPElement) cursor;
    }

    /**
     * GUV, CF and DF link each line to the line named by its sum-in Zeile. All other types nest
     * accounts by Gruppenstufe in the order the service returns them.
     */
    private PPElement createPosPlanElemente()
            throws DatabaseException, ServiceValidationException
    {
        PPElement root = new PPElement(tableType, isDraft);

        if (tableType.equals("GUV")) {
            // Descending Zeile order combined with adding each element at index 0 leaves siblings
            // in ascending Zeile order. A line whose sum-in Zeile is not among the kept lines
            // becomes a top-level child, and lines sharing a Zeile overwrite each other.
            Map<String,PPElement> ppeList = new TreeMap<>(Collections.reverseOrder());
            for(PositionenplanKonto ppk : serviceProvider.getPlanwerkService().getPositionenPlanZeilen(mandant)) {
                if (isValidPosKonto(tableType, ppk)) {
                    ppeList.put(ppk.getZeile(), new PPElement(tableType, ppk, isDraft));
                }
            }
            for(PPElement ppe : ppeList.values()) {
                PPElement parent = ppeList.get(ppe.getSumInZeile());
                if (parent == null) {
                    root.addChild(0, ppe);
                } else {
                    parent.addChild(0, ppe);
                }
            }
        } else if (tableType.equals("CF")) {
            // Same linking as GUV, but the order comes from reversing the service list rather than
            // sorting, and CF lines are not filtered; the LinkedHashMap keeps the reversed order.
            List<CashFlowPlanZeile> cfList = new ArrayList<>(serviceProvider.getPlanwerkService().getCashFlowPlanZeilen(mandant));
            Collections.reverse(cfList);
            Map<String,PPElement> ppeList = new LinkedHashMap<>();
            for(CashFlowPlanZeile cfl : cfList) {
                ppeList.put(cfl.getZeile(), new PPElement(tableType, cfl, isDraft));
            }
            for(PPElement ppe : ppeList.values()) {
                PPElement parent = ppeList.get(ppe.getSumInZeile());
                if (parent == null) {
                    root.addChild(0, ppe);
                } else {
                    parent.addChild(0, ppe);
                }
            }
        } else if (tableType.equals("DF")) {
            // Same as CF, using the CashFlow21 plan lines.
            List<CashFlow21PlanZeile> cfList = new ArrayList<>(serviceProvider.getPlanwerkService().getCashFlow21PlanZeilen(mandant));
            Collections.reverse(cfList);
            Map<String,PPElement> ppeList = new LinkedHashMap<>();
            for(CashFlow21PlanZeile cfl : cfList) {
                ppeList.put(cfl.getZeile(), new PPElement(tableType, cfl, isDraft));
            }
            for(PPElement ppe : ppeList.values()) {
                PPElement parent = ppeList.get(ppe.getSumInZeile());
                if (parent == null) {
                    root.addChild(0, ppe);
                } else {
                    parent.addChild(0, ppe);
                }
            }
        } else {
            // Build the tree from the Gruppenstufe of each account, inserting empty levels where a step is skipped
            PPElement ppe = root;
            // ppe is always the last element placed, and each new account is attached relative to
            // it.
            for(PositionenplanKonto ppk : serviceProvider.getPlanwerkService().getPositionenPlanZeilen(mandant)) {
                if (isValidPosKonto(tableType, ppk)) {
                    PPElement newPPE = new PPElement(tableType, ppk, isDraft);
                    int newGs = ppk.getGruppenstufe();

                    // For a deeper level, the code descends through placeholders, and the new
                    // account then becomes the current element.
                    if (newGs > ppe.getGruppenstufe()) {
                        for (; newGs > ppe.getGruppenstufe() + 1; ppe = (PPElement) ppe.addChild(new PPElement(tableType, isDraft)))
                            ;
                        ppe = (PPElement) ppe.addChild(newPPE);
                    } else if (newGs <= ppe.getGruppenstufe()) {
                        // For the same or a shallower level, the code climbs until the current
                        // element sits on the new level, then adds the new account as its sibling.
                        for (; newGs < ppe.getGruppenstufe(); ppe = (PPElement) ppe.getParent());
                        if (ppe.getParent() != null) {
                            ppe = (PPElement) ppe.getParent().addChild(newPPE);
                        } else {
                            ppe = newPPE;
                            root = newPPE;
                        }
                    } else {
                        throw new RuntimeException("Strukturfehler im Positionenplan: " + ppk.toString());
                    }
                }
            }
        }

        return root;
    }

    /**
     * Accounts with an empty Ausweis are never kept. BIA keeps Aktiv accounts except sub-types O
     * and Q, BIP keeps all Passiv accounts, and GUV keeps Ertrag and Aufwand. The five xSP types
     * keep accounts whose sub-type starts with the type's first letter; for example, VSP keeps
     * Passiv accounts with sub-type V.... Any other type keeps nothing.
     */
    private boolean isValidPosKonto(String tableType, PositionenplanKonto ppk) {
        if (ppk.getAusweis().isEmpty()) {
            return false;
        }
        if (tableType.equals("BIA")) {
            return ppk.getKontenArt().equals("Aktiv") && !ppk.getKontenUnterArt().equals("O") && !ppk.getKontenUnterArt().equals("Q");
        } else if (tableType.equals("BIP")) {
            return ppk.getKontenArt().equals("Passiv");
        } else if (tableType.equals("GUV")) {
            return ppk.getKontenArt().equals("Ertrag") || ppk.getKontenArt().equals("Aufwand");
        } else if (tableType.equals("VSP")) {
            return ppk.getKontenArt().equals("Passiv") && ppk.getKontenUnterArt().startsWith(tableType.substring(0,1));
        } else if (tableType.equals("FSP")) {
            return ppk.getKontenArt().equals("Aktiv") && ppk.getKontenUnterArt().startsWith(tableType.substring(0,1));
        } else if (tableType.equals("ASP")) {
            return ppk.getKontenArt().equals("Aktiv") && ppk.getKontenUnterArt().startsWith(tableType.substring(0,1));
        } else if (tableType.equals("ESP")) {
            return ppk.getKontenArt().equals("Passiv") && ppk.getKontenUnterArt().startsWith(tableType.substring(0,1));
        } else if (tableType.equals("RSP")) {
            return ppk.getKontenArt().equals("Passiv") && ppk.getKontenUnterArt().startsWith(tableType.substring(0,1));
        } else {
            return false;
        }
    }

    /**
     * This is a pre-order walk: each element publishes its variables and formula results before
     * any child does. A child's formulas can therefore read its ancestors' results, but an element
     * cannot read results that this walk has not yet computed for its descendants.
     */
    private void computeTabellenVariablen(PPElement ppe, Map<String, String> localTableFormels, Map<String, Object> variablen,
                                          TagMetaData tagMetaData, Map<Object, Throwable> errors)
    {
        // Names are built from the type, a field code, A, the upper-cased Ausweis and the tag
        // suffix; for example, type BIA with Ausweis B2 and an empty suffix gives BIA_GS_AB2,
        // BIA_N_AB2 and BIA_B_AB2.
        variablen.put(ppe.getTableType() + "_GS_A"+ WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ""+ppe.getGruppenstufe());
        variablen.put(ppe.getTableType() + "_N_A"+ WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getNummer());
        variablen.put(ppe.getTableType() + "_B_A"+WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getBezeichnung());
        // Operator variables are published only when non-empty, and only for types other than CF
        // and DF. Those two instead also get names without the A, such as CF_GS_B2, plus one _O_
        // variable that always holds operator 1.
        if (!ppe.getTableType().equals("CF") &&
                !ppe.getTableType().equals("DF")) {
            if (!ppe.getOperator1().isEmpty()) {
                variablen.put(ppe.getTableType() + "_O1_A"+ WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getOperator1());
            }
            if (!ppe.getOperator2().isEmpty()) {
                variablen.put(ppe.getTableType() + "_O2_A"+ WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getOperator2());
            }
            if (!ppe.getOperator3().isEmpty()) {
                variablen.put(ppe.getTableType() + "_O3_A"+ WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getOperator3());
            }
        } else {
            variablen.put(ppe.getTableType() + "_GS_"+WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ""+ppe.getGruppenstufe());
            variablen.put(ppe.getTableType() + "_N_"+WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getNummer());
            variablen.put(ppe.getTableType() + "_B_"+WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getBezeichnung());
            variablen.put(ppe.getTableType() + "_O_"+WordUtils.toUpperCaseWithoutUmlaut(ppe.getAusweis()) + tagMetaData.getSuffix(), ppe.getOperator1());
        }

        boolean hasError = false;
        // Holds this element's inputs and parsed formulas, in formula order, until every formula
        // has parsed without error.
        Map<String, Object> localVariablen = new LinkedHashMap<>();
        // First pass: seed every input the formulas reference, taking an existing value or else
        // the tag's default.
        for(Map.Entry<String, String> tv : localTableFormels.entrySet()) {
            initDefaultValues(ppe.getTableType(), tv.getValue(), ppe.getAusweis(), variablen, localVariablen, tagMetaData, errors);
        }
        for(Map.Entry<String, String> tv : localTableFormels.entrySet()) {
            // The target name is made by wrapping the formula's key as a tag, so it follows the
            // same naming scheme as the inputs and comes out upper-cased.
            String varName = replaceVarNames(ppe.getTableType(), "<$"+tv.getKey()+"$>", ppe.getAusweis(), false, null, null, tagMetaData, errors);
            String formel = null;
            try {
                formel = replaceVarNames(ppe.getTableType(), tv.getValue(), ppe.getAusweis(), true, variablen, localVariablen, tagMetaData, errors);
                if (formel instanceof String) {
                    localVariablen.put(varName, FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formel),
                                                                                formelFunctions, parsedFormulas, true));
                } else if (formel == null) {
                    localVariablen.remove(varName);
                }
            } catch(Exception e) {
                // A parse failure stores the exception under the target name and stops this
                // element's formulas from being published or computed. The element's later
                // formulas are still parsed.
                variablen.put(varName, e);
                hasError = true;
            }
        }

        // Inputs and parsed formulas go into the shared map together; each formula is then
        // computed in formula order and replaced by its native value.
        if (!hasError) {
            variablen.putAll(localVariablen);
            for(Map.Entry<String, Object> tv : localVariablen.entrySet()) {
                if (tv.getValue() instanceof FormelParserElement) {
                    FormelParserElement fpe = (FormelParserElement) tv.getValue();
                    if (fpe != null) {
                        try {
                            fpe.compute(variablen, ++task);
                            variablen.put(tv.getKey(), fpe.asNativeValue());
                        } catch(Exception e) {
                            // One failed computation marks every local name of this element,
                            // inputs included, with the exception. It records the error once under
                            // the failing name and skips the remaining formulas.
                            for(String key : localVariablen.keySet()) {
                                variablen.put(key, e);
                            }
                            errors.put(tv.getKey(), e);
                            break;
                        }
                    }
                }
            }
        }

        for(DataElement child : ppe.getChildren()) {
            computeTabellenVariablen((PPElement)child, localTableFormels, variablen, tagMetaData, errors);
        }
    }

    private void initDefaultValues(final String tableType, String text, final String ausweis,
                                   Map<String, Object> variablen, Map<String, Object> localVariablen,
                                   final TagMetaData tagMetaData,
                                   Map<Object, Throwable> errors)
    {
        // The matcher is rebuilt on the rewritten text after each replacement, so each pass
        // handles the first remaining tag; this requires that generated names do not match the tag
        // pattern again. The rewritten text is discarded and only localVariablen is filled.
        for(Matcher matcher = RunCollector.getTableValuePatternMatcher(text); matcher.find(); matcher = RunCollector.getTableValuePatternMatcher(text)) {
            TagMetaData tmd = new TagMetaData(matcher.group(), tagMetaData);
            // For example, tag SUM with Ausweis B2 and an empty suffix gives SUM_AB2 in a BIA
            // table and SUM_B2 in a CF table.
            String varName = tmd.getTagName() + "_" + (tableType.equals("CF") || tableType.equals("DF")?"":"A") + WordUtils.toUpperCaseWithoutUmlaut(ausweis) + tmd.getSuffix();
            Object value = variablen.get(varName);
            if (value == null) {
                try {
                    // A tag without a usable default leaves the input null instead of failing.
                    value = tmd.getDefaultValue();
                } catch (IllegalArgumentException e) {}
            }
            localVariablen.put(varName, value);
            text = text.substring(0, matcher.start()) + varName + text.substring(matcher.end());
        }
    }

    /**
     * With setValue false, tags become variable names and the whole text is upper-cased. With
     * setValue true, the text keeps its case, and a tag whose looked-up value is a String is
     * inlined as that string in double quotes.
     */
    private String replaceVarNames(final String tableType, String text, final String ausweis, boolean setValue, Map<String, Object> variablen, Map<String, Object> localVariablen, final TagMetaData tagMetaData, Map<Object, Throwable> errors) {
        for(Matcher matcher = RunCollector.getTableValuePatternMatcher(text); matcher.find(); matcher = RunCollector.getTableValuePatternMatcher(text)) {
            TagMetaData tmd = new TagMetaData(matcher.group(), tagMetaData);
            String varName = tmd.getTagName() + "_" + (tableType.equals("CF") || tableType.equals("DF")?"":"A") + WordUtils.toUpperCaseWithoutUmlaut(ausweis) + tmd.getSuffix();
            if (setValue) {
                Object value = null;
                if (variablen != null) {
                    value = variablen.get(varName);
                }
                if (value != null && localVariablen != null) {
                    value = localVariablen.get(varName);
                }
                if (value instanceof String) {
                    varName = "\"" + value + "\"";
                }
            }
            text = text.substring(0, matcher.start()) + varName + text.substring(matcher.end());
        }

        if (setValue) {
            return text;
        }
        return text.toUpperCase();
    }

    private boolean initPosPlanElementeDaten(PPElement ppe, Map<String,Map<Object, XWPFTableRow>> rowTemplateList, Map<String, Object> tabellenDaten, boolean mitNullPositionen, TagMetaData tagMetaData, Map<Object, Throwable> errors) {
        // Returns whether this element or any descendant has data. With mitNullPositionen set, the
        // result is always true and nothing is cleared.
        boolean hasData = mitNullPositionen;
        Map<String, XWPFTableRow> rowTemplates = new HashMap<>();
        // Row templates are chosen per element. A Boolean visibility keeps the row when true; a
        // String is evaluated as a formula against tabellenDaten and keeps the row only on a
        // Boolean true, with failures recorded under the formula text. Visible rows under the same
        // template name overwrite each other.
        for(Map.Entry<String,Map<Object, XWPFTableRow>> entry : rowTemplateList.entrySet()) {
            for(Map.Entry<Object, XWPFTableRow> entry2 : entry.getValue().entrySet()) {
                Object visibility = entry2.getKey();
                if (visibility instanceof Boolean) {
                    if ((Boolean) visibility) {
                        rowTemplates.put(entry.getKey(), entry2.getValue());
                    }
                } else if (visibility instanceof String) {
                    // Tags in the visibility formula are named after this element's Ausweis, so
                    // one template can be shown or hidden per row.
                    String formel = replaceVarNames(ppe.getTableType(), visibility.toString(), ppe.getAusweis(), false, null, null, tagMetaData, errors);
                    try {
                        FormelParserElement fpe = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formel),
                                                                                    formelFunctions, parsedFormulas, true);
                        fpe.compute(tabellenDaten, ++task);
                        Object result = fpe.asNativeValue();
                        if (result instanceof Boolean) {
                            if ((Boolean) result) {
                                rowTemplates.put(entry.getKey(), entry2.getValue());
                            }
                        }
                    } catch(Exception e) {
                        errors.put(formel, e);
                    }
                }
            }
        }
        ppe.setRowTemplates(rowTemplates, tagMetaData, isDraft);
        ppe.setRowData(tabellenDaten, mitNullPositionen, tagMetaData);

        // Numbers start out as the Ausweis; reset may replace them afterwards by renumbering.
        ppe.setNummer(ppe.getAusweis());

        hasData |= ppe.hasData();
        // Every child is visited even when hasData is already true, because |= on a boolean does
        // not short-circuit and each child needs its own row data.
        for(DataElement ppeChild : ppe.getChildren()) {
            hasData |= initPosPlanElementeDaten((PPElement)ppeChild, rowTemplateList, tabellenDaten, mitNullPositionen, tagMetaData, errors);
        }

        // A subtree without data is cleared here, and the false result lets the parent decide
        // about itself.
        if (!hasData) {
            ppe.clear();
        }

        return hasData;
    }

    /**
     * Sets the number of each element whose Ausweis is a key in the map, anywhere in the tree; all
     * other elements keep their number.
     */
    private void resetNummerierung(PPElement ppe, Map<String, String> nnMap) {
        String nn = (nnMap == null ? null : nnMap.get(ppe.getAusweis()));
        if (nn != null) {
            ppe.setNummer(nn);
        }
        for(DataElement child : ppe.getChildren()) {
            resetNummerierung((PPElement)child, nnMap);
        }
    }

    /**
     * Collects, in pre-order, the Ausweis of each element that has data and a non-empty Ausweis.
     */
    private List<String> getNummerierung(PPElement ppe) {
        List<String> result = new ArrayList<>();
        if (!ppe.getAusweis().isEmpty() && ppe.hasData()) {
            result.add(ppe.getAusweis());
        }
        for(DataElement child : ppe.getChildren()) {
            result.addAll(getNummerierung((PPElement)child));
        }
        return result;
    }
}
