package de.ixnovo.kondad2.client;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2Window;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.server.ServiceProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Basis der Maskentests (unter Xvfb): je Test eine frische SQLite-Datei mit den sqlite3-Zeilen des
 * README ("Master data": Mandant 0001 im AppMode GA, Benutzer admin mit allen Rechten, Jahr 2024,
 * Periode 01, Betriebe 10000 und 20000, BelegArten) und darauf der Client wie von main gestartet
 * (ContextMain auf MAIN). Kontexte und Widgets nur im EDT lesen ({@link #get}, {@link #run}):
 * <pre>
 * class BetriebVerwaltungTest extends ClientTestBase {
 *     &#64;Test
 *     void oeffnen() throws Exception {
 *         exec("update betriebjahr set bezeichnung = ? where betrieb = ?", "Bad", "20000");
 *         action(top(), "konzern");                 // Aktion des Ctrl auf dem obersten Kontext
 *         klick("btnBetriebe");                     // Knopf mit der id des Layouts
 *         ContextBetriebVerwaltung ctx = top();     // oberster Kontext auf MAIN
 *         assertEquals(4, get(() -&gt; ctx.model.getRowCount()));
 *         klick("btnZurueck");
 *         assertEquals("", status());               // Statuszeile
 *     }
 * }
 * </pre>
 * Vor einem Klick, der fragt: {@link #confirm} bzw. {@link #chooseFile} (Dateidialog).
 * {@link #start} startet den Client neu (z.B. mit anderen Daten oder einem anderen Benutzer).
 */
public abstract class ClientTestBase {

    @TempDir
    public Path dir;

    protected AbstractSql sql;
    protected B2Window window;
    private String db;

    @BeforeEach
    void startClient() throws Exception {
        // Each test gets its own database file in the JUnit temp directory, so no test sees
        // another test's rows.
        db = dir.resolve("kondad2.db").toString();
        sql = SQLite.getInstance(db, null, null, null);
        new ServiceProvider(sql);
        String readme = Files.readString(Path.of("README.md"));
        // This skips to the end of the heredoc marker line, so the marker itself is not run as
        // SQL. The closing marker is looked for with four leading spaces, starting from that
        // point.
        int from = readme.indexOf('\n', readme.indexOf("sqlite3 data/kondad2.db <<'EOF'"));
        // Splitting on ";" leaves whitespace, and a blank piece after the last statement. Blank
        // pieces are skipped.
        for (String statement : readme.substring(from, readme.indexOf("    EOF", from)).split(";"))
            if (!statement.isBlank())
                exec(statement.trim());
        // The client starts only after the master data is in place. A test that changes data the
        // client has already loaded must call start again.
        start("0001", "admin");
    }

    @AfterEach
    void closeClient() throws Exception {
        // Disposing happens in the EDT, like every other access to the window.
        run(() -> window.dispose());
    }

    protected void start(String mandant, String user) throws Exception {
        DialogController.getInstance().start(db, mandant, user);
        window = get(() -> DialogController.getInstance().getWindow(null));
    }

    protected void exec(String statement, Object... parms) throws Exception {
        sql.executeUpdate(statement, parms);
    }

    /** Führt die Aktion (Methode des Ctrl oder "close") auf dem Kontext aus wie ein Klick. */
    protected void action(B2DialogContext context, String name, Object... actionObject) throws Exception {
        // Only the first action object is passed on. Passing none passes null.
        run(() -> window.doAction(context, name, actionObject.length == 0 ? null : actionObject[0]));
    }

    /** Der oberste Kontext des Stapels (ohne Angabe MAIN). */
    @SuppressWarnings("unchecked")
    protected <T extends B2DialogContext> T top(String... stack) throws Exception {
        // Only the first stack name is used. The unchecked cast fails only at the caller's
        // assignment, with a ClassCastException.
        return (T) get(() -> window.peekContext(stack.length == 0 ? "MAIN" : stack[0]));
    }

    protected String status() throws Exception {
        return get(() -> window.getStatusText());
    }

    /** Klickt Knopf oder Kontrollkästchen mit der id des Layouts. */
    protected void klick(String id) throws Exception {
        run(() -> this.<AbstractButton>component(id).doClick());
    }

    /** Die Komponente mit der id des Layouts (im obersten Dialog, sonst im Fenster). */
    @SuppressWarnings("unchecked")
    protected <T extends Component> T component(String id) throws Exception {
        return (T) get(() -> window.findComponent(id));
    }

    protected interface Step {
        void run() throws Exception;
    }

    protected void run(Step step) throws Exception {
        get(() -> {
            step.run();
            return null;
        });
    }

    /** Liefert den Wert, im EDT berechnet. */
    protected <T> T get(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        // Already in the EDT, the task runs directly. Nested calls, such as get inside run,
        // therefore do not wait on themselves through invokeAndWait.
        if (SwingUtilities.isEventDispatchThread())
            task.run();
        else
            SwingUtilities.invokeAndWait(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // A checked or runtime exception reaches the test unwrapped. An Error such as
            // AssertionError is not an Exception, so it stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Beantwortet die nächste JOptionPane-Rückfrage (z.B. JOptionPane.YES_OPTION). */
    protected void confirm(int option) {
        // This must be called before the click that opens the dialog. That click blocks in the EDT
        // until the dialog closes.
        answerNext(JOptionPane.class, pane -> pane.setValue(option));
    }

    /** Wählt im nächsten Dateidialog die Datei (null: Abbrechen). */
    protected void chooseFile(Path file) {
        answerNext(JFileChooser.class, chooser -> {
            if (file == null)
                chooser.cancelSelection();
            else {
                // The file is set before approving, so the chooser returns it as the selection.
                chooser.setSelectedFile(file.toFile());
                chooser.approveSelection();
            }
        });
    }

    /** Beantwortet im EDT den nächsten Dialog mit einer Komponente des Typs (wartet bis 10 s). */
    protected <T extends Component> void answerNext(Class<T> type, Consumer<T> answer) {
        // Polling runs on its own thread because the EDT is blocked inside the modal dialog. 200
        // rounds of 50 ms give 10 s. If no dialog appears, the thread ends without answering.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    // Only showing JDialogs are searched. The first match answers, and the thread
                    // then returns, so each call answers exactly one dialog.
                    T c = w instanceof JDialog && w.isShowing() ? find((JDialog) w, type) : null;
                    if (c != null) {
                        // The answer is posted to the EDT. The modal dialog's event loop runs it
                        // while the click is still blocked.
                        SwingUtilities.invokeLater(() -> answer.accept(c));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, an unanswered poller does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            // The search is depth first. A component is checked before its children, and the first
            // one in child order wins.
            if (type.isInstance(c))
                return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
