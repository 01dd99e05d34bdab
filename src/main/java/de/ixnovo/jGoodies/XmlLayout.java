package de.ixnovo.jGoodies;

import de.ixnovo.ScreenItems2.B2Window;
import de.ixnovo.jGoodies.textConverter.ITextConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Liest das Layout eines Kontexts (XML, Ressource im Paket des Kontexts) und bindet die
 * Bedienelemente an den Kontext und sein Ctrl.
 *
 * <h2>Elemente</h2>
 * <pre>
 * layout   Wurzel, sonst wie panel; caption="..." setzt den Titel, wenn das Ctrl keinen gesetzt hat
 * panel    layout="form" (Vorgabe: untereinander, ein Kind mit label="..." erhält links die
 *          Beschriftung) | "border" (Kinder mit at="north|south|east|west|center")
 *          | "row" (nebeneinander, align="left|right|center"); title="..." = Rahmen mit Titel
 * label    text="Literal" oder bind="eigenschaft" (angezeigter Wert)
 * text     Eingabefeld: bind, action (bei Enter und beim Verlassen nach Änderung), editable,
 *          rows="n" (&gt;1: mehrzeilig), columns="n", converter/format/maxLen
 * check    Kontrollkästchen: text, bind (Wahrheitswert), arg, action, object
 * combo    Auswahlliste: items (Collection, Map: ihre Werte, Array, ListModel), bind (gewählter
 *          Eintrag), text (Text eines Eintrags), empty="true" (leerer Eintrag vorweg), action
 * list     Liste: items (ListModel oder Collection), renderer (ListCellRenderer), selectionModel,
 *          bind (gewählter Eintrag), text, action
 * button   text, icon (Icon), action, object
 * table    Tabelle über einem XmlTableModel: model, filter (RowFilter), bind (gewählte Zeile),
 *          select (Aktion nach Auswahl), dblclick (Aktion beim Doppelklick), font (Font je Zeile);
 *          die Spalten als Kinder:
 *   col    title, width, align="left|center|right", value (Inhalt der Zelle), converter/format,
 *          visible (Spalte sichtbar), cellVisible (Zelle je Zeile sichtbar), editable (je Zeile;
 *          nur wenn value eine Eigenschaft der Zeile ist) und action (nach der Änderung),
 *          button (Knopf-Spalte: Aktion beim Klick, Aktionsobjekt = Zeile) mit icon und name je
 *          Zeile, headerAction / headerIcon (Knopf im Spaltenkopf)
 * tabs     Reiter: bind (Titel des gewählten Reiters), action; Kinder: &lt;tab title="..."/&gt; je
 *          Reiter und genau ein anderes Element, das im gewählten Reiter steht (meist include)
 * include  file="datei.xml" oder file="name" (liefert den Dateinamen; wechselt er, wird neu
 *          gelesen); die Datei hat die Wurzel &lt;layout&gt;
 * stack    name="MAIN": Platz eines Stapels des Fensters (nur im Layout des Rahmens)
 * </pre>
 * Für alle Elemente: id (Name der Komponente; Tests und Fehlermarkierung finden sie darüber, ohne
 * id gilt action, bind, model oder items), visible, enabled, tooltip, width, height (bevorzugte
 * Größe in Pixeln), at, label.
 *
 * <h2>Namen</h2>
 * Werte nennt man wie im Java-Code:
 * <ul>
 * <li>Lesen (text, value, icon, font, name, items, model, filter, renderer, selectionModel, file,
 * visible, enabled, cellVisible, editable, headerIcon): eine Methode des Ctrl mit genau diesem
 * Namen, die mit (ctx), (ctx, zeile) oder (zeile) passt (zeile = Zeile der Tabelle bzw. Eintrag
 * von combo/list) ({@code getButtonIcon}, {@code isBtnDetailVisible},
 * {@code getFont}), sonst eine Eigenschaft der Zeile ({@code betrieb}, {@code themaParent.thema}),
 * sonst ein öffentliches Feld oder eine Methode des Kontexts, auch als Pfad
 * ({@code isBtnAendernVisible}, {@code isModeUpdate}, {@code mandant.bezeichnung}).</li>
 * <li>Wahrheitswerte dürfen "true", "false", "!name" und "a|b" (oder) sein.</li>
 * <li>bind (in beide Richtungen) nennt eine Eigenschaft: hat das Ctrl getName/isName (ctx[, arg])
 * und setName (ctx[, arg], wert), gelten diese ({@code bind="selectedJahr"},
 * {@code bind="konsArt" arg="V"}), sonst das Feld bzw. der Pfad im Kontext
 * ({@code bind="editValue.bezeichnung"}).</li>
 * <li>Aktionen (action, select, dblclick, button, headerAction) nennen eine Methode
 * {@code public void aktion(ContextX)} des Ctrl; gibt sie einen Text "!name" zurück (z.B.
 * getDblClickAction), folgt die Aktion name, sofern es sie gibt (sonst, wie bei "REFR", nur die
 * Anzeige). "close" schließt den Kontext, wenn das Ctrl keine eigene Methode close hat. Das
 * Aktionsobjekt (ctx.getAction().getActionObject()) ist bei table/col die Zeile, bei combo und
 * list der Eintrag, bei tabs der Reitertitel, bei button und check der Text aus object.</li>
 * </ul>
 * Eine Eingabe schreibt ihren Wert in den Kontext und führt die Aktion aus; danach zeigt das
 * Fenster alle sichtbaren Kontexte neu. Ein Textfeld schreibt bei jeder Änderung (ohne neue
 * Anzeige), seine action läuft bei Enter. Texte ohne converter werden nach dem Typ des Ziels
 * umgewandelt (Zahlen, Datum dd.MM.yyyy, Aufzählungen); converter nennt eine Klasse, die
 * ITextConverter implementiert, mit Konstruktor (String format, int maxLen).
 * Die Felder, die eine ServiceValidationException nennt, werden rot markiert, und
 * setFocusCandidateName(name) gibt einem Feld den Fokus; beide finden das Feld über id oder den
 * letzten Teil von bind (bind="editValue.bezeichnung" gilt als "bezeichnung").
 *
 * <h2>Beispiel</h2>
 * <pre>
 * &lt;layout caption="Betrieb ändern"&gt;
 *   &lt;text label="Betrieb" bind="editValue.betrieb" enabled="false"/&gt;
 *   &lt;text label="Bezeichnung" bind="editValue.bezeichnung"/&gt;
 *   &lt;check text="Brutto" bind="editValue.brutto" visible="isChkBruttoVisible" enabled="isChkBruttoEnabled"/&gt;
 *   &lt;panel layout="row" align="right"&gt;
 *     &lt;button id="btnSpeichern" text="Speichern" action="save"/&gt;
 *     &lt;button id="btnAbbrechen" text="Abbrechen" action="close"/&gt;
 *   &lt;/panel&gt;
 * &lt;/layout&gt;
 *
 * &lt;table id="tblBetriebe" model="model" filter="rowFilter" bind="selectedValue"
 *        select="selectionChanged" dblclick="getDbClickAction" font="getFont"&gt;
 *   &lt;col width="20" button="toggleDetail" icon="getButtonIcon" cellVisible="isBtnDetailVisible"
 *        headerAction="toggleAll" headerIcon="getButtonIconAll"/&gt;
 *   &lt;col title="Bezeichnung" value="getBezeichnung" width="250"/&gt;
 *   &lt;col title="Brutto" value="getBruttoText" visible="isColumnBruttoVisible"/&gt;
 * &lt;/table&gt;
 * </pre>
 */
