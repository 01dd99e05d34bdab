/*
 * Controller for a table of BetriebJahr rows grouped by Betrieb, where each group gets a synthetic
 * parent row without a year that can be opened and closed. onInitContext runs only when the dialog
 * is entered from ContextKonzern: it copies user, mandant and period from that context, then sets
 * permissions, default filters and the model. Every later action re-runs part of a fixed chain on
 * the shared ContextBetriebVerwaltung: initModel, initCountBetriebe, initSelection,
 * initAbleitungsBegriffeFlags, initButtons. Each step reads what the earlier steps wrote: counts
 * need the model, flags need the final selection, and buttons need the flags.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.client.ableitungen.ContextAbleitungVerwaltung;
import de.ixnovo.kondad2.client.betriebsKonten.ContextBetriebKontenVerwaltung;
import de.ixnovo.kondad2.client.leistungsdaten.ContextLeistungsdatenVerwaltung;
import de.ixnovo.kondad2.client.main.konzern.ContextKonzern;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebDialogComparator;
import de.ixnovo.kondad2.shared.enumerations.AppMode;
import de.ixnovo.kondad2.shared.enumerations.KonsolidierungsArt;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;

import javax.swing.Icon;

/**
 * Bound to ContextBetriebVerwaltung; every public method receives that context and keeps all
 * dialog state in it rather than in fields.
 */
public class CtrlBetriebVerwaltung extends B2SubCtrl {

