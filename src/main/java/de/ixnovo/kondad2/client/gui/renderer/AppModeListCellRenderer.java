/*
 * Renders AppMode values in a list: the enum constant name is the key, and the description is both
 * the shown value and the tooltip. Any other object yields empty strings.
 */
package de.ixnovo.kondad2.client.gui.renderer;

import de.ixnovo.kondad2.shared.enumerations.AppMode;

public class AppModeListCellRenderer extends KondadListCellRenderer {

  @Override
  public String getKey(Object value) {
    if (value instanceof AppMode)
      return ((AppMode)value).name();
    return "";
  }

  @Override
  public String getValue(Object value) {
    if (value instanceof AppMode)
      return ((AppMode)value).getDescription();
    return "";
  }

  /**
   * The key is shown for every value, so a value that is not an AppMode gets an empty key column.
   */
  @Override
  public boolean isKeyVisible(Object value) {
    return true;
  }

  /**
   * @return value.getDescription()
   */
  @Override
  public String getToolTipText(Object value) {
    if (value instanceof AppMode)
      return ((AppMode)value).getDescription();
    return "";
  }
}
