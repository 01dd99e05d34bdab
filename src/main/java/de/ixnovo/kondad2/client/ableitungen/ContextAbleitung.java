/*
 * Holds the state of the dialog for a single Ableitung, bound to "ableitung.xml". CtrlAbleitung
 * fills it from the list context when the dialog opens. editValue is the entry being edited, and
 * abList is the parent's list, shared by reference.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

public class ContextAbleitung extends B2XmlInternalFrameContext {
	public User user;
	public Mandant mandant;
	public BetriebJahr betrieb;
	public Konsolidierungsjahr konsJahr;
	public Ableitung editValue;
	public List<Ableitung> abList;
	public String caption;
	public boolean isGrunddatenMode;
	
	/**
	 * Set by CtrlAbleitung.initButtons from the mode and isGrunddatenMode, after the mode has been
	 * chosen.
	 */
	public boolean isEdtNameEnabled;
	public boolean isEdtBezeichnungEnabled;
	public boolean isEdtFormelEnabled;
	public boolean isEdtFormelVisible;
	
	public ContextAbleitung() {
		super(DialogController.getInstance(), "ableitung.xml");
	}
}
