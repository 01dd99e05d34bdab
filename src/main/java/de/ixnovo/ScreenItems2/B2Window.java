package de.ixnovo.ScreenItems2;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Das Hauptfenster: benannte Stapel von Kontexten, eine Statuszeile und die Ausführung der
 * Aktionen.
 * <ul>
 * <li>Ein Kontext, der kein Dialog ist, ersetzt den Inhalt seines Stapels (den Platz, den das
 * Layout des Rahmens mit {@code <stack name="..."/>} vorsieht; ohne Layout des Rahmens füllt der
 * Stapel MAIN das Fenster).</li>
 * <li>Ein Dialog-Kontext (B2XmlInternalFrameContext) öffnet sich als modales JInternalFrame über
 * dem Fenster; Eingaben darunter sind gesperrt. pushContext kehrt sofort zurück.</li>
 * <li>Eine Aktion ruft die Methode {@code aktion(ContextX)} des Ctrl; liefert sie einen Text "!name",
 * folgt die Aktion name. Danach werden alle sichtbaren Kontexte über refresh(ctx) ihres Ctrl neu
 * angezeigt. Eine Ausnahme zeigt ihre Meldung in der Statuszeile, der Dialog bleibt offen.</li>
 * <li>Die Aktion "close" schließt den Kontext (popContext), wenn sein Ctrl keine eigene hat.</li>
 * </ul>
 * Tests treiben das Fenster im EDT: {@link #doAction}, {@link #peekContext(String)},
 * {@link #findComponent}, {@link #getStatusText}.
 */
public class B2Window extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Code der Aktion, wenn ein Kontext ohne laufende Aktion geöffnet wird. */
    public static final String INIT = "!init";
    /** Aktion, die den Kontext schließt, wenn das Ctrl sie nicht selbst hat. */
    public static final String CLOSE = "close";

    /**
     * Ein Schritt vor der Aktion, z.B. das Schreiben eines Werts in den Kontext.
     */
    public interface Step {
        void run() throws Throwable;
    }

    private final B2Controller controller;
    private final B2DialogContext frameContext;
    private final Map<String, Stack<B2DialogContext>> stacks = new LinkedHashMap<>();
    private final Map<String, JPanel> stackPanels = new LinkedHashMap<>();
    private final Map<B2DialogContext, JInternalFrame> dialogs = new IdentityHashMap<>();
    private final Map<B2DialogContext, JPanel> blockers = new IdentityHashMap<>();
    private final JLabel statusLine = new JLabel(" ");
    private B2Action currentAction;

    B2Window(B2Controller controller, B2DialogContext frameContext) {
        this.controller = controller;
        this.frameContext = frameContext;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        statusLine.setName("statusLine");
        statusLine.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(statusLine, BorderLayout.SOUTH);
        getLayeredPane().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                for (JPanel blocker : blockers.values())
                    blocker.setBounds(0, 0, getLayeredPane().getWidth(), getLayeredPane().getHeight());
            }
        });
    }

    void open() {
        B2SubCtrl ctrl = controller.getCtrl(frameContext);
        call(() -> {
            ctrl.onInitContext(INIT, null, frameContext);
            ctrl.onInitContext(new B2Action(null, INIT, null), frameContext);
            return null;
        });
        JComponent view = frameContext.getView();
        getContentPane().add(view != null ? view : getStackPanel("MAIN"), BorderLayout.CENTER);
        refreshAll();
        setSize(1024, 768);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    // Stapel ------------------------------------------------------------------

    /**
     * Legt den Stapel an, falls es ihn noch nicht gibt.
     */
    public void registerContextStack(String stackName) {
        stacks.computeIfAbsent(stackName, n -> new Stack<>());
        getStackPanel(stackName);
    }

    /**
     * Der Platz des Stapels im Fenster; das Layout des Rahmens setzt ihn mit {@code <stack>} ein.
     */
    public JPanel getStackPanel(String stackName) {
        return stackPanels.computeIfAbsent(stackName, n -> {
            JPanel panel = new JPanel(new BorderLayout());
            panel.setName("stack" + n);
            return panel;
        });
    }

    /**
     * Der Kontext des Fensters selbst (der Rahmen).
     */
    public B2DialogContext peekContext() {
        return frameContext;
    }

    /**
     * Der oberste Kontext des Stapels oder null.
     */
    public B2DialogContext peekContext(String stackName) {
        Stack<B2DialogContext> stack = stacks.get(stackName);
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    /**
     * Legt den Kontext auf den Stapel: sein Ctrl erhält onInitContext in beiden Formen mit "!" +
     * der laufenden Aktion und dem Kontext darunter; dann wird er angezeigt.
     */
    public void pushContext(String stackName, B2DialogContext context) {
        Stack<B2DialogContext> stack = getStack(stackName);
        B2DialogContext old = stack.isEmpty() ? null : stack.peek();
        String code = currentAction == null || currentAction.getActionCode() == null ? INIT : currentAction.getActionCode();
        Object object = currentAction == null ? null : currentAction.getActionObject();
        B2SubCtrl ctrl = controller.getCtrl(context);
        call(() -> {
            ctrl.onInitContext(code, old, context);
            ctrl.onInitContext(new B2Action(old, code, object), context);
            return null;
        });
        context.setStackName(stackName);
        context.getView();
        stack.push(context);
        showTop(stackName);
        if (currentAction == null)
            refreshAll();
    }

    /**
     * Schließt den obersten Kontext des Stapels, wenn beforeRemoveContext seines Ctrl zustimmt;
     * das Ctrl des Kontexts darunter erhält onUpdateContext in beiden Formen mit der Aktion des
     * geschlossenen Kontexts ("!insert", "!save", "!close", ...).
     */
    public void popContext(String stackName) {
        Stack<B2DialogContext> stack = getStack(stackName);
        if (stack.isEmpty())
            return;
        B2DialogContext child = stack.peek();
        String code = currentAction == null || currentAction.getActionCode() == null ? "!" + CLOSE : currentAction.getActionCode();
        Object object = currentAction == null ? null : currentAction.getActionObject();
        if (!call(() -> controller.getCtrl(child).beforeRemoveContext(code, null, stack)))
            return;
        stack.pop();
        JInternalFrame dialog = dialogs.remove(child);
        if (dialog != null) {
            getLayeredPane().remove(blockers.remove(child));
            getLayeredPane().remove(dialog);
            dialog.dispose();
            getLayeredPane().repaint();
        } else {
            showTop(stackName);
        }
        if (!stack.isEmpty()) {
            B2DialogContext parent = stack.peek();
            B2SubCtrl ctrl = controller.getCtrl(parent);
            call(() -> {
                ctrl.onUpdateContext(code, child, parent);
                ctrl.onUpdateContext(new B2Action(child, code, object), parent);
                return null;
            });
        }
        if (currentAction == null)
            refreshAll();
    }

    private Stack<B2DialogContext> getStack(String stackName) {
        Stack<B2DialogContext> stack = stacks.get(stackName);
        if (stack == null)
            throw new IllegalStateException("Stapel " + stackName + " ist nicht angemeldet.");
        return stack;
    }

    /**
     * Zeigt den obersten Kontext des Stapels: einen Dialog über dem Fenster, sonst im Platz des
     * Stapels den obersten Kontext, der kein Dialog ist.
     */
    private void showTop(String stackName) {
        Stack<B2DialogContext> stack = stacks.get(stackName);
        if (!stack.isEmpty() && stack.peek().isDialog() && !dialogs.containsKey(stack.peek())) {
            openDialog(stack.peek());
            return;
        }
        JPanel panel = getStackPanel(stackName);
        panel.removeAll();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isDialog()) {
                JComponent view = stack.get(i).getView();
                if (view != null)
                    panel.add(view, BorderLayout.CENTER);
                break;
            }
        }
        panel.revalidate();
        panel.repaint();
    }

    private void openDialog(B2DialogContext context) {
        JLayeredPane layeredPane = getLayeredPane();
        int layer = JLayeredPane.MODAL_LAYER + 2 * dialogs.size();

        JPanel blocker = new JPanel();
        blocker.setOpaque(false);
        blocker.addMouseListener(new MouseAdapter() {
        });
        blocker.addMouseMotionListener(new MouseAdapter() {
        });
        blocker.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());

        JInternalFrame dialog = new JInternalFrame(context.getCaption(), true, true, false, false);
        dialog.setName(context.getClass().getSimpleName());
        dialog.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        dialog.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                runAction(context, CLOSE, null, null);
            }
        });
        JComponent view = context.getView();
        if (view != null)
            dialog.getContentPane().add(view, BorderLayout.CENTER);
        dialog.pack();
        int w = Math.min(dialog.getWidth(), layeredPane.getWidth());
        int h = Math.min(dialog.getHeight(), layeredPane.getHeight());
        if (w > 0 && h > 0)
            dialog.setBounds((layeredPane.getWidth() - w) / 2, (layeredPane.getHeight() - h) / 2, w, h);

        layeredPane.add(blocker, Integer.valueOf(layer));
        layeredPane.add(dialog, Integer.valueOf(layer + 1));
        dialogs.put(context, dialog);
        blockers.put(context, blocker);
        dialog.setVisible(true);
        try {
            dialog.setSelected(true);
        } catch (PropertyVetoException e) {
            // bleibt unselektiert
        }
    }

    // Anzeige -----------------------------------------------------------------

    /**
     * Die sichtbaren Kontexte: der Rahmen, je Stapel der oberste, der kein Dialog ist, und die
     * Dialoge darüber.
     */
    private List<B2DialogContext> visibleContexts() {
        List<B2DialogContext> list = new ArrayList<>();
        list.add(frameContext);
        for (Stack<B2DialogContext> stack : stacks.values()) {
            int i = stack.size() - 1;
            while (i > 0 && stack.get(i).isDialog())
                i--;
            for (; i >= 0 && i < stack.size(); i++)
                list.add(stack.get(i));
        }
        return list;
    }

    /**
     * Zeigt alle sichtbaren Kontexte neu an (über refresh ihres Ctrl).
     */
    public void refreshAll() {
        for (B2DialogContext context : visibleContexts()) {
            try {
                controller.getCtrl(context).refresh(context);
            } catch (Throwable t) {
                showError(context, t);
            }
            JInternalFrame dialog = dialogs.get(context);
            if (dialog != null)
                dialog.setTitle(context.getCaption());
        }
        String title = frameContext.getCaption() == null ? "" : frameContext.getCaption();
        if (!stacks.isEmpty()) {
            Stack<B2DialogContext> main = stacks.values().iterator().next();
            for (int i = main.size() - 1; i >= 0; i--) {
                if (!main.get(i).isDialog()) {
                    if (main.get(i).getCaption() != null && !main.get(i).getCaption().isEmpty())
                        title = title + " - " + main.get(i).getCaption();
                    break;
                }
            }
        }
        setTitle(title);
    }

    public void setStatusText(String text) {
        statusLine.setText(text == null || text.isEmpty() ? " " : text);
    }

    public String getStatusText() {
        return statusLine.getText().trim();
    }

    /**
     * Das Fenster, z.B. als Eltern von Rückfragen.
     */
    public JFrame getContainer() {
        return this;
    }

    /**
     * Sucht eine Komponente nach ihrem Namen (der id im Layout): erst im obersten Dialog, dann
     * im Fenster.
     */
    public Component findComponent(String name) {
        List<JInternalFrame> list = new ArrayList<>(dialogs.values());
        list.sort((a, b) -> getLayeredPane().getLayer(b) - getLayeredPane().getLayer(a));
        for (JInternalFrame dialog : list) {
            Component c = findComponent(dialog.getContentPane(), name);
            if (c != null)
                return c;
        }
        return findComponent(getContentPane(), name);
    }

    private static Component findComponent(Container container, String name) {
        for (Component c : container.getComponents()) {
            if (name.equals(c.getName()))
                return c;
            if (c instanceof Container) {
                Component found = findComponent((Container) c, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // Aktionen ----------------------------------------------------------------

    /**
     * Die laufende Aktion oder null; ihr Kontext ist der, der einen neuen Kontext öffnet, auch
     * wenn er sich zuvor selbst geschlossen hat (die Betrieb-Auswahl öffnet so den Beleg).
     */
    public B2Action getCurrentAction() {
        return currentAction;
    }

    /**
     * Führt die Aktion name (Methode des Ctrl oder "close") auf dem Kontext aus, wie ein Klick des
     * Benutzers; für Tests.
     */
    public void doAction(B2DialogContext context, String name, Object actionObject) {
        if (!CLOSE.equals(name) && findAction(controller.getCtrl(context), context, name) == null)
            throw new IllegalArgumentException("Aktion " + name + " fehlt in " + controller.getCtrl(context).getClass().getName());
        runAction(context, name, actionObject, null);
    }

    /**
     * Führt eine Eingabe des Benutzers aus: erst before (z.B. den Wert eines Felds in den
     * Kontext schreiben), dann die Aktion name (wenn nicht null), dann die Anzeige neu. Die
     * Statuszeile wird zuvor geleert.
     */
    public void runAction(B2DialogContext context, String name, Object actionObject, Step before) {
        setStatusText(null);
        B2ActionQueue.getInstance().add(() -> execute(new B2Action(context, name == null ? null : "!" + name, actionObject), before));
    }

    /**
     * Führt die Aktion aus; siehe Klassenkommentar.
     */
    public void execute(B2Action action, Step before) {
        B2DialogContext context = action.getContext();
        B2Action previous = currentAction;
        currentAction = action;
        try {
            if (before != null)
                before.run();
            invoke(context, action);
        } catch (Throwable t) {
            showError(context, t);
        } finally {
            currentAction = previous;
        }
        if (previous == null)
            refreshAll();
    }

    private void invoke(B2DialogContext context, B2Action action) throws Throwable {
        if (action.getActionCode() == null)
            return;
        String name = action.getActionCode().startsWith("!") ? action.getActionCode().substring(1) : action.getActionCode();
        B2SubCtrl ctrl = controller.getCtrl(context);
        Method method = findAction(ctrl, context, name);
        if (method == null) {
            // "close" ohne eigene Methode schließt den Kontext; andere fehlende Aktionen (z.B. ein
            // Code "!show" ohne Methode) tun nichts.
            if (CLOSE.equals(name) && context.getStackName() != null && peekContext(context.getStackName()) == context)
                popContext(context.getStackName());
            return;
        }
        context.setAction(action);
        currentAction = action;
        Object result;
        try {
            result = method.invoke(ctrl, context);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result instanceof String && ((String) result).startsWith("!"))
            invoke(context, new B2Action(context, (String) result, action.getActionObject()));
    }

    /**
     * Die öffentliche Methode name(ContextX) des Ctrl oder null.
     */
    private static Method findAction(B2SubCtrl ctrl, B2DialogContext context, String name) {
        for (Method m : ctrl.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(context))
                return m;
        }
        return null;
    }

    private void showError(B2DialogContext context, Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof Wrapped) && t.getCause() != null)
            t = t.getCause();
        String message = t.getMessage();
        setStatusText(message == null || message.isBlank() ? t.getClass().getSimpleName() : message);
        if (t instanceof ServiceValidationException)
            context.markErrorComponents(((ServiceValidationException) t).getErrorAttributes());
        if (!(t instanceof ServiceException))
            B2Protocol.getInstance().error(t);
    }

    /**
     * Ruft einen Haken des Ctrl; geprüfte Ausnahmen laufen verpackt weiter bis zur Aktion.
     */
    private static <T> T call(Hook<T> hook) {
        try {
            return hook.call();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Wrapped(t);
        }
    }

    private interface Hook<T> {
        T call() throws Throwable;
    }

    private static class Wrapped extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Wrapped(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
