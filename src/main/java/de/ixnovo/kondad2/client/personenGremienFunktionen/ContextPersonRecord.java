/*
 * Holds the state of the person record dialog bound to personRecord.xml: the Mandant and person
 * id, the record being edited with its Geschlecht choices, the table model of records with the
 * selected record and a list of records, and flags that show or enable the id field, edit fields
 * and record buttons.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;

import java.util.List;

public class ContextPersonRecord extends B2XmlContext {

  public Mandant mandant;
  public Long personid;

  public PersonRecord editValue;
  public List<Geschlecht> geschlechtList;
  public boolean isEditable;

  public PersonRecord selectedPersonRecord;
  public XmlTableModel<PersonRecord> personRecordModel;
  public List<PersonRecord> originPersonRecordList;

  public boolean isPersonIdVisible;
  public boolean isBtnSaveEnabled;
  public boolean isEdtEnabled;
  public boolean isBtnInsertRecordEnabled;
  public boolean isBtnCopyRecordEnabled;
  public boolean isBtnDeleteRecordEnabled;

  public ContextPersonRecord() {
    super(DialogController.getInstance(), "personRecord.xml");
  }
}