public class XmlLayout {

    /**
     * Client property key under which a form panel stores a child's JLabel, so that visible hides
     * the label together with the field.
     */
    private static final String LABEL = "xmlLabel";
    /**
     * Display and input format for dates without a converter. It differs from the storage format
     * in AbstractSql.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private final B2XmlContext context;
    private final XmlNames names;
    /**
     * One binding per bound element, run by refresh in the order the elements were built.
     */
    private final List<Runnable> bindings = new ArrayList<>();
    /**
     * Components by id or by the last segment of bind. Focus requests and error marking look them
     * up here.
     */
    private final Map<String, JComponent> keyed = new HashMap<>();
    /**
     * Keyed by identity: the original border of each marked component, restored by the next
     * markErrors.
     */
    private final Map<JComponent, Border> errorBorders = new IdentityHashMap<>();
    /**
     * True while refresh pushes context values into the components. The listeners check it, so
     * programmatic changes neither write back nor run actions.
     */
    private boolean updating;

    XmlLayout(B2XmlContext context) {
        this.context = context;
        this.names = new XmlNames(context, context.getController().getCtrl(context), context.getLayoutName());
    }

    XmlNames getNames() {
        return names;
    }

    B2XmlContext getContext() {
        return context;
    }

    boolean isUpdating() {
        return updating;
    }

