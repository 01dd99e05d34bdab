/*
 * Holds the state of the edit-betrieb dialog bound to "betriebAendern.xml". CtrlBetriebAendern
 * fills it with user and mandant from the management context, the BetriebJahr being edited, and
 * the visibility and enabled flags for the brutto checkbox.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

/**
 * in Abhängigkeit vom aktuellen Betrieb
 */
public class ContextBetriebAendern extends B2XmlInternalFrameContext {
	// fuer Speichern, ServiceDir
	public User user;
	public Mandant mandant;
	// der Betrieb
	public BetriebJahr editValue;

	/**
	 * Set from whether the service still counts zero "C2" KV belege for the betrieb year.
	 */
	public boolean isChkBruttoEnabled;
	public boolean isChkBruttoVisible;

	public ContextBetriebAendern() {
		super(DialogController.getInstance(), "betriebAendern.xml");
	}
}
