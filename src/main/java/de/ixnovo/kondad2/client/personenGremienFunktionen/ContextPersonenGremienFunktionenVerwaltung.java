/*
 * Shared state of the Personen, Gremien and Funktionen management dialog bound to
 * personenGremienFunktionenVerwaltung.xml. Each of the three tables has its own group of selected
 * row, table model, row filter and filter text, and pageList with selectedPage decides which table
 * page is shown. CtrlGremium and CtrlGremienFunktion read mandant and the selected Gremium or
 * GremienFunktion when they open their dialogs; a null selection makes them create a new entry.
 * The remaining flags show or hide filter fields and buttons.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;

public class ContextPersonenGremienFunktionenVerwaltung extends B2XmlContext {

  public User user;
  /**
   * Must be set before a Gremium or Funktion dialog opens for a new entry, because the controllers
   * call mandant.getMandant() without a null check.
   */
  public Mandant mandant;

  public PersonRecord selectedPerson;
  public XmlTableModel<PersonRecord> personModel;
  public PersonRowFilter personRowFilter;
  public String personFilter;
  public List<Long> openPersonLines;
  public Map<Long, Integer> countPersonRecords;
  public List<PersonRecord> actPersonRecordList;

  /**
   * Null when a Gremium dialog opens makes CtrlGremium start with a new Gremium.
   */
  public Gremium selectedGremium;
  public XmlTableModel<Gremium> gremiumModel;
  public GremiumRowFilter gremiumRowFilter;
  public String gremiumFilter;

  /**
   * Null when a Funktion dialog opens makes CtrlGremienFunktion start with a new GremienFunktion.
   */
  public GremienFunktion selectedGremienFunktion;
  public XmlTableModel<GremienFunktion> gremienFunktionModel;
  public GremienFunktionRowFilter gremienFunktionRowFilter;
  public String gremienFunktionFilter;

  public String selectedPage;
  /**
   * Maps the page titles to their table include files; selectedPage picks the one shown.
   */
  public Map<String, String> pageList;

  public String includeFile;

  public boolean isEdtFilterPersonVisible;
  public boolean isEdtFilterGremiumVisible;
  public boolean isEdtFilterGremienFunktionVisible;

  public boolean isBtnPersonErstellenVisible;
  public boolean isBtnPersonAendernVisible;
  public boolean isBtnPersonLoeschenVisible;
  public boolean isBtnGremiumErstellenVisible;
  public boolean isBtnGremiumAendernVisible;
  public boolean isBtnGremiumLoeschenVisible;
  public boolean isBtnGremienFunktionErstellenVisible;
  public boolean isBtnGremienFunktionAendernVisible;
  public boolean isBtnGremienFunktionLoeschenVisible;
  public boolean isBtnImportVisible;
  public boolean isBtnExportVisible;

  public ContextPersonenGremienFunktionenVerwaltung() {
    super(DialogController.getInstance(), "personenGremienFunktionenVerwaltung.xml");
  }
}