    /**
     * Injected through the setter and used unguarded from onInitContext on, so it must be set
     * before the dialog is opened.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public CtrlBetriebVerwaltung() {
        super(ContextBetriebVerwaltung.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws LizenzException, DatabaseException, ServiceValidationException {
        ContextBetriebVerwaltung contextBetriebVerwaltung = (ContextBetriebVerwaltung) newContext;
        if (oldContext instanceof ContextKonzern) {
            ContextKonzern contextKonzern = (ContextKonzern) oldContext;
            contextBetriebVerwaltung.user = contextKonzern.user;
            contextBetriebVerwaltung.mandant = contextKonzern.mandant;
            contextBetriebVerwaltung.periodenStatus = contextKonzern.periodenStatus;

            contextBetriebVerwaltung.isBtnKonsArtVVisible = true;
            contextBetriebVerwaltung.isBtnKonsArtEVisible = contextBetriebVerwaltung.mandant.getAppmode() == AppMode.GA;
            contextBetriebVerwaltung.isBtnKonsArtKVisible = true;
            contextBetriebVerwaltung.isBtnKonsArtNVisible = contextBetriebVerwaltung.mandant.getAppmode() == AppMode.KR;
            contextBetriebVerwaltung.isBtnKonsArtFVisible = contextBetriebVerwaltung.mandant.getAppmode() == AppMode.KR;

            contextBetriebVerwaltung.darfKonzernVerwalten = serviceProvider.getBerechtigungsService().darfKonzernVerwalten(contextBetriebVerwaltung.user, contextBetriebVerwaltung.mandant);
            contextBetriebVerwaltung.darfKonzernAnzeigen = serviceProvider.getBerechtigungsService().darfKonzernAnzeigen(contextBetriebVerwaltung.user, contextBetriebVerwaltung.mandant);
            // Keyed by the year so initButtons can look up the closed state of the selected row's
            // year; Collectors.toMap throws IllegalStateException if the service returns two
            // entries with the same year.
            contextBetriebVerwaltung.konsJahrMap = serviceProvider.getPeriodenService().getAllKonsolidierungsJahre(contextBetriebVerwaltung.mandant).stream()
                    .collect(
                            Collectors.toMap(
                                    Konsolidierungsjahr::getKonsolidierungsJahr,
                                    k -> k
                            )
                    );
            // Without manage permission the context stays in its default mode, and initButtons
            // also hides every editing button.
            if(contextBetriebVerwaltung.darfKonzernVerwalten) {
                contextBetriebVerwaltung.setModeUpdate();
            }
            contextBetriebVerwaltung.openBetriebLines = new ArrayList<>();
            contextBetriebVerwaltung.countBetriebe = new HashMap<>();
            // The filter keeps a reference to this context, so it sees later changes to
            // selectedKonsArt.
            contextBetriebVerwaltung.rowFilter = new BetriebJahrRowFilter(contextBetriebVerwaltung);
            contextBetriebVerwaltung.selectedKonsArt = new HashSet<>();
            // Default filter: GA mode preselects v, V, VV, E, K and F; any other mode preselects
            // V, K, F and N.
            if( contextBetriebVerwaltung.mandant.getAppmode() == AppMode.GA) {
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.v.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.V.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.VV.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.E.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.K.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.F.name());
            }
            else {
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.V.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.K.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.F.name());
                contextBetriebVerwaltung.selectedKonsArt.add(KonsolidierungsArt.N.name());
            }

            // Order matters: initCountBetriebe walks the model built by initModel, and initButtons
            // reads ableitungsBegriffeFlags, which initModel sets at its end.
            initModel(contextBetriebVerwaltung);
            initCountBetriebe(contextBetriebVerwaltung);
            initButtons(contextBetriebVerwaltung);
        }
    }

    @Override
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws ServiceValidationException {
        try {
            ContextBetriebVerwaltung context = (ContextBetriebVerwaltung) newContext;
            // Index in the old model, taken before initModel replaces it; it is -1 when nothing is
            // selected.
            int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
            initModel(context);
            initCountBetriebe(context);
            // After an insert, the row at the old index in the new model becomes the selection,
            // whatever BetriebJahr now stands there.
            if (opecod.equals("!insert")) {
                context.selectedValue = selectedRow == -1 ? null : context.model.getRowValue(selectedRow);
            } else if (opecod.equals("!delete")) {
                if (context.model.getRowCount() > 0) {
                    // After a delete, the row before the old index is chosen and clamped into
                    // range. Example: the old index is 3 of 10 rows, so index 2 is chosen; an old
                    // index of 0 becomes -1, which is clamped to 0.
                    if (--selectedRow < 0) {
                        selectedRow = 0;
                    }
                    if (selectedRow >= context.model.getRowCount()) {
                        selectedRow = context.model.getRowCount() - 1;
                    }
                    context.selectedValue = context.model.getRowValue(selectedRow);
                    // a parent row (without year) is skipped in favour of the next row
                    if (context.selectedValue.getKonsolidierungsjahr() == null && selectedRow < context.model.getRowCount() - 1) {
                        context.selectedValue = context.model.getRowValue(selectedRow + 1);
                    }
                } else {
                    context.selectedValue = null;
                }
            } else {
                // otherwise the selection is the reloaded model's row of the same BetriebJahr
                selectedRow = context.model.getRowIndexFrom(context.selectedValue);
                context.selectedValue = selectedRow == -1 ? null : context.model.getRowValue(selectedRow);
            }

            initSelection(context);
            initAbleitungsBegriffeFlags(context);
            initButtons(context);
        } catch (DatabaseException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the table from scratch. The three flag lists hold "betrieb|jahr" strings, which the
     * column getters test with contains.
     */
    private void initModel(ContextBetriebVerwaltung context) throws DatabaseException, ServiceValidationException {
        context.betriebJahreMitKontenList = serviceProvider.getBetriebService().getBetriebJahreMitKonten(context.mandant);
        context.leistungszahlenFlags = serviceProvider.getLeistungszahlenService().getLeistungszahlenFlags(context.mandant);
        context.ableitungenFlags = serviceProvider.getAbleitungService().getAbleitungFlags(context.mandant);
        // The comparator passed here is BetriebDialogComparator; the loop below adds rows without
        // regard to order.
        context.model = new XmlTableModel<>(new ArrayList(), BetriebDialogComparator.getInstance());
        // per Betrieb a parent row without year is added; its label comes from the year
        // of the current period, otherwise from the last year
        BetriebJahr bjParent = null;
        BetriebJahr bjRightChild = null;
        BetriebJahr bjLastChild = null;
        // Assumes the rows of one Betrieb arrive one after another. A Betrieb that reappears after
        // another Betrieb starts a second group with its own parent row.
        for (BetriebJahr bj : serviceProvider.getBetriebService().getAllBetriebJahre(context.mandant)) {
            // A change of Betrieb closes the previous group: its parent row is added and labelled
            // before a new parent is cloned from the first row of the next group.
            if (bjParent == null || !bj.getBetrieb().equals(bjParent.getBetrieb())) {
                if (bjParent != null) {
                    context.model.addRowValue(bjParent);
                    if (bjRightChild != null) {
                        // Example: the years are 2021, 2022 and 2023 and the current period is
                        // 2022, so the label comes from the 2022 row. With period 2024 none
                        // matches and the 2023 row, the last one seen, gives the label.
                        bjParent.setBezeichnung(bjRightChild.getBezeichnung());
                    } else if (bjLastChild != null) {
                        bjParent.setBezeichnung(bjLastChild.getBezeichnung());
                    }
                }

                // The clone keeps the Betrieb of the first row but has a null year; a null year is
                // how every other method recognises a parent row.
                bjParent = PojoHelper.createPojoClone(bj);
                bjParent.setKonsolidierungsjahr(null);
                bjRightChild = null;
                bjLastChild = null;
            }

            context.model.addRowValue(bj);

            // Without a periodenStatus, no row is taken as the current one, so only the last row
            // can give the label.
            if (context.periodenStatus != null && context.periodenStatus.getKonsolidierungsJahr().equals(bj.getKonsolidierungsjahr())) {
                bjRightChild = bj;
            }

            bjLastChild = bj;
        }

        // Closes the final group, which the loop leaves open. An empty result adds no rows.
        if (bjParent != null) {
            context.model.addRowValue(bjParent);
            if (bjRightChild != null) {
                bjParent.setBezeichnung(bjRightChild.getBezeichnung());
            } else if (bjLastChild != null) {
                bjParent.setBezeichnung(bjLastChild.getBezeichnung());
            }
        }

        // Drops a selection that no longer exists after the reload, for example a deleted row.
        if (context.selectedValue != null && context.model.getRowIndexFrom(context.selectedValue) == -1) {
            context.selectedValue = null;
        }

        initAbleitungsBegriffeFlags(context);
    }

