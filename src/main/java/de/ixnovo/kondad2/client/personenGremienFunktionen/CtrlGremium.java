/*
 * Controller for the single Gremium dialog opened from the Personen/Gremien/Funktionen management.
 * onInitContext builds editValue and origValue from the parent's selected Gremium, or from a new
 * one for the Mandant, then sets the mode and caption from the operation code. insert, update and
 * delete each call the PersonenGremienFunktionenService first, then pop the MAIN context and set a
 * status line. The service provider must be injected before these run.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

public class CtrlGremium extends B2SubCtrl {

   private ServiceProvider serviceProvider;

   /**
    * Required before insert, update or delete, which all dereference serviceProvider.
    */
   public void setServiceProvider(ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
   }

   public CtrlGremium() {
    super(ContextGremium.class);
   }

   @Override
   public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {

    // Only a ContextGremium is prepared, and only when it is opened from the management context;
    // any other caller causes a RuntimeException.
    if (!(newContext instanceof ContextGremium context))
     return;

    // BackReference
    if (!(oldContext instanceof ContextPersonenGremienFunktionenVerwaltung contextPersonenGremienFunktionenVerwaltung))
     throw new RuntimeException("ungültiger Context: " + oldContext.getClass().getName());

    // Insert case: the new Gremium takes the parent's Mandant, and origValue is a clone, so both
    // start equal.
    if (contextPersonenGremienFunktionenVerwaltung.selectedGremium == null) {
     // Insert Modus
     context.editValue = new Gremium();

     // Mandant eintragen
     context.editValue.setMandant(contextPersonenGremienFunktionenVerwaltung.mandant.getMandant());
     context.origValue = PojoHelper.createPojoClone(context.editValue);
    } else {
     // Edit case: origValue stays the selected row object, and the form works on the clone in
     // editValue.
     context.origValue = contextPersonenGremienFunktionenVerwaltung.selectedGremium;
     context.editValue = PojoHelper.createPojoClone(context.origValue);
    }

    // Modus setzen
    if (opecod.equals("!addGremium"))
     context.setModeInsert();
    else if (opecod.equals("!updateGremium") || opecod.equals("!tblGremiumDblClick"))
     context.setModeUpdate();
    else if (opecod.equals("!deleteGremium"))
     context.setModeDelete();
    else
     context.setModeShow();

    // Runs after the mode is set because the caption reads it. The mode follows opecod only:
    // !tblGremiumDblClick gives update and Gremium ändern, and an unknown code gives show and
    // Gremium anzeigen.
    initDialogTitle(context);
   }

   private void initDialogTitle(final ContextGremium context) {
    if (context.isModeInsert())
     context.setCaption("Gremium hinzufügen");
    else if (context.isModeUpdate())
     context.setCaption("Gremium ändern");
    else if (context.isModeDelete())
     context.setCaption("Gremium löschen");
    else
     context.setCaption("Gremium anzeigen");
   }

   /**
    * editValue is replaced by the object the service returns.
    */
   private void doInsert(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    // Erstellen aufrufen
    context.editValue = serviceProvider.getPersonenGremienFunktionenService()
     .insertGremium(context.editValue);
   }

   private void doUpdate(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    // Aktualisieren aufrufen
    context.editValue = serviceProvider.getPersonenGremienFunktionenService()
     .updateGremium(context.editValue);
   }

   /**
    * Nothing is returned; editValue keeps the removed Gremium so its name can be reported.
    */
   private void doDelete(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    // Löschen aufrufen
    serviceProvider.getPersonenGremienFunktionenService().deleteGremium(context.editValue);
   }

   /**
    * A failing service call throws before popContext, leaving the dialog open without status text.
    */
   public void insert(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    this.doInsert(context);

    context.getWindow().popContext("MAIN");
    // For example, Gremium Vorstand yields the status text Gremium "Vorstand" erstellt.
    context.getWindow().setStatusText("Gremium \"" + context.editValue.getGremium() + "\" erstellt.");
   }

   public void update(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    this.doUpdate(context);

    context.getWindow().popContext("MAIN");
    context.getWindow().setStatusText("Gremium \"" + context.editValue.getGremium() + "\" geändert.");
   }

   /**
    * Same order as insert and update: service call, then close, then status text.
    */
   public void delete(ContextGremium context)
    throws DatabaseException, ServiceValidationException {

    this.doDelete(context);

    context.getWindow().popContext("MAIN");
    context.getWindow().setStatusText("Gremium \"" + context.editValue.getGremium() + "\" gelöscht.");
   }
}
