/*
 * Draws each consolidation year in the year list of the Ableitung dialog. It reads the shared
 * ContextAbleitungVerwaltung: the active period is shown in bold, and closed years in light grey.
 * A status icon shows whether the context's ableitungFlags hold an entry for the current business
 * and that year.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.client.gui.renderer.KondadListCellRenderer;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

public class JahrListCellRenderer extends KondadListCellRenderer {

    private ContextAbleitungVerwaltung context;

    private Border border;

    public JahrListCellRenderer(ContextAbleitungVerwaltung context) {
        super();
        this.context = context;
        // The same empty 2-pixel border is reused for every cell.
        border = BorderFactory.createEmptyBorder(2,2,2,2);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if(component instanceof JLabel) {
            if(value instanceof Konsolidierungsjahr) {
                // The active period is matched by year value, not by object identity.
                if(context.aktivePeriode != null && context.aktivePeriode.getKonsolidierungsJahr().equals(((Konsolidierungsjahr) value).getKonsolidierungsJahr())) {
                    setFont(component.getFont().deriveFont(Font.BOLD));
                }
                Konsolidierungsjahr jahr = (Konsolidierungsjahr)value;
                if(!jahr.isAbgeschlossen()) {
                    // An open year that appears in abgeschlosseneKonsJahre keeps the foreground
                    // set by the base renderer.
                    if(!context.abgeschlosseneKonsJahre.contains(jahr.getKonsolidierungsJahr())) {
                        // draw the year in black
                        setForeground(Color.black);
                    }
                } else {
                    setForeground(Color.lightGray);
                }
                ImageIcon statusIcon;
                // The flag key is the business name, "|", then the year, matching the form used by
                // the Ableitung service flags.
                if(context.ableitungFlags.contains(context.betrieb.getBetrieb() + "|" + jahr.getKonsolidierungsJahr())) {
                    statusIcon = Images.IMG_BELEG_16x16;
                } else {
                    statusIcon = Images.IMG_EMPTY_16x16;
                }
                Image statusImg = statusIcon.getImage();
                // The icon is copied into a fresh ARGB image of the same size; the Graphics2D is
                // disposed even if drawing fails.
                BufferedImage bi = new BufferedImage(statusImg.getWidth(null), statusImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                try {
                    g.drawImage(statusImg, 0, 0, statusImg.getWidth(null), statusImg.getHeight(null), null);
                } finally {
                    g.dispose();
                }
                setIcon(new ImageIcon(bi));
            }
            setBorder(border);
        }
        return component;
    }
}
