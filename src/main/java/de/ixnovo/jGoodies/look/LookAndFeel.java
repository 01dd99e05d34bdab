package de.ixnovo.jGoodies.look;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Die Schriften der Oberfläche: die Standardschrift der Tabellen und ihre fette und kursive Form.
 */
public class LookAndFeel {

    private static final LookAndFeel instance = new LookAndFeel();

    public static LookAndFeel getInstance() {
        return instance;
    }

    public Font getDefaultFont() {
        // Without a Table.font in the current look and feel, a plain 12-point Dialog font is used,
        // so callers never get null.
        Font font = UIManager.getFont("Table.font");
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }

    public Font getDefaultFontBold() {
        return getDefaultFont().deriveFont(Font.BOLD);
    }

    public Font getDefaultFontItalic() {
        return getDefaultFont().deriveFont(Font.ITALIC);
    }
}
