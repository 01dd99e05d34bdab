/*
 * Controls the edit-betrieb dialog. onInitContext fills ContextBetriebAendern from the
 * ContextBetriebVerwaltung of the triggering action, taking user and mandant, the clone of the
 * selected row, and the two brutto checkbox flags. save hands the edited value to the betrieb
 * service and then closes the dialog by popping the "MAIN" context stack. setServiceProvider must
 * run before either method, because both call the service.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.AppMode;
import de.ixnovo.spring.PojoHelper;

public class CtrlBetriebAendern extends B2SubCtrl {
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

	public CtrlBetriebAendern() {
		super(ContextBetriebAendern.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext contextChild)
			throws DatabaseException, ServiceValidationException {
		// Nothing is filled unless the child is a ContextBetriebAendern and the action came from
		// ContextBetriebVerwaltung. In any other case the context keeps its defaults: null
		// references and false flags.
		if (contextChild instanceof ContextBetriebAendern) {
			ContextBetriebAendern contextBetriebAendern = (ContextBetriebAendern) contextChild;
			if (action.getContext() instanceof ContextBetriebVerwaltung) {
				ContextBetriebVerwaltung contextBetriebVerwaltung = (ContextBetriebVerwaltung) action.getContext();
				
				contextBetriebAendern.user = contextBetriebVerwaltung.user;
				contextBetriebAendern.mandant = contextBetriebVerwaltung.mandant;

				// create a copy of selected betrieb value in betriebVerwaltung 
				contextBetriebAendern.editValue = PojoHelper.createPojoClone(contextBetriebVerwaltung.selectedValue);
				
				// The brutto checkbox is visible only for mandants in AppMode GA.
				contextBetriebAendern.isChkBruttoVisible = contextBetriebVerwaltung.mandant.getAppmode() == AppMode.GA;
				// The checkbox stays editable only while the service counts zero "C2" KV belege
				// for this betrieb year. Once one exists it is locked.
				contextBetriebAendern.isChkBruttoEnabled = serviceProvider.getBetriebService().countBetriebJahrFertigeKVBelege(contextBetriebAendern.editValue, "C2")==0;
			}

		}
	}

	public void save(ContextBetriebAendern context) throws ServiceException {
		serviceProvider.getBetriebService().
			updateBetriebJahr(
				context.user, 
				context.editValue
			);

		// Pops only after the update returns. If updateBetriebJahr throws, the dialog stays open
		// with the edits still in the context.
		context.getWindow()
		   .popContext("MAIN");

	}
}