    /**
     * Baut die Ansicht aus dem Layout des Kontexts.
     */
    JComponent build() {
        Element root = load(context.getLayoutName());
        if (context.getCaption() == null)
            context.setCaption(root.getAttributeValue("caption"));
        return build(root, bindings);
    }

    /**
     * Überträgt den Kontext in die Bedienelemente.
     */
    void refresh() {
        // The previous value is restored rather than false, so a nested refresh does not end the
        // outer one's updating state early.
        boolean old = updating;
        updating = true;
        try {
            // Iterates over a copy, so a binding that adds bindings cannot cause a
            // ConcurrentModificationException.
            for (Runnable binding : new ArrayList<>(bindings))
                binding.run();
        } finally {
            updating = old;
        }
        // The candidate is cleared only when a component with that key exists. An unknown name
        // stays pending, for example until an include has loaded its field.
        String focus = context.getFocusCandidateName();
        if (focus != null && keyed.containsKey(focus)) {
            context.setFocusCandidateName(null);
            keyed.get(focus).requestFocusInWindow();
        }
    }

    /**
     * Markiert die Felder der Attribute rot (eine leere Liste nimmt alle Markierungen zurück).
     */
    void markErrors(List<String> attributes) {
        // Old borders are restored first, so an empty list only removes the marks.
        errorBorders.forEach(JComponent::setBorder);
        errorBorders.clear();
        JComponent first = null;
        for (String attribute : attributes) {
            JComponent c = keyed.get(attribute);
            // A name listed twice is marked once. Without the containsKey check, the red border
            // would be saved as the original.
            if (c != null && !errorBorders.containsKey(c)) {
                errorBorders.put(c, c.getBorder());
                c.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
                if (first == null)
                    first = c;
            }
        }
        // The first marked field, in list order, gets the focus.
        if (first != null)
            first.requestFocusInWindow();
    }

    /**
     * Führt eine Eingabe als Aktion im Fenster aus.
     */
    void run(String action, Object object, B2Window.Step before) {
        context.getWindow().runAction(context, action, object, before);
    }

    private Element load(String fileName) {
        // A name without a leading slash is resolved in the package of the context's class.
        try (InputStream is = context.getClass().getResourceAsStream(fileName)) {
            if (is == null)
                throw new IllegalStateException("Layout " + fileName + " fehlt neben " + context.getClass().getName());
            Document document = new SAXBuilder().build(is);
            return document.getRootElement();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Layout " + fileName + ": " + e.getMessage(), e);
        }
    }

    // Aufbau ------------------------------------------------------------------

    private JComponent build(Element e, List<Runnable> out) {
        // c carries name, tooltip, binding and the enabled state. outer is what the parent
        // receives: a scroll pane for text areas, lists and tables, otherwise c itself.
        JComponent c;
        JComponent outer;
        switch (e.getName()) {
        case "layout":
        case "panel":
            c = panel(e, out);
            outer = c;
            break;
        case "label":
            c = label(e, out);
            outer = c;
            break;
        case "text":
            c = text(e, out);
            outer = c instanceof JTextArea ? new JScrollPane(c) : c;
            break;
        case "check":
            c = check(e, out);
            outer = c;
            break;
        case "combo":
            c = combo(e, out);
            outer = c;
            break;
        case "list":
            c = list(e, out);
            outer = new JScrollPane(c);
            break;
        case "button":
            c = button(e, out);
            outer = c;
            break;
        case "table":
            XmlTable table = new XmlTable(this, e, out);
            c = table.getTable();
            outer = new JScrollPane(c);
            break;
        case "tabs":
            c = tabs(e, out);
            outer = c;
            break;
        case "include":
            c = include(e, out);
            outer = c;
            break;
        case "stack":
            // The stack panel belongs to the window and is only placed here.
            c = context.getWindow().getStackPanel(required(e, "name"));
            outer = c;
            break;
        default:
            throw new IllegalStateException("Unbekanntes Element <" + e.getName() + "> in " + context.getLayoutName());
        }
        // Runs after building, so width and height start from outer's real preferred size.
        common(e, c, outer, out);
        return outer;
    }

