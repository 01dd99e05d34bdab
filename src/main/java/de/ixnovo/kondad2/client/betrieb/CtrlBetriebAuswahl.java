/*
 * Controls the dialog that chooses a betrieb, and for some BelegArt keys a counterpart and a start
 * year, before a new Beleg is opened. onInitContext copies state from ContextMain and collects the
 * betriebe the user may edit for the selected BelegArt. It then picks a default and derives
 * counterparts, start years and the create button in that order, since each step reads the result
 * of the one before it. betriebChanged reruns the same chain after the user picks another betrieb.
 * uebernehmen replaces the dialog with a ContextBeleg and, when the FAELLE feature is licensed,
 * opens a linked case context on a "RIGHT" stack.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.ContextFrame;
import de.ixnovo.kondad2.client.beleg.ContextBeleg;
import de.ixnovo.kondad2.client.faelle.ContextFallVerwaltung;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.LizenzV2Feature;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebComparator;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

public class CtrlBetriebAuswahl extends B2SubCtrl {
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public CtrlBetriebAuswahl() {
		super(ContextBetriebAuswahl.class);
	}

	@Override
	public void onInitContext(String opecod,
			B2DialogContext contextParent, B2DialogContext contextChild)
			throws LizenzException, DatabaseException, ServiceValidationException {

		// Both casts assume the dialog was opened from the main context. Any other parent type
		// throws ClassCastException.
		ContextMain contextMain = (ContextMain) contextParent;
		ContextBetriebAuswahl contextBetriebAuswahl = (ContextBetriebAuswahl) contextChild;

		contextBetriebAuswahl.user = PojoHelper.createPojoClone(contextMain.user);
		contextBetriebAuswahl.mandant = PojoHelper.createPojoClone(contextMain.mandant);

		contextBetriebAuswahl.betrieb = PojoHelper.createPojoClone(contextMain.betrieb);
		contextBetriebAuswahl.periodenStatus = PojoHelper.createPojoClone(contextMain.periodenStatus);
		contextBetriebAuswahl.gegenBetriebe = new TreeSet<BetriebJahr>(BetriebComparator.getInstance());

		// The tree path is shared, not cloned. It is read below to find the betrieb selected in
		// the tree.
		contextBetriebAuswahl.treePath = contextMain.treePath;

		contextBetriebAuswahl.origOpCode = opecod;

		contextBetriebAuswahl.selectedBelegArt = contextMain.selectedBelegArt;

		contextBetriebAuswahl.betriebe = new TreeSet<BetriebJahr>(BetriebComparator.getInstance());

		// The service supplies the candidates, and only those the permission service lets the user
		// edit for this BelegArt are kept.
		for (BetriebJahr betrieb : serviceProvider.getBetriebService()
				.getAllRemainingBetriebJahreForBelegArt(
						contextBetriebAuswahl.user, contextBetriebAuswahl.mandant,
						contextBetriebAuswahl.selectedBelegArt)) {
			if (serviceProvider.getBerechtigungsService()
					.darfBelegBearbeiten(contextBetriebAuswahl.user, contextBetriebAuswahl.mandant,
							betrieb.getBetrieb(),
							contextBetriebAuswahl.selectedBelegArt.getKey(),
							null)) {
				// TreeSet.add keeps an existing element that the comparator considers equal, so
				// the element is removed first to make the later instance replace it.
				contextBetriebAuswahl.betriebe.remove(betrieb);
				contextBetriebAuswahl.betriebe.add(betrieb);
			}
		}

		// In the betrieb view this walks from the selected tree node toward the root until it
		// finds a BetriebJahr. It then uses the equal instance from betriebe, so the selection is
		// one of the list's own objects. If that betrieb is not in the list, the cloned
		// contextMain.betrieb is kept.
		if (contextMain.betrieblicheSicht) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) contextBetriebAuswahl.treePath.getLastPathComponent();

			while (true) {
				// The root's parent is null, so the loop ends when no ancestor holds a
				// BetriebJahr.
				if (node == null) {
					break;
				}

				Object userObject = node.getUserObject();
				if (userObject instanceof BetriebJahr) {
					// aktuellen Betrieb aus dem Tree uebernehmen
					for (BetriebJahr b : contextBetriebAuswahl.betriebe) {
						if (b.equals(userObject)) {
							contextBetriebAuswahl.betrieb = b;
						}
					}
					break;
				}
				node = (DefaultMutableTreeNode) node.getParent();
			}
		}

		contextBetriebAuswahl.isBetriebEnabled = contextBetriebAuswahl.betriebe.size() > 0;

		// default, wenn oben kein betrieb aus ctxMain festgelegt werden konnte
		if (contextBetriebAuswahl.betrieb == null
				&& contextBetriebAuswahl.isBetriebEnabled) {
			// Takes the first betrieb in BetriebComparator order.
			contextBetriebAuswahl.betrieb = contextBetriebAuswahl.betriebe.first();
		}

		// A start year is not offered for the keys "K1", "L1" and "C1".
		contextBetriebAuswahl.isStartJahrVisible = !contextBetriebAuswahl.selectedBelegArt
				.getKey().equals("K1")
				&& !contextBetriebAuswahl.selectedBelegArt.getKey().equals("L1")
				&& !contextBetriebAuswahl.selectedBelegArt.getKey().equals("C1");

		// A counterpart is offered only for "C2" and "C8".
		contextBetriebAuswahl.isGegenbetriebVisible = contextBetriebAuswahl
				.selectedBelegArt.getKey().equals("C2")
				|| contextBetriebAuswahl.selectedBelegArt.getKey().equals("C8");

		if (contextBetriebAuswahl.isGegenbetriebVisible) {
			initGegenBetriebe(contextBetriebAuswahl);
		}

		// Startjahr aus der Periode von ctxMain uebernehmen, wenn startJahr
		// enabled ist
		if (contextMain.periodenStatus != null
				&& contextBetriebAuswahl.isStartJahrEnabled) {
			contextBetriebAuswahl.startJahr = serviceProvider.getPeriodenService()
					.getKonsolidierungsJahr(contextMain.periodenStatus);
		}

		// The call order matters. initStartJahr needs gegenBetrieb from initGegenBetriebe, and
		// initButtons reads the results of both.
		initStartJahr(contextBetriebAuswahl);
		initButtons(contextBetriebAuswahl);
	}
	
	/**
	 * Rebuilds the counterpart list whenever the betrieb changes, excluding the betrieb itself; a
	 * gegenbetrieb that is no longer listed is replaced by the default.
	 */
	public void initGegenBetriebe(ContextBetriebAuswahl context) {
		// Cleared first so that, when counterparts are hidden, the set stays empty. In that case
		// gegenBetrieb itself is left as it was.
		context.gegenBetriebe.clear();
		if (context.isGegenbetriebVisible) {
			for (BetriebJahr b : context.betriebe) {
				if (!b.equals(context.betrieb)) {
					// Remove before add, for the same TreeSet reason as in onInitContext.
					context.gegenBetriebe.remove(b);
					context.gegenBetriebe.add(b);
				}
			}

			// default, auch wenn der Gegenbetrieb nicht mehr in der Liste steht
			if (context.gegenBetrieb == null || !context.gegenBetriebe.contains(context.gegenBetrieb)) {
				// For example, betriebe {A, B, C} with betrieb B gives {A, C}. If gegenBetrieb was
				// B, it becomes A.
				context.gegenBetrieb = context.gegenBetriebe.isEmpty() ? null : context.gegenBetriebe.first();
			}
		}
	}

	/**
	 * Wenn Betrieb oder GegenBetrieb geaendert wird erneut Konsjahre ermitteln
	 */
	private void initStartJahr(ContextBetriebAuswahl contextBetriebAuswahl)
			throws DatabaseException, ServiceValidationException {

		// inital
		contextBetriebAuswahl.konsJahrList = new HashSet<Konsolidierungsjahr>();

		// Years are looked up only when the field is visible and a betrieb is chosen. For
		// counterpart BelegArten a gegenBetrieb is needed as well, and without one the list stays
		// empty.
		if (contextBetriebAuswahl.isStartJahrVisible
				&& contextBetriebAuswahl.betrieb != null) {
			try {
				if (!contextBetriebAuswahl.isGegenbetriebVisible
						|| contextBetriebAuswahl.gegenBetrieb != null) {
					// Every call loads all eigentumsanteile, betrieb years and
					// konsolidierungsjahre of the mandant, so each betrieb change repeats these
					// service calls. Only the key set of the returned map is kept.
					contextBetriebAuswahl.konsJahrList = serviceProvider.getBerechnungService()
							.getJahreFuerBetrieb(contextBetriebAuswahl.mandant,
									contextBetriebAuswahl.betrieb.getBetrieb(),
									contextBetriebAuswahl.selectedBelegArt
											.getKey(),
									contextBetriebAuswahl.gegenBetrieb == null ? null
											: contextBetriebAuswahl.gegenBetrieb
													.getBetrieb(),
									true,
										serviceProvider.getAnteileService()
											.getAllEigentumsAnteile(
													contextBetriebAuswahl.mandant),
										serviceProvider.getBetriebService().getAllBetriebJahre(contextBetriebAuswahl.mandant),
										serviceProvider.getPeriodenService().getAllKonsolidierungsJahre(contextBetriebAuswahl.mandant)).keySet();
				}

				// default, auch wenn das Startjahr nicht mehr in der Liste steht
				if (contextBetriebAuswahl.startJahr == null
						|| !contextBetriebAuswahl.konsJahrList.contains(contextBetriebAuswahl.startJahr)) {
					// iterator().next() takes whichever year the returned key set yields first.
					contextBetriebAuswahl.startJahr = contextBetriebAuswahl.konsJahrList.isEmpty() ? null
							: contextBetriebAuswahl.konsJahrList.iterator().next();
				}

			} catch (ServiceValidationException e) {
				// On a validation failure no years are offered and the service message appears in
				// the status line.
				contextBetriebAuswahl.konsJahrList = new HashSet<Konsolidierungsjahr>();
				contextBetriebAuswahl.getWindow().setStatusText(e.getMessage());
			}
		}

		// The start-year field is enabled exactly when at least one year is available.
		contextBetriebAuswahl.isStartJahrEnabled = !contextBetriebAuswahl.konsJahrList
				.isEmpty();
	}

	private void initButtons(ContextBetriebAuswahl contextBetriebAuswahl) {
		// Anlegen nur, wenn Betrieb, benoetigtes Startjahr und Gegenbetrieb gesetzt sind
		contextBetriebAuswahl.isBtnAnlegenVisible = contextBetriebAuswahl.betrieb != null
			&& (!contextBetriebAuswahl.isStartJahrVisible
			|| contextBetriebAuswahl.startJahr != null)
			&&
			(!contextBetriebAuswahl.isGegenbetriebVisible
			|| contextBetriebAuswahl.gegenBetrieb != null)
			;
	}

	/**
	 * Same order as in onInitContext: counterparts depend on the betrieb, years on both, and the
	 * button on all three.
	 */
	public void betriebChanged(ContextBetriebAuswahl context) throws DatabaseException, ServiceValidationException {
		initGegenBetriebe(context);
		initStartJahr(context);
		initButtons(context);
	}


	public void zurueck(ContextBetriebAuswahl context) {
		// Closes the dialog without creating anything.
		context.getWindow().popContext("MAIN");

	}

	public void uebernehmen(ContextBetriebAuswahl context)
			throws LizenzException {
		// The dialog is popped first and the ContextBeleg is pushed onto the same "MAIN" stack, so
		// the Beleg screen takes its place.
		context.getWindow().popContext("MAIN");

		ContextBeleg contextBeleg = new ContextBeleg();
		context.getWindow().pushContext("MAIN", contextBeleg);

		// The case context is skipped for "KURZ", "K1", "L1" and "C1".
		if(!context.selectedBelegArt.getKey().equals("KURZ")
				&& !context.selectedBelegArt.getKey().equals("K1")
				&& !context.selectedBelegArt.getKey().equals("L1")
				&& !context.selectedBelegArt.getKey().equals("C1")) {
			if(serviceProvider.getLizenzService().isFeatureLizensiert(context.mandant, LizenzV2Feature.FAELLE)) {
				// The top context is assumed to be a ContextFrame. Its "RIGHT" stack is registered
				// before anything is pushed onto it.
				ContextFrame contextFrame = (ContextFrame) context.getWindow().peekContext();
				contextFrame.getWindow().registerContextStack("RIGHT");
				ContextFallVerwaltung contextFall = new ContextFallVerwaltung();
				// The two contexts keep references to each other.
				contextFall.contextBeleg = contextBeleg;
				contextBeleg.contextFallVerwaltung = contextFall;
				context.getWindow().pushContext("RIGHT", contextFall);
				// Queues the "!toggleRightContext" action on the frame context and executes it.
				B2ActionQueue.getInstance().addAndExecute(new B2Action(contextFrame, "!toggleRightContext", null));
			}
		}
	}

}