    /**
     * For no selection the list is empty, so the Ableitungen button can't be enabled. Otherwise a
     * clone with Betrieb "-----" is queried, leaving the selected row itself untouched;
     * initButtons then looks for "-----|" plus the selected year in the result.
     */
    private void initAbleitungsBegriffeFlags(ContextBetriebVerwaltung context) throws DatabaseException {
        if (context.selectedValue == null) {
            context.ableitungsBegriffeFlags = new ArrayList<>();
        } else {
            BetriebJahr selectedValue = PojoHelper.createPojoClone(context.selectedValue);
            selectedValue.setBetrieb("-----");

            context.ableitungsBegriffeFlags = serviceProvider.getAbleitungService().getAbleitungFlags(selectedValue);
        }
    }

    /**
     * Clears a selection hidden by the text filter or by the KonsolidierungsArt checkboxes.
     * Whether the row's group is open is not checked.
     */
    private void initSelection(ContextBetriebVerwaltung context) {
        if (context.selectedValue != null) {
            if (!context.rowFilter.matchesFilter(context, context.selectedValue) || !context.rowFilter.matchesKonsArt(context, context.selectedValue)) {
                context.selectedValue = null;
            }
        }
    }

    /**
     * Derives every button and column flag from the app mode, the permission and the selected row.
     * A parent row counts as no valid selection.
     */
    private void initButtons(ContextBetriebVerwaltung context) throws DatabaseException {
        boolean isValidSelectedValue = context.selectedValue != null && context.selectedValue.getKonsolidierungsjahr() != null;
        String kaText = context.selectedValue == null ? null : getKaText(context, context.selectedValue);
        AppMode appMode = context.mandant.getAppmode();
        // The && chain stops before contains when nothing valid is selected, so a null kaText is
        // never passed then. contains tests for a substring, so in GA the names V, VV and v match
        // "VVv", and in KR K, E and F match "KEF".
        context.isBtnKontenplanVisible = context.darfKonzernVerwalten && isValidSelectedValue && (
                (appMode == AppMode.GA && "VVv".contains(kaText)) ||
                        (appMode == AppMode.KR && "KEF".contains(kaText))
        );

        context.isBtnAbleitungenVisible = context.darfKonzernVerwalten && isValidSelectedValue && appMode == AppMode.KR && !"FN".contains(kaText);
        // Read only when the button is visible, which guarantees a non-null selection.
        context.isBtnAbleitungenEnabled = context.isBtnAbleitungenVisible && context.ableitungsBegriffeFlags.contains("-----|" + context.selectedValue.getKonsolidierungsjahr());

        context.isBtnLeistungsplanVisible = context.darfKonzernVerwalten && isValidSelectedValue && appMode == AppMode.KR && !"FN".contains(kaText);

        context.isColumnBruttoVisible = appMode == AppMode.GA;
        context.isColumnAbleitungVisible = appMode == AppMode.KR;
        context.isColumnLeistungsplanVisible = appMode == AppMode.KR;

        // GA allows editing for every KonsolidierungsArt; KR only for K, F and N.
        context.isBtnAendernVisible = context.darfKonzernVerwalten && isValidSelectedValue && (
                (appMode == AppMode.GA) ||
                        (appMode == AppMode.KR && "KFN".contains(kaText))
        );
        // Editing is also hidden when the year is missing from konsJahrMap or that year is closed.
        if (context.isBtnAendernVisible) {
            Konsolidierungsjahr konsJahr = context.konsJahrMap.get(context.selectedValue.getKonsolidierungsjahr());
            context.isBtnAendernVisible = konsJahr != null && !konsJahr.isAbgeschlossen();
        }
    }

