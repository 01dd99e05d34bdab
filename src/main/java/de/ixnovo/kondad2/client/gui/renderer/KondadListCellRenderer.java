package de.ixnovo.kondad2.client.gui.renderer;

import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer für Listen und Auswahlen: zeigt "Schlüssel - Wert" (oder nur den Wert, wenn der
 * Schlüssel nicht sichtbar ist). Unterklassen liefern Schlüssel, Wert und Tooltip eines Eintrags.
 */
@SuppressWarnings("serial")
public class KondadListCellRenderer extends JLabel implements ListCellRenderer<Object> {

    public KondadListCellRenderer() {
        setOpaque(true);
    }

    public String getKey(Object value) {
        return "";
    }

    public String getValue(Object value) {
        // ein Konsolidierungsjahr (Jahreslisten) mit seinem Jahr
        if (value instanceof Konsolidierungsjahr)
            return ((Konsolidierungsjahr) value).getKonsolidierungsJahr();
        return value == null ? "" : value.toString();
    }

    public boolean isKeyVisible(Object value) {
        return false;
    }

    public String getToolTipText(Object value) {
        return null;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String text = isKeyVisible(value) ? getKey(value) + " - " + getValue(value) : getValue(value);
        setText(text == null || text.isEmpty() ? " " : text);
        setToolTipText(getToolTipText(value));
        setFont(list.getFont());
        setIcon(null);
        setBorder(null);
        setEnabled(list.isEnabled());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }
}
