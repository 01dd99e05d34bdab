/*
 * Holds the shared state of the Leistungsdaten dialog bound to leistungsdatenVerwaltung.xml: user,
 * Mandant and Betrieb, the year list with its renderer and selection, the Leistungszahl tree and
 * table model with its row filter, the filter text and open topic lines, and the flags that show
 * or enable buttons. JahrListCellRenderer and LeistungsdatenRowFilter read several of these public
 * fields directly, so those fields must be filled before the list is rendered or the table is
 * filtered.
 */
package de.ixnovo.kondad2.client.leistungsdaten;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;

import javax.swing.ListCellRenderer;

public class ContextLeistungsdatenVerwaltung extends B2XmlContext {

  public User user;
  public Mandant mandant;
  public BetriebJahr betrieb;
  public BetriebJahr prevBetriebJahr;
  /**
   * The year list draws this period's Konsolidierungsjahr in bold; null means no year is bold.
   */
  public PeriodenStatus aktivePeriode;
  public PeriodenStatus periodenStatus;
  /**
   * Entries have the form Betrieb|Konsolidierungsjahr; JahrListCellRenderer shows the data icon
   * for a year whose pair is listed.
   */
  public List<String> leistungszahlenFlags;
  /**
   * Open years listed here are not recoloured black by JahrListCellRenderer; the list must be
   * non-null while years are rendered.
   */
  public List<String> abgeschlosseneKonsJahre;

  public LeistungszahlenTree lzTree;
  public LeistungszahlenTree origLzTree;
  public XmlTableModel<Leistungszahl> model;
  public LeistungsdatenRowFilter rowFilter;
  public Leistungszahl selectedValue;

  /**
   * Search text for LeistungsdatenRowFilter; null or empty disables text filtering.
   */
  public String filter;
  /**
   * Themen whose child Leistungszahl rows LeistungsdatenRowFilter shows.
   */
  public List<String> openLeistungszahlenLines;
  public Konsolidierungsjahr selectedJahr;

  public ListCellRenderer<?> listCellRenderer;
  public JahrListModel jahrListModel;
  public KondadListSelectionModel kondadListSelectionModel;
  /**
   * When false, LeistungsdatenRowFilter hides global Leistungszahlen.
   */
  public boolean isGrunddatenMode;
  public boolean isBtnSpeichernVisible;
  public boolean isBtnSpeichernEnabled;
  public boolean isBtnAnzeigenVisible;
  public boolean isBtnHinzufuegenVisible;
  public boolean isBtnAendernVisible;
  public boolean isBtnLoeschenVisible;
  public boolean isBtnCopyVisible;
  public boolean isBtnInitVisible;
  public boolean isBtnResetVisible;
  public boolean isBtnImportVisible;
  public boolean isBtnExportVisible;
  public Map<Object, Throwable> errorRows;

  public ContextLeistungsdatenVerwaltung() {
    super(DialogController.getInstance(), "leistungsdatenVerwaltung.xml");
  }
}
