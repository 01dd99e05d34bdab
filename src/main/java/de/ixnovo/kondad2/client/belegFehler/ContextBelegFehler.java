package de.ixnovo.kondad2.client.belegFehler;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;

import java.util.Map;

/**
 * Dialog mit den nummerierten Meldungen der Maske, die ihn geöffnet hat (ihr Feld errorRows,
 * z.B. nach einem Import im Betriebskontenplan, in den Leistungsdaten oder im Beziehungsplan).
 */
public class ContextBelegFehler extends B2XmlInternalFrameContext {
	/**
	 * Die Meldungen der Maske darunter: Nummer (1..n) und Fehler.
	 */
	public Map<Object, Throwable> errorRows;
	/**
	 * Built by the controller from errorRows.entrySet(), so each table row is one map entry.
	 */
	public XmlTableModel<Map.Entry<Object, Throwable>> model;

	public ContextBelegFehler() {
		// Layout comes from belegFehler.xml.
		super(DialogController.getInstance(), "belegFehler.xml");
	}
}
