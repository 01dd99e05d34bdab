/*
 * Renders each Konsolidierungsjahr entry of a Swing list by letting the superclass renderer build
 * the component and then setting font, foreground, icon and border through this renderer's own
 * setters. Every value comes from the shared ContextBeziehungsplanBetragstypVerwaltung: the active
 * period, the set of closed years, the selected page and two per-year flag sets. These are read on
 * every paint, so they must be filled before the list is shown, and a repaint picks up any change
 * to them.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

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

/**
 * Renderer für die Liste der Konsolidierungsjahre in der Beziehungsplan- und
 * Betragstypverwaltung. Abgeschlossene Jahre werden hellgrau, die aktive
 * Periode fett dargestellt.
 */
public class JahrListCellRenderer extends KondadListCellRenderer {
    /**
     * Shared dialog state, only read here.
     */
    private ContextBeziehungsplanBetragstypVerwaltung context;
    private Border border;

    public JahrListCellRenderer(ContextBeziehungsplanBetragstypVerwaltung context) {
        super();
        this.context = context;
        // One empty 2-pixel border is built once and reused for every cell instead of being
        // created on each paint.
        border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (component instanceof JLabel) {
            if (value instanceof Konsolidierungsjahr) {

                // Matches by year value, not by object, so the active period's year must be set
                // whenever aktivePeriode is set.
                if (context.aktivePeriode != null && context.aktivePeriode.getKonsolidierungsJahr().equals(((Konsolidierungsjahr) value).getKonsolidierungsJahr())) {
                    // Eintrag der aktiven Periode fett darstellen
                    setFont(component.getFont().deriveFont(Font.BOLD));
                }

                Konsolidierungsjahr jahr = (Konsolidierungsjahr) value;

                // A year not flagged as closed turns black only if its number is also missing from
                // abgeschlosseneKonsJahre; otherwise it keeps the colour set by the superclass.
                if (!jahr.isAbgeschlossen()) {
                    // nicht abgeschlossene Jahre schwarz
                    if (!context.abgeschlosseneKonsJahre.contains(jahr.getKonsolidierungsJahr())) {
                        setForeground(Color.black);
                    }

                } else {
                    // abgeschlossene Jahre hellgrau
                    setForeground(Color.lightGray);
                }

                /*
                 * Icon aus dem Status-Icon erzeugen: entweder das Beleg-Icon oder
                 * eine leere 16x16 Grafik.
                 */
                ImageIcon statusIcon;

                // hat das Jahr auf der gewählten Seite (Beziehungsplan bzw. Betragstypen) Einträge?
                if (context.selectedPage.contains(CtrlBeziehungsplanBetragstypVerwaltung.BEZIEHUNGSPLAN) && context.beziehungsplanFlags.contains(jahr.getKonsolidierungsJahr())
                        || context.selectedPage.contains(CtrlBeziehungsplanBetragstypVerwaltung.BETRAGSTYPEN) && context.betragstypFlags.contains(jahr.getKonsolidierungsJahr())) {
                    // Because && binds tighter than ||, the document icon is chosen when the
                    // Beziehungsplan page is selected and the year is in beziehungsplanFlags, or
                    // when the Betragstypen page is selected and the year is in betragstypFlags.
                    // For example, on the Betragstypen page a year found only in
                    // beziehungsplanFlags gets the empty icon.
                    statusIcon = Images.IMG_BELEG_16x16;

                } else {
                    statusIcon = Images.IMG_EMPTY_16x16;
                }

                Image statusImg = statusIcon.getImage();

                // Draws the chosen image into a fresh ARGB image of the same size, which keeps
                // transparency, and wraps that copy in a new ImageIcon for this cell.
                BufferedImage bi = new BufferedImage(statusImg.getWidth(null), statusImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();

                try {
                    g.drawImage(statusImg, 0, 0, statusImg.getWidth(null), statusImg.getHeight(null), null);
                } finally {
                    // Disposing in finally releases the graphics context even if drawing throws.
                    g.dispose();
                }

                setIcon(new ImageIcon(bi));
            }
            // The border is set on every JLabel component, including values that are not a
            // Konsolidierungsjahr.
            setBorder(border);
        }
        return component;
    }
}