    private void common(Element e, JComponent c, JComponent outer, List<Runnable> out) {
        // The name is taken from id, then action, bind, model, items. A name the component already
        // has is kept.
        String name = first(e, "id", "action", "bind", "model", "items");
        if (name != null && c.getName() == null)
            c.setName(name);
        if (e.getAttributeValue("tooltip") != null)
            c.setToolTipText(e.getAttributeValue("tooltip"));
        if (e.getAttributeValue("width") != null || e.getAttributeValue("height") != null) {
            // A missing dimension keeps its current preferred value: width="200" alone changes
            // only the width.
            Dimension d = outer.getPreferredSize();
            outer.setPreferredSize(new Dimension(intAttr(e, "width", d.width), intAttr(e, "height", d.height)));
        }
        if (e.getAttributeValue("id") != null)
            keyed.put(e.getAttributeValue("id"), c);
        String bind = e.getAttributeValue("bind");
        // bind="editValue.bezeichnung" registers "bezeichnung". An id always overwrites an entry,
        // while a bind never replaces an existing one.
        if (bind != null)
            keyed.putIfAbsent(bind.substring(bind.lastIndexOf('.') + 1), c);

        String visible = e.getAttributeValue("visible");
        String enabled = e.getAttributeValue("enabled");
        if (visible != null || enabled != null) {
            out.add(() -> {
                if (visible != null) {
                    boolean v = names.bool(visible, null, false);
                    outer.setVisible(v);
                    // The form label is hidden together with its field, so no label remains
                    // without a field.
                    if (outer.getClientProperty(LABEL) != null)
                        ((JComponent) outer.getClientProperty(LABEL)).setVisible(v);
                }
                if (enabled != null) {
                    boolean v = names.bool(enabled, null, false);
                    c.setEnabled(v);
                    // The enabled state also goes to the scroll pane around the component.
                    if (outer != c)
                        outer.setEnabled(v);
                }
            });
        }
    }

    private JPanel panel(Element e, List<Runnable> out) {
        JPanel panel = new JPanel();
        if (e.getAttributeValue("title") != null)
            panel.setBorder(BorderFactory.createTitledBorder(e.getAttributeValue("title")));
        String layout = e.getAttributeValue("layout", "form");
        if (layout.equals("border")) {
            panel.setLayout(new BorderLayout(4, 4));
            for (Element child : e.getChildren())
                panel.add(build(child, out), region(child.getAttributeValue("at", "center")));
        } else if (layout.equals("row")) {
            String align = e.getAttributeValue("align", "left");
            panel.setLayout(new FlowLayout(align.equals("right") ? FlowLayout.RIGHT : align.equals("center") ? FlowLayout.CENTER : FlowLayout.LEFT, 4, 2));
            for (Element child : e.getChildren())
                panel.add(build(child, out));
        } else if (layout.equals("form")) {
            panel.setLayout(new GridBagLayout());
            // Each child of a form gets its own row.
            int y = 0;
            boolean grows = false;
            for (Element child : e.getChildren()) {
                JComponent component = build(child, out);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridy = y++;
                gbc.insets = new Insets(2, 4, 2, 4);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                String label = child.getAttributeValue("label");
                if (label != null) {
                    JLabel jLabel = new JLabel(label);
                    component.putClientProperty(LABEL, jLabel);
                    gbc.gridx = 0;
                    // The label gets a copy, because gbc is changed afterwards for the component.
                    panel.add(jLabel, gbc.clone());
                    gbc.gridx = 1;
                } else {
                    gbc.gridx = 0;
                    // Without a label, the child spans both columns.
                    gbc.gridwidth = 2;
                }
                gbc.weightx = 1;
                if (grows(child)) {
                    gbc.fill = GridBagConstraints.BOTH;
                    gbc.weighty = 1;
                    grows = true;
                } else {
                    // Buttons and checkboxes keep their preferred width. Other elements stretch
                    // across the row.
                    gbc.fill = child.getName().equals("button") || child.getName().equals("check") ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
                }
                panel.add(component, gbc);
            }
            // When no child grows vertically, an empty filler row takes all extra height and keeps
            // the rows at the top.
            if (!grows) {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridy = y;
                gbc.weighty = 1;
                panel.add(new JPanel(), gbc);
            }
        } else {
            throw new IllegalStateException("Unbekanntes layout=\"" + layout + "\" in " + context.getLayoutName());
        }
        return panel;
    }

    /**
     * These elements take extra height in a form.
     */
    private static boolean grows(Element e) {
        switch (e.getName()) {
        case "table":
        case "list":
        case "tabs":
        case "include":
            return true;
        case "text":
            return intAttr(e, "rows", 1) > 1;
        case "panel":
            return "border".equals(e.getAttributeValue("layout"));
        default:
            return false;
        }
    }

