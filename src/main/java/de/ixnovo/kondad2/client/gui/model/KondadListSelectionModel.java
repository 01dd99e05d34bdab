package de.ixnovo.kondad2.client.gui.model;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListCellRenderer;

/**
 * Auswahlmodell der Jahreslisten: genau ein Eintrag wählbar. Es entsteht zum Renderer der Liste;
 * der Renderer bestimmt die Auswahl nicht.
 */
@SuppressWarnings("serial")
public class KondadListSelectionModel extends DefaultListSelectionModel {

    public KondadListSelectionModel(ListCellRenderer<?> renderer) {
        // In SINGLE_SELECTION, a request to select a range selects only its second index.
        setSelectionMode(SINGLE_SELECTION);
    }
}
