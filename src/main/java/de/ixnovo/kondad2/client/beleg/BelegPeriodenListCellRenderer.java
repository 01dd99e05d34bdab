/*
 * Renders BelegPeriode entries in a Swing list, showing the period that ContextBeleg holds as
 * aktiveBelegPeriode in bold and giving each entry a status icon. If isPruefungLicensed is set,
 * the icon is built by drawing the beleg-status image and the pruef-status image side by side into
 * one new image. Every JLabel cell, whether or not its value is a BelegPeriode, gets the same
 * padding border.
 */
package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.gui.renderer.KondadListCellRenderer;
import de.ixnovo.kondad2.pojo.BelegPeriode;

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

public class BelegPeriodenListCellRenderer extends KondadListCellRenderer {

    private ContextBeleg context;

    private Border border;

    public BelegPeriodenListCellRenderer(ContextBeleg contextBeleg) {
        super();
        this.context = contextBeleg;
        // Built once and reused for every cell: 2 px padding at the top and bottom, 5 px at the
        // left and right.
        this.border = BorderFactory.createEmptyBorder(2, 5, 2, 5);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (c instanceof JLabel) {
            if(value instanceof BelegPeriode) {
                if((context.aktiveBelegPeriode != null) && context.aktiveBelegPeriode.equals(value)) {
                    // The bold font is derived from the component's current font, so its size and
                    // family stay the same.
                    setFont(c.getFont().deriveFont(Font.BOLD));
                }

                // icons
                BelegPeriode bp = (BelegPeriode) value;
                String belegStatus = bp == null ? "O" : bp.getStatus();
                // A period whose clarification is done is shown with the "K" icon, but only if its
                // status is "T" or "O". For example, status "T" with getKlaerungerfolgt true gives
                // "K", while any other status keeps its own icon.
                if (bp != null && bp.getKlaerungerfolgt()) {
                    if (bp.getStatus().equals("T") || bp.getStatus().equals("O")) {
                        belegStatus = "K";
                    }
                }

                ImageIcon icon = null;
                ImageIcon belegStatusIcon = Methods.getIconForBelegStatus(belegStatus, context.belegKopf);
                // Without the license the plain status icon is used. It may be null, and then any
                // icon is cleared.
                if(!context.isPruefungLicensed) {
                    icon = belegStatusIcon;
                } else if(belegStatusIcon != null){
                    Image belegStatusImg = belegStatusIcon.getImage();
                    // The canvas is twice the width of the status image, for example 32x16 for a
                    // 16x16 icon. The pruef image is drawn at its own size starting at x = status
                    // width, so any part of it beyond the canvas is cut off.
                    BufferedImage bi = new BufferedImage(belegStatusImg.getWidth(null) * 2, belegStatusImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = bi.createGraphics();
                    try {
                        g.drawImage(belegStatusImg, 0, 0,
                                belegStatusImg.getWidth(null), belegStatusImg.getHeight(null), null);
                        ImageIcon pruefStatusIcon = Methods.getIconForPruefStatus(bp != null ? bp.getPruefstatus() : null, context.belegKopf);
                        if(pruefStatusIcon != null) {
                            Image pruefStatusImg = pruefStatusIcon.getImage();
                            g.drawImage(pruefStatusImg, belegStatusImg.getWidth(null), 0,
                                    pruefStatusImg.getWidth(null), pruefStatusImg.getHeight(null), null);
                        }
                    } finally {
                        // Disposing in finally releases the graphics context even if a draw call
                        // throws.
                        g.dispose();
                    }
                    icon = new ImageIcon(bi);
                }
                // If the license is present but no status icon exists, icon is still null here, so
                // the cell shows no icon.
                setIcon(icon);
            }
            setBorder(border);
        }
        return c;
    }
}
