/*
 * Starts the client against a test database through ClientTestBase. UI values are read through
 * get, changes go through run or action, and top returns the context on top of the window. The
 * tests cover the start page, opening and closing the konzern and grunddaten contexts, toggling
 * the right stack, and the failures for an unknown mandant or user. The last test also launches
 * DialogController in a separate JVM, then restarts in-process after changing periodenstatus rows.
 */
package de.ixnovo.kondad2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.client.main.konzern.ContextKonzern;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Start des Clients: die Startseite mit Mandant, Benutzer und Periode, die Menüs Konzern und
 * Grunddaten, ein unbekannter Mandant oder Benutzer.
 */
class ClientStartTest extends ClientTestBase {

    /**
     * Returns the text of the label with the given component id.
     */
    private String label(String id) throws Exception {
        return get(() -> this.<JLabel>component(id).getText());
    }

    @Test
    void startseiteZeigtMandantBenutzerPeriode() throws Exception {
        assertTrue(get(() -> window.isShowing()));
        assertEquals("Kondad - Start", get(() -> window.getTitle()));
        assertEquals("0001 Stadt Musterstadt", label("lblMandant"));
        assertEquals("admin Anna Admin", label("lblBenutzer"));
        assertEquals("01/2024", label("lblPeriode"));
        // die BelegArten des README, nach Schlüssel
        assertEquals(5, get(() -> this.<JComboBox<?>>component("cmbBelegArt").getItemCount()));
        ContextMain main = top();
        // The preselected BelegArt is the one with key C1.
        assertEquals("C1", main.selectedBelegArt.getKey());
    }

    @Test
    void konzernUndGrunddatenOeffnenUndSchliessen() throws Exception {
        ContextMain main = top();
        // Opening konzern puts a new context on top that shares the very same mandant and user
        // objects; close leaves main on top again.
        action(main, "konzern");
        ContextKonzern konzern = top();
        assertEquals("Kondad - Konzern", get(() -> window.getTitle()));
        assertSame(main.mandant, konzern.mandant);
        assertSame(main.user, konzern.user);
        assertEquals("2024", konzern.periodenStatus.getKonsolidierungsJahr());
        action(konzern, "close");
        assertSame(main, top());

        // grunddaten receives the main periodenStatus both as aktivePeriode and as periodenStatus.
        action(main, "grunddaten");
        ContextGrunddaten grunddaten = top();
        assertSame(main.mandant, grunddaten.mandant);
        assertSame(main.periodenStatus, grunddaten.aktivePeriode);
        assertSame(main.periodenStatus, grunddaten.periodenStatus);
        action(grunddaten, "close");
        assertSame(main, top());
        assertEquals("Kondad - Start", get(() -> window.getTitle()));
    }

    @Test
    void rechterStapelWirdEinUndAusgeblendet() throws Exception {
        // The context on top of the window is the start frame; its right stack starts hidden.
        ContextFrame frame = get(() -> (ContextFrame) window.peekContext());
        assertFalse(get(() -> component("stackRIGHT").isVisible()));
        // wie die Betrieb-Auswahl nach einem neuen Beleg
        run(() -> {
            frame.getWindow().registerContextStack("RIGHT");
            B2ActionQueue.getInstance().addAndExecute(new B2Action(frame, "!toggleRightContext", null));
        });
        // The first toggle shows the RIGHT stack, and the second hides it again, as the frame's
        // isRightContextVisible flag shows.
        assertTrue(get(() -> component("stackRIGHT").isVisible()));
        run(() -> B2ActionQueue.getInstance().addAndExecute(new B2Action(frame, "!toggleRightContext", null)));
        assertFalse(frame.isRightContextVisible);
    }

    @Test
    void unbekannterMandantEndetMitMeldung() throws Exception {
        // Runs in a child JVM with the same java binary and class path, because an unknown mandant
        // ends the process with exit code 1.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), DialogController.class.getName(),
                "db=" + dir.resolve("kondad2.db"), "mandant=0009", "user=admin").start();
        // stderr is read to the end before waitFor, so the child cannot block on a full pipe.
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        // (vor der Meldung ggf. die Warnung von SLF4J ohne Provider)
        assertTrue(err.endsWith("Der Mandant 0009 ist unbekannt." + System.lineSeparator()), err);
        // The message must come without any stack trace.
        assertFalse(err.contains("Exception"), err);

        // An unknown user, in contrast, shows up in-process as a ServiceValidationException thrown
        // by start.
        ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> start("0001", "niemand"));
        assertEquals("Der Benutzer niemand ist unbekannt.", e.getMessage());
        // die Periode ist die letzte des Mandanten; ohne Periode steht "keine"
        exec("insert into periodenstatus (mandant, konsolidierungsjahr, periode) values ('0001', '2024', '02')");
        // start reads the period again, so the inserted row gives 02/2024.
        start("0001", "admin");
        assertEquals("02/2024", label("lblPeriode"));
        exec("delete from periodenstatus");
        start("0001", "admin");
        assertEquals("keine", label("lblPeriode"));
    }
}
