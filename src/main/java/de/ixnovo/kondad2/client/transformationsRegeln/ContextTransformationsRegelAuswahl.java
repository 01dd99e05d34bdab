package de.ixnovo.kondad2.client.transformationsRegeln;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.TransformationsRegel;

import java.util.List;

/**
 * Auswahl der Transformationsregel vor einem Import (Betriebskontenplan, Leistungsdaten). Die
 * Maske darunter erhält den Kontext als Aktionsobjekt ihrer Aktion importieren und liest
 * selectedValue und overwriteData.
 */
public class ContextTransformationsRegelAuswahl extends B2XmlInternalFrameContext {
	/**
	 * Filled by the controller from the plan of the mask below; the first entry is the
	 * preselection.
	 */
	public List<TransformationsRegel> regeln;
	/**
	 * Starts as the first rule; uebernehmen refuses to continue while it is null.
	 */
	public TransformationsRegel selectedValue;
	/**
	 * Starts as true when the dialog opens.
	 */
	public boolean overwriteData;

	public ContextTransformationsRegelAuswahl() {
		super(DialogController.getInstance(), "transformationsRegelAuswahl.xml");
	}
}