    private static Object region(String at) {
        switch (at) {
        case "north":
            return BorderLayout.NORTH;
        case "south":
            return BorderLayout.SOUTH;
        case "east":
            return BorderLayout.EAST;
        case "west":
            return BorderLayout.WEST;
        default:
            return BorderLayout.CENTER;
        }
    }

    private JLabel label(Element e, List<Runnable> out) {
        // A single space instead of an empty text keeps the label's row height.
        JLabel label = new JLabel(e.getAttributeValue("text", " "));
        String bind = e.getAttributeValue("bind");
        if (bind != null) {
            ITextConverter converter = converter(e);
            out.add(() -> {
                String text = toText(names.readProperty(bind, null), converter);
                // An empty value is shown as a space, for the same reason.
                label.setText(text.isEmpty() ? " " : text);
            });
        }
        return label;
    }

    private JTextComponent text(Element e, List<Runnable> out) {
        String bind = required(e, "bind");
        String action = action(e, "action");
        String editable = e.getAttributeValue("editable");
        ITextConverter converter = converter(e);
        int rows = intAttr(e, "rows", 1);
        int columns = intAttr(e, "columns", 10);
        JTextComponent field = rows > 1 ? new JTextArea(rows, columns) : new JTextField(columns);
        // An array, so the listeners can change it. It is true after a user edit that has not yet
        // been followed by an action or a refresh.
        boolean[] changed = { false };

        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent ev) {
                write();
            }

            @Override
            public void removeUpdate(DocumentEvent ev) {
                write();
            }

            @Override
            public void changedUpdate(DocumentEvent ev) {
                write();
            }

