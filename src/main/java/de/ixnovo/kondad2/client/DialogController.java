/*
 * Starts the client: main reads db, mandant and user from the program arguments and hands them to
 * start. start opens the SQLite database, looks up the Mandant and User records and picks the last
 * PeriodenStatus listed for the Mandant. The window work then runs on the Swing event dispatch
 * thread. There, registerCtrls creates one of each controller, gives the ServiceProvider built on
 * that database to those that declare setServiceProvider, and registers them. Then the frame is
 * opened and ContextMain is pushed onto the MAIN stack.
 */
package de.ixnovo.kondad2.client;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Controller;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.ScreenItems2.B2Window;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.client.belegFehler.CtrlBelegFehler;
import de.ixnovo.kondad2.client.betrieb.CtrlBetriebAendern;
import de.ixnovo.kondad2.client.betrieb.CtrlBetriebVerwaltung;
import de.ixnovo.kondad2.client.betriebsKonten.CtrlBetriebKontenVerwaltung;
import de.ixnovo.kondad2.client.betriebsKonten.CtrlBetriebKonto;
import de.ixnovo.kondad2.client.leistungsdaten.CtrlLeistungsdatenVerwaltung;
import de.ixnovo.kondad2.client.ableitungen.CtrlAbleitung;
import de.ixnovo.kondad2.client.ableitungen.CtrlAbleitungVerwaltung;
import de.ixnovo.kondad2.client.beziehungsPlan.CtrlBeziehungsplanBetragstypVerwaltung;
import de.ixnovo.kondad2.client.beleg.CtrlBeleg;
import de.ixnovo.kondad2.client.eigentumsanteil.CtrlEigentumsanteilEdit;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.client.main.CtrlMain;
import de.ixnovo.kondad2.client.main.grunddaten.CtrlGrunddaten;
import de.ixnovo.kondad2.client.main.konzern.CtrlKonzern;
import de.ixnovo.kondad2.client.transformationsRegeln.CtrlTransformationsRegelAuswahl;
import de.ixnovo.kondad2.client.transformationsRegeln.CtrlTransformationsRegelFehler;
import de.ixnovo.kondad2.client.personenRegister.CtrlPersonenRegisterEintrag;
import de.ixnovo.kondad2.client.personenRegister.CtrlPersonenRegisterVerwaltung;
import de.ixnovo.kondad2.client.personenGremienFunktionen.CtrlGremienFunktion;
import de.ixnovo.kondad2.client.personenGremienFunktionen.CtrlGremium;
import de.ixnovo.kondad2.client.personenGremienFunktionen.CtrlPersonRecord;
import de.ixnovo.kondad2.client.personenGremienFunktionen.CtrlPersonenGremienFunktionenVerwaltung;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.SQLHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Der Controller des Clients und sein Start: kennt je Kontextklasse ihr Ctrl (jedes mit dem
 * ServiceProvider) und öffnet das Hauptfenster (ContextFrame) mit ContextMain auf dem Stapel MAIN.
 * <pre>
 * java -jar kondad2.jar db=kondad.db mandant=0001 user=admin
 * </pre>
 */
public class DialogController extends B2Controller {

    /**
     * Created during class initialisation, so it already exists when ContextFrame's constructor
     * passes getInstance() to its superclass; the private constructor keeps it the only instance.
     */
    private static final DialogController instance = new DialogController();

    private DialogController() {
    }

    public static DialogController getInstance() {
        return instance;
    }

    /**
     * Ein Exemplar jedes Ctrl des Programms; ein Ctrl mit setServiceProvider(ServiceProvider)
     * erhält den ServiceProvider.
     */
    private void registerCtrls(ServiceProvider serviceProvider) {
        // The two CtrlBetriebAuswahl classes share a simple name in different packages, so both
        // are written fully qualified and registered as separate controllers.
        for (B2SubCtrl ctrl : List.of(
                new CtrlFrame(),
                new CtrlMain(),
                new CtrlKonzern(),
                new CtrlGrunddaten(),
                new CtrlBetriebVerwaltung(),
                new CtrlBetriebAendern(),
                new CtrlBelegFehler(),
                new CtrlTransformationsRegelAuswahl(),
                new CtrlTransformationsRegelFehler(),
                new CtrlPersonenRegisterVerwaltung(),
                new CtrlPersonenRegisterEintrag(),
                new CtrlBetriebKontenVerwaltung(),
                new CtrlBetriebKonto(),
                new CtrlLeistungsdatenVerwaltung(),
                new CtrlPersonenGremienFunktionenVerwaltung(),
                new CtrlPersonRecord(),
                new CtrlGremium(),
                new CtrlGremienFunktion(),
                new CtrlAbleitungVerwaltung(),
                new CtrlAbleitung(),
                new CtrlBeziehungsplanBetragstypVerwaltung(),
                new de.ixnovo.kondad2.client.betrieb.CtrlBetriebAuswahl(),
                new CtrlBeleg(),
                new de.ixnovo.kondad2.client.eigentumsanteil.CtrlBetriebAuswahl(),
                new CtrlEigentumsanteilEdit())) {
            try {
                // getMethod finds only public methods, declared or inherited, taking exactly one
                // ServiceProvider; a controller without such a method falls into the
                // NoSuchMethodException branch and is registered without services.
                ctrl.getClass().getMethod("setServiceProvider", ServiceProvider.class).invoke(ctrl, serviceProvider);
            } catch (NoSuchMethodException e) {
                // Ctrl ohne Services
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, including an exception thrown inside the setter,
                // aborts startup instead of registering a controller that lacks its provider.
                throw new IllegalStateException(e);
            }
            registerCtrl(ctrl);
        }
    }

