/*
 * Each helper opens a file dialog from the topmost context and returns the chosen path, or null
 * when the choice is refused or cancelled. Before each call, the test sets the file to pick and,
 * for export, the answer to the overwrite question, so the order chooseFile, confirm, call
 * matters.
 */
package de.ixnovo.kondad2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.kondad2.client.ClientTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Die Dateidialoge von Import und Export im laufenden Client, beantwortet wie vom Benutzer.
 */
class MethodsDialogTest extends ClientTestBase {

    private String importieren() throws Exception {
        B2DialogContext ctx = top();
        // Accepts xlsx and xls, written with | separators.
        return get(() -> Methods.showImportFileOpenDialog(ctx, null, "Ableitungen", "Import", "|xlsx|xls|", true));
    }

    private String exportieren() throws Exception {
        B2DialogContext ctx = top();
        // The extensions are written with ; separators, and xlsx, the first, is the one appended
        // to a bare name.
        return get(() -> Methods.showExportFileOpenDialog(ctx, null, "Ableitungen", "0001-2024", "Export", "xlsx;xls", true, true, null));
    }

    @Test
    void importNurVorhandeneDatei() throws Exception {
        Path datei = Files.writeString(dir.resolve("a.xlsx"), "x");
        chooseFile(datei);
        assertEquals(datei.toString(), importieren());
        chooseFile(dir.resolve("fehlt.xlsx"));
        // A file that does not exist is refused, and a cancelled choice (null) also gives null.
        assertNull(importieren());
        chooseFile(null);
        assertNull(importieren());
    }

    @Test
    void exportHaengtEndungAnUndFragtVorDemUeberschreiben() throws Exception {
        chooseFile(dir.resolve("liste"));
        assertEquals(dir.resolve("liste.xlsx").toString(), exportieren());
        // A name that already ends in .xls keeps that extension.
        chooseFile(dir.resolve("liste.xls"));
        assertEquals(dir.resolve("liste.xls").toString(), exportieren());

        Files.writeString(dir.resolve("liste.xlsx"), "x");
        chooseFile(dir.resolve("liste.xlsx"));
        // Overwriting an existing file needs a yes; after a no the export returns null.
        confirm(JOptionPane.NO_OPTION);
        assertNull(exportieren());
        chooseFile(dir.resolve("liste.xlsx"));
        confirm(JOptionPane.YES_OPTION);
        assertEquals(dir.resolve("liste.xlsx").toString(), exportieren());
    }
}