            private void write() {
                // setText during refresh fires document events, and these must not write back.
                if (updating)
                    return;
                changed[0] = true;
                Object value;
                try {
                    value = fromText(field.getText(), names.propertyType(bind, null), converter);
                } catch (ParseException | IllegalArgumentException ex) {
                    // Text that cannot be parsed, such as "12a" for a number, is not written. The
                    // context keeps its previous value.
                    return;
                }
                try {
                    names.writeProperty(bind, null, value);
                } catch (Throwable t) {
                    // Write errors go to the status bar instead of leaving the document listener.
                    context.getWindow().setStatusText(t.getMessage());
                }
            }
        });
        if (action != null) {
            if (field instanceof JTextField) {
                ((JTextField) field).addActionListener(ev -> {
                    // Enter clears the flag, so the focus loss that follows does not run the
                    // action a second time.
                    changed[0] = false;
                    run(action, null, null);
                });
            }
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent ev) {
                    // No action runs when the field loses focus because it was removed or hidden.
                    if (changed[0] && field.isShowing()) {
                        changed[0] = false;
                        run(action, null, null);
                    }
                }
            });
        }
        out.add(() -> {
            Object value = names.readProperty(bind, null);
            String text = toText(value, converter);
            if (!text.equals(field.getText())) {
                Object current;
                try {
                    current = fromText(field.getText(), names.propertyType(bind, null), converter);
                } catch (ParseException | IllegalArgumentException ex) {
                    // Unparseable text is compared as a string, so it is replaced even while the
                    // field has focus.
                    current = field.getText();
                }
                // A focused field keeps what the user typed if it parses to the current value. For
                // example, "1,50" stays for a BigDecimal of 1.50 instead of becoming "1.50".
                if (!(field.isFocusOwner() && Objects.equals(current, value)))
                    field.setText(text);
            }
            // A refresh counts as synchronised, so a later focus loss does not run the action.
            changed[0] = false;
            if (editable != null)
                field.setEditable(names.bool(editable, null, false));
        });
        return field;
    }

    private JCheckBox check(Element e, List<Runnable> out) {
        JCheckBox check = new JCheckBox(e.getAttributeValue("text", ""));
        String bind = e.getAttributeValue("bind");
        String arg = e.getAttributeValue("arg");
        String action = action(e, "action");
        String object = e.getAttributeValue("object");
        check.addActionListener(ev -> {
            if (updating)
                return;
            boolean selected = check.isSelected();
            // The write is passed to run as the before step rather than done here.
            run(action, object, bind == null ? null : () -> names.writeProperty(bind, arg, selected));
        });
        if (bind != null)
            out.add(() -> check.setSelected(Boolean.TRUE.equals(names.readProperty(bind, arg))));
        return check;
    }

    private JComboBox<Object> combo(Element e, List<Runnable> out) {
        JComboBox<Object> combo = new JComboBox<>();
        String items = required(e, "items");
        String bind = e.getAttributeValue("bind");
        String action = action(e, "action");
        // A missing empty attribute means false.
        boolean empty = Boolean.parseBoolean(e.getAttributeValue("empty"));
        combo.setRenderer(itemRenderer(e.getAttributeValue("text")));
        combo.addActionListener(ev -> {
            if (updating)
                return;
            Object selected = combo.getSelectedItem();
            // selected is null for the leading empty entry.
            run(action, selected, bind == null ? null : () -> names.writeProperty(bind, null, selected));
        });
        out.add(() -> {
            List<Object> list = itemList(names.read(items, null));
            if (empty)
                list.add(0, null);
            List<Object> current = new ArrayList<>();
            for (int i = 0; i < combo.getItemCount(); i++)
                current.add(combo.getItemAt(i));
            // The model is replaced only when the entries differ, so a refresh with unchanged
            // items keeps the existing model.
            if (!list.equals(current))
                combo.setModel(new DefaultComboBoxModel<>(list.toArray()));
            if (bind != null) {
                Object value = names.readProperty(bind, null);
                // A value that is not in the list gives -1, which clears the selection.
                int idx = list.indexOf(value);
                combo.setSelectedIndex(idx);
            }
        });
        return combo;
    }

    @SuppressWarnings("unchecked")
    private JList<Object> list(Element e, List<Runnable> out) {
        JList<Object> list = new JList<>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        String items = required(e, "items");
        String renderer = e.getAttributeValue("renderer");
        String selectionModel = e.getAttributeValue("selectionModel");
        String bind = e.getAttributeValue("bind");
        String action = action(e, "action");
        list.setCellRenderer(itemRenderer(e.getAttributeValue("text")));
        list.addListSelectionListener(ev -> {
            // Intermediate events, such as those during a mouse drag, are ignored.
            if (updating || ev.getValueIsAdjusting())
                return;
            Object selected = list.getSelectedValue();
            run(action, selected, bind == null ? null : () -> names.writeProperty(bind, null, selected));
        });
        out.add(() -> {
            Object model = names.read(items, null);
            if (model instanceof ListModel) {
                // A ListModel from the Ctrl or context is used as-is. Other item sources are
                // copied into a DefaultListModel.
                if (list.getModel() != model)
                    list.setModel((ListModel<Object>) model);
            } else {
                List<Object> values = itemList(model);
                List<Object> current = new ArrayList<>();
                for (int i = 0; i < list.getModel().getSize(); i++)
                    current.add(list.getModel().getElementAt(i));
                if (!values.equals(current)) {
                    DefaultListModel<Object> listModel = new DefaultListModel<>();
                    values.forEach(listModel::addElement);
                    list.setModel(listModel);
                }
            }
            if (renderer != null) {
                Object r = names.read(renderer, null);
                // The renderer is replaced only when a different instance is returned.
                if (r != null && r != list.getCellRenderer())
                    list.setCellRenderer((ListCellRenderer<Object>) r);
            }
            if (selectionModel != null) {
                Object s = names.read(selectionModel, null);
                // A selection model supplied this way replaces the single-selection model set
                // above, together with its mode.
                if (s != null && s != list.getSelectionModel())
                    list.setSelectionModel((ListSelectionModel) s);
            }
            if (bind != null) {
                Object value = names.readProperty(bind, null);
                int idx = -1;
                // The first element equal to the value is selected.
                for (int i = 0; i < list.getModel().getSize() && idx < 0; i++) {
                    if (Objects.equals(list.getModel().getElementAt(i), value))
                        idx = i;
                }
                if (idx < 0) {
                    list.clearSelection();
                } else {
                    list.setSelectedIndex(idx);
                    list.ensureIndexIsVisible(idx);
                }
            }
            list.repaint();
        });
        return list;
    }

    /**
     * Text eines Eintrags von Auswahl und Liste: über den Namen text (z.B. getBezeichnung(Object)
     * des Ctrl oder eine Eigenschaft des Eintrags), sonst sein toString.
     */
    private ListCellRenderer<Object> itemRenderer(String text) {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // null shows as empty text. Empty text is then rendered as a space, which keeps
                // the row height.
                String s = value == null ? "" : text == null ? toText(value, null) : toText(names.readRow(text, value), null);
                return super.getListCellRendererComponent(list, s.isEmpty() ? " " : s, index, isSelected, cellHasFocus);
            }
        };
    }

    private JButton button(Element e, List<Runnable> out) {
        JButton button = new JButton(e.getAttributeValue("text", ""));
        String action = action(e, "action");
        String object = e.getAttributeValue("object");
        String icon = e.getAttributeValue("icon");
        // The object attribute is passed as fixed text; a button writes no value back.
        button.addActionListener(ev -> run(action, object, null));
        if (icon != null)
            out.add(() -> button.setIcon((Icon) names.read(icon, null)));
        return button;
    }

    private JTabbedPane tabs(Element e, List<Runnable> out) {
        JTabbedPane tabs = new JTabbedPane();
        String bind = e.getAttributeValue("bind");
        String action = action(e, "action");
        Element contentElement = null;
        for (Element child : e.getChildren()) {
            // Each tab gets an empty page. The single content component moves into whichever page
            // is selected. If there are several non-tab children, the last one is used.
            if (child.getName().equals("tab"))
                tabs.addTab(required(child, "title"), new JPanel(new BorderLayout()));
            else
                contentElement = child;
        }
        Runnable place = () -> {
            // The content is kept in a client property because it is built only after this
            // listener and the binding exist.
            Component content = tabs.getClientProperty("content") instanceof Component ? (Component) tabs.getClientProperty("content") : null;
            JPanel page = tabs.getSelectedIndex() < 0 ? null : (JPanel) tabs.getComponentAt(tabs.getSelectedIndex());
            // A Swing component has only one parent, so adding it to the new page removes it from
            // the old one.
            if (content != null && page != null && content.getParent() != page) {
                page.add(content, BorderLayout.CENTER);
                page.revalidate();
            }
        };
        tabs.addChangeListener(ev -> {
            if (updating)
                return;
            place.run();
            String title = tabs.getTitleAt(tabs.getSelectedIndex());
            run(action, title, bind == null ? null : () -> names.writeProperty(bind, null, title));
        });
        out.add(() -> {
            if (bind != null) {
                // A null value becomes "null". If no tab has the title, the selection stays
                // unchanged.
                int idx = tabs.indexOfTab(String.valueOf(names.readProperty(bind, null)));
                if (idx >= 0 && idx != tabs.getSelectedIndex())
                    tabs.setSelectedIndex(idx);
            }
            place.run();
        });
        // The content is built after the tabs' binding has been added, so refresh selects the tab
        // before it runs the content's bindings.
        if (contentElement != null)
            tabs.putClientProperty("content", build(contentElement, out));
        return tabs;
    }

    private JPanel include(Element e, List<Runnable> out) {
        String file = required(e, "file");
        JPanel holder = new JPanel(new BorderLayout());
        // The included file's bindings are kept separately, so loading another file discards the
        // old ones.
        List<Runnable> inner = new ArrayList<>();
        String[] current = { null };
        out.add(() -> {
            // A value ending in .xml is a literal file name. Anything else names a value that is
            // read on every refresh.
            String fileName = file.endsWith(".xml") ? file : (String) names.read(file, null);
            if (!Objects.equals(fileName, current[0])) {
                current[0] = fileName;
                inner.clear();
                holder.removeAll();
                keyed.values().removeIf(c -> SwingUtilities.isDescendingFrom(c, holder));
                // A null file name leaves the holder empty.
                if (fileName != null)
                    holder.add(build(load(fileName), inner), BorderLayout.CENTER);
                holder.revalidate();
                holder.repaint();
            }
            // The inner bindings run on every refresh, whether or not the file changed.
            inner.forEach(Runnable::run);
        });
        return holder;
    }

    // Hilfen ------------------------------------------------------------------

    /**
     * Der Name einer Aktion aus dem Attribut; er muss eine Aktion des Ctrl oder "close" sein.
     */
    String action(Element e, String attribute) {
        String action = e.getAttributeValue(attribute);
        // Checked while building, so a misspelled action fails when the layout loads, not on the
        // first click.
        if (action != null && !action.equals(B2Window.CLOSE) && !names.hasAction(action))
            throw new IllegalStateException("Aktion " + action + " fehlt in " + names.getCtrl().getClass().getName() + " (" + context.getLayoutName() + ")");
        return action;
    }

    String required(Element e, String attribute) {
        String value = e.getAttributeValue(attribute);
        if (value == null)
            throw new IllegalStateException("<" + e.getName() + "> ohne " + attribute + " in " + context.getLayoutName());
        return value;
    }

    static int intAttr(Element e, String attribute, int defaultValue) {
        String value = e.getAttributeValue(attribute);
        // The value is trimmed. A non-numeric value throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static String first(Element e, String... attributes) {
        for (String attribute : attributes) {
            if (e.getAttributeValue(attribute) != null)
                return e.getAttributeValue(attribute);
        }
        return null;
    }

    /**
     * Der Konverter aus converter (Klassenname), format und maxLen.
     */
    ITextConverter converter(Element e) {
        String className = e.getAttributeValue("converter");
        if (className == null)
            return null;
        try {
            Class<?> cls = Class.forName(className);
            // With format, the (String, int) constructor is used, with maxLen defaulting to 0.
            // Without format, the no-argument constructor is used.
            if (e.getAttributeValue("format") != null)
                return (ITextConverter) cls.getConstructor(String.class, int.class).newInstance(e.getAttributeValue("format"), intAttr(e, "maxLen", 0));
            return (ITextConverter) cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalStateException("Konverter " + className + " in " + context.getLayoutName() + ": " + ex, ex);
        }
    }

    /**
     * Die Einträge einer Auswahl: Collection, Map (Werte), Array oder ListModel.
     */
    static List<Object> itemList(Object items) {
        List<Object> list = new ArrayList<>();
        // A Map supplies its values. Null or an unknown type gives an empty list, and Iterable
        // covers iterables that are not Collections.
        if (items instanceof Map)
            list.addAll(((Map<?, ?>) items).values());
        else if (items instanceof Collection)
            list.addAll((Collection<?>) items);
        else if (items instanceof Object[])
            list.addAll(Arrays.asList((Object[]) items));
        else if (items instanceof ListModel) {
            ListModel<?> model = (ListModel<?>) items;
            for (int i = 0; i < model.getSize(); i++)
                list.add(model.getElementAt(i));
        } else if (items instanceof Iterable) {
            for (Iterator<?> it = ((Iterable<?>) items).iterator(); it.hasNext();)
                list.add(it.next());
        }
        return list;
    }

    static String toText(Object value, ITextConverter converter) {
        if (value == null)
            return "";
        if (converter != null) {
            try {
                String text = converter.convertObjectToString(value);
                // A null result from the converter is shown as empty text.
                return text == null ? "" : text;
            } catch (ParseException ex) {
                // If the converter fails, the value's toString is shown instead.
                return String.valueOf(value);
            }
        }
        if (value instanceof Date)
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        return String.valueOf(value);
    }

    /**
     * Wandelt einen Text in den Typ des Ziels.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object fromText(String text, Class<?> type, ITextConverter converter) throws ParseException {
        Object value;
        if (converter != null) {
            value = converter.convertStringToObject(text);
        } else {
            // String and Object targets get the text untrimmed, and an empty text stays "".
            if (type == String.class || type == Object.class)
                return text;
            String s = text.trim();
            // For every other target type, blank text becomes null.
            if (s.isEmpty())
                return null;
            if (Date.class.isAssignableFrom(type)) {
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                // Not lenient, so a day past the end of its month throws ParseException instead of
                // rolling into the next month.
                format.setLenient(false);
                return format.parse(s);
            }
            if (type.isEnum())
                return Enum.valueOf((Class) type, s);
            if (type == Boolean.class || type == boolean.class)
                return Boolean.valueOf(s);
            // Accepts a decimal comma: "1,5" gives 1.5. With a thousands point, "1.234,5" becomes
            // "1.234.5" and throws NumberFormatException.
            value = new BigDecimal(s.replace(',', '.'));
        }
        // Numbers returned by a converter are also fitted to the target type.
        return value instanceof Number ? convertNumber((Number) value, type) : value;
    }

    static Object convertNumber(Number n, Class<?> type) {
        Class<?> t = XmlNames.wrap(type);
        // Narrowing truncates: 1.9 becomes 1 for int.
        if (t == Integer.class)
            return n.intValue();
        if (t == Long.class)
            return n.longValue();
        if (t == Double.class)
            return n.doubleValue();
        if (t == Float.class)
            return n.floatValue();
        if (t == Short.class)
            return n.shortValue();
        if (t == Byte.class)
            return n.byteValue();
        if (t == BigDecimal.class)
            return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
        // The fraction is dropped: 2.7 becomes 2.
        if (t == BigInteger.class)
            return new BigDecimal(n.toString()).toBigInteger();
        // Any other target type receives the number unchanged.
        return n;
    }
}
