/*
 * List model for LizenzV2Jahr values, given an empty TreeSet, which orders entries by their
 * natural order and stores equal entries once.
 */
package de.ixnovo.kondad2.client.lizenz;

import de.ixnovo.kondad2.client.gui.model.KondadListModel;
import de.ixnovo.kondad2.pojo.LizenzV2Jahr;

import java.util.TreeSet;

public class JahrListModel extends KondadListModel<LizenzV2Jahr> {

  protected JahrListModel() {
    super(new TreeSet<LizenzV2Jahr>());
  }
}