    /**
     * Counts, per Betrieb, the year rows passing both filters. Parent rows add nothing but still
     * put a 0 entry, so every Betrieb in the model has a key. Example: three years with one
     * filtered out gives 2.
     */
    private void initCountBetriebe(ContextBetriebVerwaltung context) {
        context.countBetriebe.clear();
        for (BetriebJahr bj : context.model.rowValues()) {
            Integer count = context.countBetriebe.get(bj.getBetrieb());
            if (count == null) {
                count = 0;
            }

            if (bj.getKonsolidierungsjahr() != null && context.rowFilter.matchesFilter(context, bj) && context.rowFilter.matchesKonsArt(context, bj)) {
                count++;
            }

            context.countBetriebe.put(bj.getBetrieb(), count);
        }
    }

    /**
     * Runs when the user selects a row; the flags go first because initButtons reads them.
     */
    public void selectionChanged(ContextBetriebVerwaltung context) throws DatabaseException {
        initAbleitungsBegriffeFlags(context);
        initButtons(context);
    }

    /**
     * The action object is a comma-separated list of enum names, each toggled in or out of
     * selectedKonsArt. Example: "V,VV" with only V selected removes V and adds VV. valueOf matches
     * case-sensitively, so v and V are separate entries.
     */
    public void kartChanged(ContextBetriebVerwaltung context) throws DatabaseException, ServiceValidationException {
        String attrib = (String) context.getAction().getActionObject();
        for (String konsArtAttrib : attrib.split(",", -1)) {
            KonsolidierungsArt konsArt = KonsolidierungsArt.valueOf(konsArtAttrib);
            if (konsArt != null) {
                if (context.selectedKonsArt.contains(konsArt.name())) {
                    context.selectedKonsArt.remove(konsArt.name());
                } else {
                    context.selectedKonsArt.add(konsArt.name());
                }
            }
        }

        // Counts come before the selection check, and the selection check before flags and
        // buttons, so everything reflects the new filter.
        initCountBetriebe(context);
        initSelection(context);
        initAbleitungsBegriffeFlags(context);
        initButtons(context);
    }

    /**
     * Opens the edit dialog only for a year row; a parent row or no selection does nothing. The
     * three methods below follow the same rule for their dialogs.
     */
    public void update(ContextBetriebVerwaltung context) {
        if (context.selectedValue != null && context.selectedValue.getKonsolidierungsjahr() != null) {
            context.getWindow().pushContext("MAIN", new ContextBetriebAendern());
        }
    }

    public void kontenplan(ContextBetriebVerwaltung context) {
        if (context.selectedValue != null && context.selectedValue.getKonsolidierungsjahr() != null) {
            context.getWindow().pushContext("MAIN", new ContextBetriebKontenVerwaltung());
        }
    }

    public void ableitungen(ContextBetriebVerwaltung context) {
        if (context.selectedValue != null && context.selectedValue.getKonsolidierungsjahr() != null) {
            context.getWindow().pushContext("MAIN", new ContextAbleitungVerwaltung());
        }
    }

    public void leistungszahlenplan(ContextBetriebVerwaltung context) {
        if (context.selectedValue != null && context.selectedValue.getKonsolidierungsjahr() != null) {
            context.getWindow().pushContext("MAIN", new ContextLeistungsdatenVerwaltung());
        }
    }

    /**
     * Full reload without the index-based selection restore of onUpdateContext: the old selection
     * survives only if the new model contains it and it passes the filters.
     */
    public void search(ContextBetriebVerwaltung context) throws DatabaseException, ServiceValidationException {
        initModel(context);
        initCountBetriebe(context);
        initSelection(context);
        initAbleitungsBegriffeFlags(context);
        initButtons(context);
    }

    /**
     * When no group is open, every parent row's Betrieb is opened; when at least one is open, all
     * are closed. Example: two of five open closes all five.
     */
    public void toggleAll(ContextBetriebVerwaltung context) throws DatabaseException {
        if (context.openBetriebLines.isEmpty()) {
            for (int i = 0; i < context.model.getRowCount(); i++) {
                BetriebJahr bj = context.model.getRowValue(i);
                if (bj.getKonsolidierungsjahr() == null) {
                    context.openBetriebLines.add(bj.getBetrieb());
                }
            }
        } else {
            context.openBetriebLines.clear();
        }

        initSelection(context);
        initAbleitungsBegriffeFlags(context);
        initButtons(context);
    }

