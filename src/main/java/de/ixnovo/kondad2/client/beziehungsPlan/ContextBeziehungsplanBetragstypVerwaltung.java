/*
 * Holds the mutable state of the Beziehungsplan and Betragstyp dialog as public fields that other
 * code reads and writes directly. The constructor passes the DialogController singleton and the
 * dialog's XML file name to B2XmlContext. Each of the two row filters keeps a reference to this
 * context and reads beziehungsplanFilter or betragstypFilter on every row check. A change to
 * either string therefore affects which rows the filters keep from then on, without creating new
 * filter objects.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BeziehungsplanZeilenTree;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;

import javax.swing.ListCellRenderer;

public class ContextBeziehungsplanBetragstypVerwaltung extends B2XmlContext {

    public User user;
    public Mandant mandant;

    public Konsolidierungsjahr prevKonsJahr;
    public PeriodenStatus aktivePeriode;
    public PeriodenStatus periodenStatus;

    public List<String> beziehungsplanFlags;
    public List<String> betragstypFlags;
    public List<String> abgeschlosseneKonsJahre;

    public XmlTableModel<? extends Object> model;

    public BeziehungsplanZeilenTree bzTree;
    public BeziehungsplanZeilenTree origBzTree;
    /**
     * Built with a reference to this context, so it reads beziehungsplanFilter live.
     */
    public BeziehungsplanRowFilter beziehungsplanRowFilter;

    public List<Betragstyp> betragstypList;
    public List<Betragstyp> origBetragstypList;
    public BetragstypRowFilter betragstypRowFilter;
    /**
     * Searched for in each Beziehungsplan row; null or empty keeps every row.
     */
    public String beziehungsplanFilter;
    /**
     * Searched for in each Betragstyp row; null or empty keeps every row.
     */
    public String betragstypFilter;

    public Konsolidierungsjahr selectedJahr;
    public ListCellRenderer<?> listCellRenderer;
    public JahrListModel jahrListModel;
    public KondadListSelectionModel kondadListSelectionModel;
    public String selectedPage;
    public Map<String, String> pageList;
    public String includeFile;
    public boolean isEdtFilterBezPlanVisible;
    public boolean isEdtFilterBetrTypVisible;
    public boolean isBtnSpeichernVisible;
    public boolean isBtnSpeichernEnabled;
    public boolean isBtnCopyVisible;
    public boolean isBtnResetVisible;
    public boolean isBtnImportVisible;
    public boolean isBtnExportVisible;

    public Map<Object, Throwable> errorRows;

    public ContextBeziehungsplanBetragstypVerwaltung () {
        // The DialogController singleton must already be obtainable here, since it is fetched
        // during construction.
        super(DialogController.getInstance(), "beziehungsplanBetragtypVerwaltung.xml");
    }
}
