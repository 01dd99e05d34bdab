package de.ixnovo.kondad2;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Die Icons der Oberfläche. Die Bilder selbst fehlen; jedes ist ein leerer, durchsichtiger
 * Platzhalter der genannten Größe.
 */
public class Images {

    /** Leerer Platzhalter 16x16 für das Beleg-Icon. */
    public static final ImageIcon IMG_BELEG_16x16 = blank(16, 16);
    /** Leerer Platzhalter 16x16. */
    public static final ImageIcon IMG_EMPTY_16x16 = blank(16, 16);
    /** Leerer Platzhalter 8x8 für das Aufklappen (Plus). */
    public static final Icon IMG_PLUS_8x8 = blank(8, 8);
    /** Leerer Platzhalter 8x8 für das Zuklappen (Minus). */
    public static final Icon IMG_MINUS_8x8 = blank(8, 8);

    private static ImageIcon blank(int width, int height) {
        // TYPE_INT_ARGB starts with every pixel at zero alpha, so the icon is fully transparent
        // but still takes up its width and height in the layout.
        return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }
}