    /**
     * Toggles only the Betrieb of a BetriebJahr action object; any other object leaves the groups
     * as they are but still refreshes the selection and buttons.
     */
    public void toggleDetail(ContextBetriebVerwaltung context) throws DatabaseException {
        Object o = context.getAction().getActionObject();
        if (o instanceof BetriebJahr) {
            BetriebJahr bj = (BetriebJahr) o;
            if (context.openBetriebLines.contains(bj.getBetrieb())) {
                context.openBetriebLines.remove(bj.getBetrieb());
            } else {
                context.openBetriebLines.add(bj.getBetrieb());
            }
        }

        initSelection(context);
        initAbleitungsBegriffeFlags(context);
        initButtons(context);
    }

    /**
     * A double click edits the row only when the edit button would be shown; otherwise it just
     * refreshes.
     */
    public String getDbClickAction(ContextBetriebVerwaltung context) {
        if (context.isBtnAendernVisible)
            return "!update";
        return "REFR";
    }

    public boolean getKonsArt(ContextBetriebVerwaltung context, String attrib) {
        // The attribute is uppercased before the lookup, so "vv" and "VV" both test "VV".
        return context.selectedKonsArt.contains(attrib.toUpperCase());
    }

    /**
     * Intentionally stores nothing: selectedKonsArt changes only in onInitContext and kartChanged.
     */
    public void setKonsArt(ContextBetriebVerwaltung context, String attrib, boolean value) {
    }

    /**
     * A plus icon means nothing is open, so a click opens all groups.
     */
    public Icon getButtonIconAll(ContextBetriebVerwaltung context) {
        return context.openBetriebLines.isEmpty()
                ? Images.IMG_PLUS_8x8
                : Images.IMG_MINUS_8x8;
    }

    public Icon getButtonIcon(ContextBetriebVerwaltung context, BetriebJahr value) {
        return context.openBetriebLines.contains(value.getBetrieb())
                ? Images.IMG_MINUS_8x8
                : Images.IMG_PLUS_8x8;
    }

    public String getButtonName(BetriebJahr value) {
        // The name follows BetriebJahr's hashCode, so rows with equal hash codes get the same
        // button name.
        return "btn" + value.hashCode();
    }

    public String getButtonName2(BetriebJahr value) {
        return "btn2" + value.hashCode();
    }

    /**
     * Parent rows show no mark; year rows show "X" when the brutto flag is true.
     */
    public String getBruttoText(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return null;
        return value.getBrutto() ? "X" : null;
    }

    public String getKpText(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return null;
        // Example key: Betrieb B1 and year 2022 are looked up as "B1|2022". The two getters below
        // use the same key format.
        return context.betriebJahreMitKontenList.contains(value.getBetrieb() + "|" + value.getKonsolidierungsjahr()) ? "X" : null;
    }

    public String getBwText(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return null;
        return context.ableitungenFlags.contains(value.getBetrieb() + "|" + value.getKonsolidierungsjahr()) ? "X" : null;
    }

    public String getLpText(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return null;
        return context.leistungszahlenFlags.contains(value.getBetrieb() + "|" + value.getKonsolidierungsjahr()) ? "X" : null;
    }

    /**
     * Null for parent rows and for rows without a KonsolidierungsArt; otherwise the enum name that
     * initButtons tests.
     */
    public String getKaText(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return null;
        if (value.getKonsolidierungsart() == null)
            return null;
        return value.getKonsolidierungsart().name();
    }

    public String getBezeichnung(ContextBetriebVerwaltung context, BetriebJahr value) {
        // An open group with at least one visible year row shows an empty parent label; a closed
        // or fully filtered group shows the label set in initModel. The unboxing relies on
        // initCountBetriebe having put a key for every Betrieb.
        if (value.getKonsolidierungsjahr() == null && context.openBetriebLines.contains(value.getBetrieb()) && context.countBetriebe.get(value.getBetrieb()) > 0) {
            return null;
        }
        return value.getBezeichnung();
    }

    /**
     * Parent rows are bold to set them apart from their year rows.
     */
    public Font getFont(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() == null)
            return LookAndFeel.getInstance().getDefaultFontBold();
        return LookAndFeel.getInstance().getDefaultFont();
    }

    public boolean isBtnDetailVisible(ContextBetriebVerwaltung context, BetriebJahr value) {
        if (value.getKonsolidierungsjahr() != null)
            return false;

        // Hides the toggle for a group whose year rows are all filtered out; if no count exists
        // for the Betrieb, the toggle stays visible.
        Integer count = context.countBetriebe.get(value.getBetrieb());
        if (count != null && count == 0) {
            return false;
        }

        return true;
    }
}
