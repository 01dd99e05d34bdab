/*
 * Runs the single-account dialog opened from the account plan dialog. onInitContext takes user and
 * mandant from the parent dialog and, when no account is set, creates an empty BetriebsKonto for
 * the parent's Betrieb. It then sets the mode and caption from the operation code. insert, update
 * and delete only close the dialog and set a status text; they change neither the parent's tree
 * nor the database.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.kondad2.shared.exception.LockException;

public class CtrlBetriebKonto extends B2SubCtrl {

	public CtrlBetriebKonto() {
		super(ContextBetriebKonto.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException {
		// When not opened from the account plan dialog, the context is left unfilled.
		if (newContext instanceof ContextBetriebKonto contextBetriebKonto && oldContext instanceof ContextBetriebKontenVerwaltung contextBetriebKontenVerwaltung) {
			contextBetriebKonto.user = contextBetriebKontenVerwaltung.user;
			contextBetriebKonto.mandant = contextBetriebKontenVerwaltung.mandant;
			if (contextBetriebKonto.editValue == null) {
				contextBetriebKonto.editValue = new BetriebsKonto();
				contextBetriebKonto.editValue.setMandant(contextBetriebKontenVerwaltung.betrieb.getMandant());
				contextBetriebKonto.editValue.setBetrieb(contextBetriebKontenVerwaltung.betrieb.getBetrieb());
			}

			// An operation code other than these four leaves the mode and caption unchanged.
			if (opecod.equals("!showKonto")) {
				contextBetriebKonto.setModeShow();
				contextBetriebKonto.setCaption("Konto anzeigen");
			} else if (opecod.equals("!insertKonto")) {
				contextBetriebKonto.setModeInsert();
				contextBetriebKonto.setCaption("Konto hinzufügen");
				// A new account starts with no Konsolidierungsjahr.
				contextBetriebKonto.editValue.setKonsolidierungsJahr(null);
			} else if (opecod.equals("!updateKonto")) {
				contextBetriebKonto.setModeUpdate();
				contextBetriebKonto.setCaption("Konto ändern");
			} else if (opecod.equals("!deleteKonto")) {
				contextBetriebKonto.setModeDelete();
				contextBetriebKonto.setCaption("Konto löschen");
			}
		}
	}
	/*
	 * Listener
	 */
	
	public void insert(ContextBetriebKonto context) throws DatabaseException, ServiceValidationException {
		// Nothing is passed back to the parent tree; the status text is the only result.
		context.getWindow().popContext("MAIN");
		context.getWindow().setStatusText("Konto hinzugefügt.");
	}

	public void update(ContextBetriebKonto context) throws DatabaseException, ServiceValidationException {
		context.getWindow().popContext("MAIN");
		context.getWindow().setStatusText("Konto geändert.");
	}

	public void delete(ContextBetriebKonto context) throws DatabaseException, ServiceValidationException, LizenzException, LockException {
		context.getWindow().popContext("MAIN");
		context.getWindow().setStatusText("Konto gelöscht.");
	}

}
