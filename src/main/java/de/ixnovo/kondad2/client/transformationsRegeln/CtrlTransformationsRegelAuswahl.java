package de.ixnovo.kondad2.client.transformationsRegeln;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;

/**
 * Controller der Regelauswahl: bietet die Regeln des Plans der Maske darunter an (ihre Felder user
 * und bkTree bzw. lzTree; die Masken haben keine gemeinsame Oberklasse, daher über den Feldnamen).
 * uebernehmen schließt die Auswahl und führt importieren der Maske darunter mit ihr als
 * Aktionsobjekt aus; "close" schließt ohne Import.
 */
public class CtrlTransformationsRegelAuswahl extends B2SubCtrl {
	private ServiceProvider serviceProvider;

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public CtrlTransformationsRegelAuswahl() {
		super(ContextTransformationsRegelAuswahl.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws ReflectiveOperationException, DatabaseException, ServiceValidationException {
		ContextTransformationsRegelAuswahl context = (ContextTransformationsRegelAuswahl) newContext;
		// A missing field yields null rather than an exception.
		User user = (User) feld(oldContext, "user");
		Object bkTree = feld(oldContext, "bkTree");
		// A Betriebskontenplan takes precedence. Only if bkTree is missing or not a
		// BetriebsKontenTree is the lzTree field used, and it is cast without a check.
		if (bkTree instanceof BetriebsKontenTree)
			context.regeln = this.serviceProvider.getTransformationsRegelService().getAll(user, (BetriebsKontenTree) bkTree);
		else
			context.regeln = this.serviceProvider.getTransformationsRegelService().getAll(user, (LeistungszahlenTree) feld(oldContext, "lzTree"));
		// vorgewählt: der erste Eintrag ("ohne Umsetzung"); überschrieben wird wie beim Import ohne Auswahl
		context.selectedValue = context.regeln.get(0);
		// Requires at least one rule; get(0) throws on an empty list.
		context.overwriteData = true;
	}

	/**
	 * getField sees public fields only, including inherited ones. A missing field gives null,
	 * while an inaccessible one propagates IllegalAccessException.
	 */
	private static Object feld(B2DialogContext context, String name) throws IllegalAccessException {
		try {
			return context.getClass().getField(name).get(context);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/*
	 * Actions
	 */

	public void uebernehmen(ContextTransformationsRegelAuswahl context) {
		// Without a selected rule the dialog stays open and only the status text changes.
		if (context.selectedValue == null) {
			context.getWindow().setStatusText("Bitte eine Transformationsregel auswählen.");
			return;
		}
		String stackName = context.getStackName();
		// Popping first makes peekContext return the mask below, which is the target of
		// "!importieren".
		context.getWindow().popContext(stackName);
		// This context goes along as the action object, so the importer can still read
		// selectedValue and overwriteData after the dialog has been closed.
		B2ActionQueue.getInstance().addAndExecute(new B2Action(context.getWindow().peekContext(stackName), "!importieren", context));
	}

	public String getRegelText(TransformationsRegel value) {
		// A name that is blank after trimming shows as "ohne Umsetzung"; otherwise the untrimmed
		// name is shown.
		return value.getName().trim().isEmpty() ? "ohne Umsetzung" : value.getName();
	}
}
