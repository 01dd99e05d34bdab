/*
 * Binds betriebKonto.xml to DialogController.getInstance() for an internal frame, and exposes
 * editValue plus the User, Mandant, BetriebJahr and Konsolidierungsjahr as public fields that
 * callers set directly.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

/**
 * Der Kontext für die Bearbeitung eines Betriebskontos.
 */
public class ContextBetriebKonto extends B2XmlInternalFrameContext {
	public User user;
	public Mandant mandant;
	public BetriebJahr betrieb;
	public Konsolidierungsjahr konsJahr;
	public BetriebsKonto editValue;
	
	public ContextBetriebKonto() {
		super(DialogController.getInstance(), "betriebKonto.xml");
	}
}
