package de.ixnovo.kondad2.client.transformationsRegeln;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.shared.exception.TransformatorException;

/**
 * Dialog mit dem Fehler, an dem die Transformation einer Importdatei gescheitert ist; die Maske,
 * die ihn öffnet, setzt transformatorException.
 */
public class ContextTransformationsRegelFehler extends B2XmlInternalFrameContext {
	/**
	 * Stays null if the opener does not set it.
	 */
	public TransformatorException transformatorException;

	public ContextTransformationsRegelFehler() {
		super(DialogController.getInstance(), "transformationsRegelFehler.xml");
	}
}