    /**
     * Start des Clients: Parameter db, mandant, user. Fehlt einer oder ist Mandant oder Benutzer
     * unbekannt, endet er mit einer Meldung.
     */
    public static void main(String[] args) {
        // The arguments must be handed to B2Parameter before any get, and the null default lets a
        // missing key be detected below.
        B2Parameter.getInstance().setArgs(args);
        String db = B2Parameter.getInstance().get("db", null);
        String mandant = B2Parameter.getInstance().get("mandant", null);
        String user = B2Parameter.getInstance().get("user", null);
        // Any missing argument prints the usage line and exits with status 1 before the database
        // is touched.
        if (db == null || mandant == null || user == null) {
            System.err.println("Aufruf: java -jar kondad2.jar db=<Datei> mandant=<Mandant> user=<Benutzer>");
            System.exit(1);
        }
        try {
            getInstance().start(db, mandant, user);
        } catch (ServiceException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Öffnet die Datenbank, liest Mandant, Benutzer und die aktuelle Periode des Mandanten (die
     * letzte nach Jahr und Periode) und öffnet das Hauptfenster im EDT (auch wiederholt, z.B. in
     * Tests mit einer neuen Datenbank).
     */
    public void start(String db, String mandantKey, String userId) throws ServiceException {
        AbstractSql sql = SQLite.getInstance(db, null, null, null);
        ServiceProvider serviceProvider = new ServiceProvider(sql);

        Mandant mandant = new Mandant();
        mandant.setMandant(mandantKey);
        // The probe carries only the key; the lookup's result replaces it, and null is treated as
        // "not found".
        mandant = SQLHelper.select(sql, mandant);
        if (mandant == null)
            throw new ServiceValidationException("Der Mandant " + mandantKey + " ist unbekannt.");
        User user = new User();
        user.setUserid(userId);
        user = SQLHelper.select(sql, user);
        if (user == null)
            throw new ServiceValidationException("Der Benutzer " + userId + " ist unbekannt.");
        PeriodenStatus search = new PeriodenStatus();
        search.setMandant(mandant.getMandant());
        // All period records of this Mandant are fetched by the Mandant search key; which one
        // counts as current is decided by list position below.
        List<PeriodenStatus> perioden = SQLHelper.selectAllSearchKey(sql, search, PeriodenStatus.SKEY_MANDANT);

        ContextMain contextMain = new ContextMain();
        contextMain.user = user;
        contextMain.mandant = mandant;
        // The last element is taken, e.g. with three entries index 2; with none, periodenStatus
        // stays null and later screens must accept that.
        contextMain.periodenStatus = perioden.isEmpty() ? null : perioden.get(perioden.size() - 1);

        // All Swing work, controller creation included, is deferred into this Runnable, while the
        // database lookups above run on the calling thread.
        Runnable open = () -> {
            // Runs on every call of start, so a repeated start creates fresh controllers bound to
            // the new ServiceProvider.
            registerCtrls(serviceProvider);
            B2Window window = openWindow(new ContextFrame());
            // The MAIN stack must be registered before a context can be pushed onto it.
            window.registerContextStack("MAIN");
            window.pushContext("MAIN", contextMain);
        };
        // On the event dispatch thread the Runnable runs directly, because
        // SwingUtilities.invokeAndWait throws an Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            open.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(open);
            } catch (InvocationTargetException e) {
                // Unwraps a RuntimeException so the caller sees the original; any other cause is
                // wrapped in IllegalStateException.
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag; start then returns normally without knowing whether
                // the window was opened.
                Thread.currentThread().interrupt();
            }
        }
    }
}
