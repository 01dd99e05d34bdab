/*
 * Holds the state of the betrieb selection dialog bound to "betriebAuswahl.xml", filled and
 * updated by CtrlBetriebAuswahl. Both betrieb sets are ordered by BetriebComparator, so first()
 * supplies the default choice. konsJahrList holds the years offered for the chosen betrieb and
 * counterpart, and startJahr is the choice among them.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.TreePath;

public class ContextBetriebAuswahl extends B2XmlInternalFrameContext {
    public User user;
    public Mandant mandant;
    public PeriodenStatus periodenStatus;

    public TreeSet<BetriebJahr> betriebe;
    public BetriebJahr betrieb;
    public TreeSet<BetriebJahr> gegenBetriebe;
    public BetriebJahr gegenBetrieb;

    public Set<Konsolidierungsjahr> konsJahrList;
    public Konsolidierungsjahr startJahr;

    public TreePath treePath;
    /**
     * Operation code with which the dialog was opened.
     */
    public String origOpCode;
    public BelegArt selectedBelegArt;

    public boolean isBetriebEnabled;
    public boolean isGegenbetriebVisible;
	/**
	 * Recomputed whenever konsJahrList is rebuilt: true exactly when that list is non-empty.
	 */
	public boolean isStartJahrEnabled;
	public boolean isStartJahrVisible;
    /**
     * True only when a betrieb is chosen and so are the start year and counterpart wherever these
     * are visible.
     */
    public boolean isBtnAnlegenVisible;

	public ContextBetriebAuswahl() {
		super(DialogController.getInstance(), "betriebAuswahl.xml");
	}
}
