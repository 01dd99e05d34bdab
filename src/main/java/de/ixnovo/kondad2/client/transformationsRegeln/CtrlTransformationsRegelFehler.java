package de.ixnovo.kondad2.client.transformationsRegeln;

import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Controller des Transformationsfehlers: das Layout zeigt die Meldung, "close" schließt.
 */
public class CtrlTransformationsRegelFehler extends B2SubCtrl {

	public CtrlTransformationsRegelFehler() {
		// No logic of its own; the layout reads transformatorException directly.
		super(ContextTransformationsRegelFehler.class);
	}
}
