/*
 * Draws each Konsolidierungsjahr in the year list from the dialog context: the active period's
 * year in bold, closed years in light grey, and an icon that shows whether Leistungszahlen exist
 * for the current Betrieb and year. The base renderer supplies the text and selection colours
 * first, and this class then adjusts them.
 */
package de.ixnovo.kondad2.client.leistungsdaten;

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

  private ContextLeistungsdatenVerwaltung context;
  private Border border;

  public JahrListCellRenderer(ContextLeistungsdatenVerwaltung context) {
    this.context = context;
    this.border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {

    // Only a JLabel result is adjusted; any other component is returned as the base renderer made
    // it.
    Component component = super.getListCellRendererComponent(list, value, index,
      isSelected, cellHasFocus);

    if (component instanceof JLabel) {
      if (value instanceof Konsolidierungsjahr) {

        // Schriftartstil anpassen
        if (context.aktivePeriode != null
            && context.aktivePeriode.getKonsolidierungsJahr().equals(
              ((Konsolidierungsjahr) value).getKonsolidierungsJahr()))
          this.setFont(component.getFont().deriveFont(Font.BOLD));

        // Schriftfarbe anpassen
        Konsolidierungsjahr jahr = ((Konsolidierungsjahr) value);
        // A closed year is light grey. An open year turns black only when it is not in
        // abgeschlosseneKonsJahre; otherwise it keeps the colour from the base renderer.
        if (!jahr.isAbgeschlossen()) {
          if (context.abgeschlosseneKonsJahre.contains(jahr.getKonsolidierungsJahr()) == false)
            this.setForeground(Color.black);
        }
        else
          this.setForeground(Color.lightGray);

        // Icon: Daten vorhanden
        ImageIcon statusIcon = null;
        // Builds the same key as leistungszahlenFlags: Betrieb B and year J give B|J.
        // context.betrieb must be non-null.
        if (context.leistungszahlenFlags.contains(context.betrieb.getBetrieb() + "|" + jahr.getKonsolidierungsJahr()))
          statusIcon = Images.IMG_BELEG_16x16;
        else
          statusIcon = Images.IMG_EMPTY_16x16;

        // Copies the shared icon into a new ARGB image of the same size and gives the label a
        // fresh ImageIcon wrapping that copy.
        Image statusImg = statusIcon.getImage();
        BufferedImage bi = new BufferedImage(statusImg.getWidth(null), //
            statusImg.getHeight(null), //
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        try {
          g.drawImage(statusImg, 0, 0, statusImg.getWidth(null), statusImg.getHeight(null), null);
        } finally {
          // Disposing in finally frees the graphics context even when drawing fails.
          g.dispose();
        }
        this.setIcon(new ImageIcon(bi));

      }

      // The 2-pixel empty border is set on every JLabel cell, year or not.
      this.setBorder(this.border);
    }
    return component;
  }
}
