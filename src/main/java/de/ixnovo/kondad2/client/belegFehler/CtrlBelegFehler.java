package de.ixnovo.kondad2.client.belegFehler;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.Map;

/**
 * Controller der Fehlerliste: übernimmt die errorRows der Maske, die sie geöffnet hat (der Kontext
 * darunter; die Masken haben keine gemeinsame Oberklasse, daher über den Feldnamen), und zeigt sie
 * je Zeile mit Nummer und Meldung. Geschlossen wird sie mit "close".
 */
public class CtrlBelegFehler extends B2SubCtrl {

	public CtrlBelegFehler() {
		super(ContextBelegFehler.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws ReflectiveOperationException {
		ContextBelegFehler contextBelegFehler = (ContextBelegFehler) newContext;
		// Reads the public field errorRows of whichever context lies below. getField throws
		// NoSuchFieldException if that context has no such public field, and a null map makes the
		// next line throw.
		contextBelegFehler.errorRows = (Map<Object, Throwable>) oldContext.getClass().getField("errorRows").get(oldContext);
		// entrySet() is a view of the map, so rows follow the map's own iteration order.
		contextBelegFehler.model = new XmlTableModel<>(contextBelegFehler.errorRows.entrySet());
	}

	/**
	 * The map key, i.e. the message number.
	 */
	public Object getNr(Map.Entry<Object, Throwable> value) {
		return value.getKey();
	}

	public String getMeldung(Map.Entry<Object, Throwable> value) {
		// getMessage() may be null for exceptions created without a message.
		return value.getValue().getMessage();
	}
}
