package de.ixnovo.kondad2.client.gui.model;

import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.shared.comparator.KonsolidierungsjahrComparator;

import java.util.TreeSet;

/**
 * Listenmodell der Konsolidierungsjahre, nach Mandant und Jahr geordnet; jedes Jahr einmal.
 */
@SuppressWarnings("serial")
public class JahrListModel extends KondadListModel<Konsolidierungsjahr> {

    public JahrListModel() {
        // The TreeSet orders by KonsolidierungsjahrComparator and drops any year the comparator
        // rates equal to one already present, whatever equals() says.
        super(new TreeSet<Konsolidierungsjahr>(KonsolidierungsjahrComparator.getInstance()));
    }
}
