/*
 * Controller for the single GremienFunktion dialog opened from the Personen/Gremien/Funktionen
 * management. onInitContext prepares editValue and origValue from the caller's selection, then
 * picks the mode and caption from the operation code. insert, update and delete call the
 * PersonenGremienFunktionenService, close the dialog by popping the MAIN context and report the
 * result in the status bar. setServiceProvider must run before any of these actions.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

public class CtrlGremienFunktion extends B2SubCtrl {

  private ServiceProvider serviceProvider;

  /**
   * Required before insert, update or delete, which all dereference serviceProvider.
   */
  public void setServiceProvider(ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  public CtrlGremienFunktion() {
    super(ContextGremienFunktion.class);
  }

  @Override
  public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {

    // Other context types are ignored. The pattern binds the typed context used below, and the
    // dialog may only be opened from the management context or a RuntimeException is thrown.
    if (!(newContext instanceof ContextGremienFunktion context))
     return;

    // BackReference
    if (!(oldContext instanceof ContextPersonenGremienFunktionenVerwaltung contextPersonenGremienFunktionenVerwaltung))
     throw new RuntimeException("ungültiger Context: " + oldContext.getClass().getName());

    // No selection means a new entry: a fresh GremienFunktion gets the parent's Mandant, and
    // origValue starts as a clone of it.
    if (contextPersonenGremienFunktionenVerwaltung.selectedGremienFunktion == null) {
     // Insert Modus
     context.editValue = new GremienFunktion();

     // Mandant eintragen
     context.editValue.setMandant(contextPersonenGremienFunktionenVerwaltung.mandant.getMandant());
     context.origValue = PojoHelper.createPojoClone(context.editValue);
    } else {
     // origValue is the parent's selected object itself; only the clone in editValue is edited, so
     // the table's object is untouched by the form.
     context.origValue = contextPersonenGremienFunktionenVerwaltung.selectedGremienFunktion;
     context.editValue = PojoHelper.createPojoClone(context.origValue);
    }

    // Modus setzen
    if (opecod.equals("!addGremienFunktion"))
     context.setModeInsert();
    else if (opecod.equals("!updateGremienFunktion") || opecod.equals("!tblGremienFunktionDblClick"))
     context.setModeUpdate();
    else if (opecod.equals("!deleteGremienFunktion"))
     context.setModeDelete();
    else
     context.setModeShow();

    // The caption depends on the mode, so it is set afterwards. The mode comes from opecod alone,
    // not from the selection: the DblClick code gives update mode with Funktion ändern, and an
    // unknown code gives show mode.
    initDialogTitle(context);
  }

  /**
   * Checks run in the order insert, update, delete; any other mode gets Funktion anzeigen.
   */
  private void initDialogTitle(final ContextGremienFunktion context) {
    if (context.isModeInsert())
     context.setCaption("Funktion hinzufügen");
    else if (context.isModeUpdate())
     context.setCaption("Funktion ändern");
    else if (context.isModeDelete())
     context.setCaption("Funktion löschen");
    else
     context.setCaption("Funktion anzeigen");
   }

  /**
   * The object the service returns replaces editValue, so the status text shows the stored values.
   */
  private void doInsert(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    // Erstellen aufrufen
    context.editValue = serviceProvider.getPersonenGremienFunktionenService()
     .insertGremienFunktion(context.editValue);
  }

  private void doUpdate(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    // Aktualisieren aufrufen
    context.editValue = serviceProvider.getPersonenGremienFunktionenService()
     .updateGremienFunktion(context.editValue);
  }

  /**
   * Any service result is discarded; editValue still holds the deleted entry for the status text.
   */
  private void doDelete(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    // Löschen aufrufen
    serviceProvider.getPersonenGremienFunktionenService().deleteGremienFunktion(context.editValue);
  }

  /**
   * If the service throws, the exception propagates before popContext, so the dialog stays open
   * and no status text is set.
   */
  public void insert(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    this.doInsert(context);

    context.getWindow().popContext("MAIN");
    // For example, Funktion Vorsitz yields the status text Funktion "Vorsitz" erstellt.
    context.getWindow().setStatusText("Funktion \"" + context.editValue.getFunktion() + "\" erstellt.");
  }

  public void update(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    this.doUpdate(context);

    context.getWindow().popContext("MAIN");
    context.getWindow().setStatusText("Funktion \"" + context.editValue.getFunktion() + "\" geändert.");
  }

  public void delete(ContextGremienFunktion context)
    throws DatabaseException, ServiceValidationException {

    this.doDelete(context);

    context.getWindow().popContext("MAIN");
    context.getWindow().setStatusText("Funktion \"" + context.editValue.getFunktion() + "\" gelöscht.");
  }

}
