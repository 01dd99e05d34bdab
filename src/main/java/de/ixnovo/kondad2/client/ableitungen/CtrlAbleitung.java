/*
 * Runs the edit dialog for one Ableitung. onInitContext runs when the dialog context replaces the
 * list context. It copies the shared state, clones the selection or builds a new entry, sets mode
 * and caption from opecod, and then sets the input flags. insert and update validate all formulas,
 * with the edited value in place of its list entry, before returning to "MAIN". delete only
 * returns.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.List;

public class CtrlAbleitung extends B2SubCtrl {

	private ServiceProvider serviceProvider;
	
	/**
	 * @param serviceProvider the serviceProvider to set
	 */
	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public CtrlAbleitung() {
		super(ContextAbleitung.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException {
		if( newContext instanceof ContextAbleitung ) {
			ContextAbleitung context = (ContextAbleitung)newContext;

			if( oldContext instanceof ContextAbleitungVerwaltung ) {
				ContextAbleitungVerwaltung parentContext = (ContextAbleitungVerwaltung)oldContext;
				context.user = parentContext.user;
				context.mandant = parentContext.mandant;
				context.betrieb = parentContext.betrieb;
				context.isGrunddatenMode = parentContext.isGrunddatenMode;
				context.caption = context.isGrunddatenMode? "Ableitungsbegriff":"Ableitung";
				context.abList = parentContext.abList;
				
				if( parentContext.selectedValue != null ) {
					// editValue starts as a clone made by PojoHelper from the selection, not as
					// the list object itself.
					context.editValue = PojoHelper.createPojoClone(parentContext.selectedValue);
				}
				
				// neu initialisieren
				if( context.editValue == null ) {
					context.editValue = new Ableitung();
					// context.mandant and context.betrieb must be non-null here, because the new
					// entry takes its keys from them.
					context.editValue.setMandant(context.mandant.getMandant());
					context.editValue.setBetrieb(context.betrieb.getBetrieb());
					context.editValue.setKonsolidierungsJahr(context.betrieb.getKonsolidierungsjahr());
				}

				// neuen Modus setzen
				if( opecod.equals("!insert") ) {
					context.setModeInsert();
					context.setCaption(context.caption+" hinzufügen");
					// The name is cleared so that an insert started from a selected row copies its
					// other fields but not its name.
					context.editValue.setName(null);
				}
				else if( opecod.equals("!update") ) { 
					context.setModeUpdate();
					context.setCaption(context.caption+" ändern");
				}
				else if( opecod.equals("!delete") ) { 
					context.setModeDelete();
					context.setCaption(context.caption+" löschen");
				}
			}
			
			// Buttons initialisieren
			initButtons(context);
		}
	}
	
	/**
	 * Example: in Grunddaten mode on insert, name and Bezeichnung are editable and the formula is
	 * hidden. Outside it, on update, only the formula is visible and editable. In delete mode
	 * nothing is editable.
	 */
	private void initButtons(ContextAbleitung context) {
		boolean isInsOrUpd = context.isModeInsert() || context.isModeUpdate();
		context.isEdtNameEnabled = isInsOrUpd && context.isGrunddatenMode;
		context.isEdtBezeichnungEnabled = isInsOrUpd && context.isGrunddatenMode;
		context.isEdtFormelEnabled = isInsOrUpd && !context.isGrunddatenMode;
		context.isEdtFormelVisible = !context.isGrunddatenMode;
	}

	private void validateFormel(ContextAbleitung context) throws ServiceValidationException, DatabaseException {
		// Die Werte im Edit-Dialog sind sozusagen nur Klone aus der Kollektion. Daher muss erst ermittelt werden, zu welchem Objekt der Kollektion diese 
		// Clone gehören und dann die Formel-Prüfung mit aktualisierter Kollektion durchgeführt werden.
		List<Ableitung> abList = new ArrayList<Ableitung>(context.abList);
		// remove relies on Ableitung.equals. If that matches the original entry, the edited clone
		// takes its place. Otherwise both end up in the list that is checked.
		abList.remove(context.editValue);
		abList.add(context.editValue);
		
		// Throws ServiceValidationException when a formula fails. context.abList itself is not
		// changed here.
		serviceProvider.getAbleitungService().validateAbleitungFormeln(context.user, context.betrieb, abList);
	}
	
	public void insert(ContextAbleitung context) throws ServiceValidationException, DatabaseException {
		try {
			validateFormel(context);
			// The success text is set only when validation passed. After a failure the catch
			// replaces it with the error message.
			context.getWindow().setStatusText(context.caption+" hinzugefügt.");
		}
		catch (ServiceValidationException e) {
			// The dialog stays open, so the entry can be corrected.
			context.getWindow().setStatusText(e.getMessage());
			return;
		}
		// Reached only after validation succeeded, because the catch returns early.
		context.getWindow().popContext("MAIN");
	}
	
	public void update(ContextAbleitung context) throws DatabaseException {
		try {
			validateFormel(context);
			context.getWindow().setStatusText(context.caption+" geändert.");
		}
		catch (ServiceValidationException e) {
			// As in insert, the dialog stays open with the validation message so the entry can be
			// corrected.
			context.getWindow().setStatusText(e.getMessage());
			return;
		}
		context.getWindow().popContext("MAIN");
	}
	
	/**
	 * No validation or service call happens here. The context is popped first, then the status
	 * text is set on the same window.
	 */
	public void delete(ContextAbleitung context)  {
		context.getWindow().popContext("MAIN");
		context.getWindow().setStatusText(context.caption+" gelöscht.");
	}
}
