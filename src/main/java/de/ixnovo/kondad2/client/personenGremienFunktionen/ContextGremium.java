/*
 * Dialog state for one Gremium, bound to gremium.xml. CtrlGremium fills editValue with the
 * editable clone and origValue with the original.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.Gremium;

public class ContextGremium extends B2XmlInternalFrameContext {

  public Gremium editValue;
  public Gremium origValue;

  public ContextGremium() {
    super(DialogController.getInstance(), "gremium.xml");
  }
}
