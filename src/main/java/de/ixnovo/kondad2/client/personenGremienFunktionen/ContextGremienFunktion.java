/*
 * Dialog state for one GremienFunktion, bound to gremienFunktion.xml. CtrlGremienFunktion puts the
 * form's editable copy in editValue and the unchanged reference in origValue.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.GremienFunktion;

public class ContextGremienFunktion extends B2XmlInternalFrameContext {

  public GremienFunktion editValue;
  public GremienFunktion origValue;

  public ContextGremienFunktion() {
    super(DialogController.getInstance(), "gremienFunktion.xml");
  }
}
