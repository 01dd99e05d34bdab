/*
 * Builds a JTable from a table element of the layout; each col child becomes a column definition
 * whose value, visibility, editability and actions are expressions resolved by XmlNames. The
 * constructor only wires the table and adds refresh to the caller's list out. Each refresh reads
 * the XmlTableModel from the context and swaps it in with a fresh unsortable row sorter when the
 * instance changed. It then re-reads the row filter and selects the row given by bind. The model
 * calls back into this class for column count, names, cell values and edits, while selection,
 * clicks and edits go to layout.run; when the table has an id, column widths the user drags are
 * stored under it.
 */
package de.ixnovo.jGoodies;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ScreenItems2.B2ActionQueue;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.jGoodies.textConverter.ITextConverter;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.jdom2.Element;

/**
 * Die Tabelle eines Layouts (Element table mit seinen col, siehe XmlLayout): setzt ihre Spalten in
 * das XmlTableModel des Kontexts, filtert es mit dem RowFilter des Kontexts über einen
 * TableRowSorter (ohne Sortierung; die Reihenfolge gibt das Modell) und hält die gewählte Zeile
 * mit dem Kontext gleich.
 */
class XmlTable implements XmlTableModel.Columns {

    /**
     * Definition of one col element. The string fields hold names or expressions evaluated per
     * refresh or per row, and column keeps its TableColumn across refreshes.
     */
    private static class Col {
        String title;
        String value;
        String visible;
        String cellVisible;
        String editable;
        String action;
        String button;
        String icon;
        String name;
        String headerAction;
        String headerIcon;
        int align;
        ITextConverter converter;
        TableColumn column;
        /**
         * Set after the first failing read of this column, so the error is logged once and later
         * failures just show "?".
         */
        boolean failed;
    }

    private final XmlLayout layout;
    private final XmlNames names;
    private final String id;
    private final String modelName;
    private final String filter;
    private final String bind;
    private final String select;
    private final String dblclick;
    private final String font;
    private final List<Col> cols = new ArrayList<>();
    private final JTable table;
    /**
     * Replaced only when the context returns a different instance.
     */
    private XmlTableModel<?> model;
    private TableRowSorter<XmlTableModel<?>> sorter;
    /**
     * Columns currently in the column model, in cols order; showColumns compares against it to
     * skip rebuilding.
     */
    private List<Col> shown = new ArrayList<>();

    XmlTable(XmlLayout layout, Element e, List<Runnable> out) {
        this.layout = layout;
        this.names = layout.getNames();
        this.id = e.getAttributeValue("id");
        this.modelName = layout.required(e, "model");
        this.filter = e.getAttributeValue("filter");
        this.bind = e.getAttributeValue("bind");
        this.select = layout.action(e, "select");
        this.dblclick = layout.action(e, "dblclick");
        this.font = e.getAttributeValue("font");

        Renderer renderer = new Renderer();
        table = new JTable() {
            private static final long serialVersionUID = 1L;

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // The editor is chosen by the current cell value. Boolean cells get a checkbox;
                // all others get a text field that starts from the converter's text rather than
                // from toString.
                Col col = cols.get(convertColumnIndexToModel(column));
                if (getValueAt(row, column) instanceof Boolean)
                    return new DefaultCellEditor(new JCheckBox());
                return new DefaultCellEditor(new JTextField()) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int r, int c) {
                        return super.getTableCellEditorComponent(t, XmlLayout.toText(value, col.converter), isSelected, r, c);
                    }
                };
            }
        };
        // Columns are managed by showColumns; otherwise setModel would rebuild them from the model
        // and drop the renderers and widths set here.
        table.setAutoCreateColumnsFromModel(false);
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        int index = 0;
        for (Element c : e.getChildren("col")) {
            Col col = new Col();
            col.title = c.getAttributeValue("title", "");
            col.value = c.getAttributeValue("value");
            col.visible = c.getAttributeValue("visible");
            col.cellVisible = c.getAttributeValue("cellVisible");
            col.editable = c.getAttributeValue("editable");
            col.action = layout.action(c, "action");
            col.button = layout.action(c, "button");
            col.icon = c.getAttributeValue("icon");
            col.name = c.getAttributeValue("name");
            col.headerAction = layout.action(c, "headerAction");
            col.headerIcon = c.getAttributeValue("headerIcon");
            // Button columns default to centered content and a width of 20, other columns to left
            // alignment and 75.
            String align = c.getAttributeValue("align", col.button != null ? "center" : "left");
            col.align = align.equals("right") ? SwingConstants.RIGHT : align.equals("center") ? SwingConstants.CENTER : SwingConstants.LEFT;
            col.converter = layout.converter(c);
            // index is the position in cols and becomes the model index, which getValueAt,
            // setValueAt and convertColumnIndexToModel rely on.
            col.column = new TableColumn(index, XmlLayout.intAttr(c, "width", col.button != null ? 20 : 75));
            if (col.button != null) {
                // Knopf-Spalten behalten ihre Breite
                col.column.setMinWidth(col.column.getPreferredWidth());
                col.column.setMaxWidth(col.column.getPreferredWidth());
            }
            col.column.setHeaderValue(col.title);
            col.column.setCellRenderer(renderer);
            col.column.setHeaderRenderer(new HeaderRenderer(col));
            cols.add(col);
            index++;
        }

        table.getSelectionModel().addListSelectionListener(this::selectionChanged);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {
                clicked(ev);
            }
        });
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {
                int column = table.getTableHeader().columnAtPoint(ev.getPoint());
                if (column >= 0) {
                    // Hidden columns are absent from the view, so the view index is mapped back to
                    // the position in cols.
                    Col col = cols.get(table.convertColumnIndexToModel(column));
                    if (col.headerAction != null)
                        layout.run(col.headerAction, null, null);
                }
            }
        });
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMarginChanged(ChangeEvent ev) {
                // nur Änderungen des Benutzers merken
                if (id != null && table.getTableHeader().getResizingColumn() != null) {
                    // All shown widths are stored, not just the dragged one, since a drag can
                    // change neighbouring columns too.
                    for (Col col : shown)
                        XmlTableSettings.setWidth(id, col.column.getModelIndex(), col.column.getWidth());
                }
            }

            @Override
            public void columnAdded(TableColumnModelEvent ev) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent ev) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent ev) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent ev) {
            }
        });

        // Nothing is read from the context until refresh runs from the caller's list.
        out.add(this::refresh);
    }

    JTable getTable() {
        return table;
    }

    // Anzeige -----------------------------------------------------------------

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void refresh() {
        // A null model yields a new empty model each time, so the branch below then rebuilds the
        // columns on every refresh.
        Object value = names.read(modelName, null);
        XmlTableModel<?> newModel = value == null ? new XmlTableModel<>(new ArrayList<>()) : (XmlTableModel<?>) value;
        if (newModel != model) {
            // An open editor would refer to a row of the old model, so it is cancelled rather than
            // committed.
            if (table.isEditing())
                table.getCellEditor().cancelCellEditing();
            model = newModel;
            model.setColumns(this);
            // The old sorter is detached before setModel so it is never attached to a model it was
            // not built for. The new sorter has sorting disabled for every column, keeping the
            // model's order.
            table.setRowSorter(null);
            table.setModel(model);
            sorter = new TableRowSorter<>(model);
            for (int i = 0; i < cols.size(); i++)
                sorter.setSortable(i, false);
            table.setRowSorter(sorter);
            showColumns(true);
        } else {
            // For the same instance only the data may have changed, so rows are reloaded and
            // columns are rebuilt only if visibility changed.
            model.fireTableDataChanged();
            showColumns(false);
        }
        // The filter is re-read on each refresh, so the context can hand out a new one.
        if (filter != null)
            sorter.setRowFilter((RowFilter) names.read(filter, null));
        if (bind != null) {
            Object selected = names.readProperty(bind, null);
            // The bound value is mapped to a model index and then to a view row. A value not in
            // the model, or one filtered out so that the view index is -1, clears the selection.
            int idx = ((XmlTableModel<Object>) model).getRowIndexFrom(selected);
            int row = idx < 0 ? -1 : table.convertRowIndexToView(idx);
            if (row < 0) {
                table.clearSelection();
            } else {
                table.setRowSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            }
        }
        // Header icons are read from the context at paint time, so the header is repainted to pick
        // up changes.
        table.getTableHeader().repaint();
    }

    /**
     * Zeigt die Spalten, deren visible gilt; mit reset auch die Breiten neu (gemerkte oder aus
     * dem Layout).
     */
    private void showColumns(boolean reset) {
        // Visibility is evaluated once per column, not per row.
        List<Col> visible = new ArrayList<>();
        for (Col col : cols) {
            if (col.visible == null || names.bool(col.visible, null, false))
                visible.add(col);
        }
        // Example: cols A, B and C with B hidden give a column model of A and C whose model
        // indexes stay 0 and 2. If the visible list is unchanged and no reset was asked for, the
        // column model is left alone.
        if (!reset && visible.equals(shown))
            return;
        TableColumnModel columnModel = table.getColumnModel();
        while (columnModel.getColumnCount() > 0)
            columnModel.removeColumn(columnModel.getColumn(0));
        for (Col col : visible) {
            if (reset) {
                // A width saved for this table id overrides the layout width; without an id or a
                // saved width the current preferred width stays.
                Integer width = id == null ? null : XmlTableSettings.getWidth(id, col.column.getModelIndex());
                if (width != null)
                    col.column.setPreferredWidth(width);
            }
            columnModel.addColumn(col.column);
        }
        shown = visible;
    }

    // Eingaben ----------------------------------------------------------------

    private Object rowValue(int viewRow) {
        // Out-of-range rows, including -1 for no selection, give null; otherwise the view row is
        // converted through the sorter to the model row.
        return viewRow < 0 || viewRow >= table.getRowCount() ? null : model.getRowValue(table.convertRowIndexToModel(viewRow));
    }

    private void selectionChanged(ListSelectionEvent ev) {
        // ändert eine laufende Aktion das Modell, ist die neue Auswahl keine Eingabe; die Anzeige
        // danach wählt die Zeile nach bind
        if (layout.isUpdating() || ev.getValueIsAdjusting() || B2ActionQueue.getInstance().isRunning())
            return;
        // A cleared selection passes null as the selected value, so bind is written with null too.
        Object selected = rowValue(table.getSelectedRow());
        // The write of bind is handed to layout.run as a step together with the select action.
        layout.run(select, selected, bind == null ? null : () -> names.writeProperty(bind, null, selected));
    }

    private void clicked(MouseEvent ev) {
        int row = table.rowAtPoint(ev.getPoint());
        int column = table.columnAtPoint(ev.getPoint());
        if (row < 0 || column < 0)
            return;
        Object value = rowValue(row);
        Col col = cols.get(table.convertColumnIndexToModel(column));
        // Button columns react to a single click, and only where the cell's button is visible.
        // Other columns react only to a double click when dblclick is set, which also writes the
        // row to bind.
        if (col.button != null) {
            if (ev.getClickCount() == 1 && (col.cellVisible == null || names.bool(col.cellVisible, value, true)))
                layout.run(col.button, value, null);
        } else if (ev.getClickCount() == 2 && dblclick != null) {
            layout.run(dblclick, value, bind == null ? null : () -> names.writeProperty(bind, null, value));
        }
    }

    // XmlTableModel.Columns ---------------------------------------------------

    @Override
    public int getColumnCount() {
        return cols.size();
    }

    @Override
    public String getColumnName(int column) {
        return cols.get(column).title;
    }

    @Override
    public Object getValueAt(Object rowValue, int column) {
        Col col = cols.get(column);
        // Button columns and columns without a value show no text; a button's icon comes from the
        // renderer.
        if (col.value == null || col.button != null)
            return null;
        try {
            if (col.cellVisible != null && !names.bool(col.cellVisible, rowValue, true))
                return null;
            return names.readRow(col.value, rowValue);
        } catch (RuntimeException ex) {
            if (!col.failed) {
                col.failed = true;
                B2Protocol.getInstance().error(ex);
            }
            return "?";
        }
    }

    @Override
    public boolean isCellEditable(Object rowValue, int column) {
        Col col = cols.get(column);
        // Editing requires a writable row property. A value answered by a ctrl method cannot be
        // stored by writeRow, so such columns stay read-only even when editable is true.
        return col.editable != null && col.value != null && col.button == null
                && names.bool(col.editable, rowValue, true) && names.isRowProperty(col.value, rowValue);
    }

    @Override
    public void setValueAt(Object rowValue, int column, Object value) {
        Col col = cols.get(column);
        Object converted;
        try {
            // Text from the text editor is parsed to the type of the row property, while checkbox
            // values arrive as Boolean and pass unchanged. Invalid text only sets a status message
            // and leaves the row untouched.
            converted = value instanceof String ? XmlLayout.fromText((String) value, names.rowType(rowValue, col.value), col.converter) : value;
        } catch (ParseException | IllegalArgumentException ex) {
            layout.getContext().getWindow().setStatusText("Ungültige Eingabe: " + value);
            return;
        }
        // The write runs through layout.run together with the column's action, which may be null.
        layout.run(col.action, rowValue, () -> names.writeRow(rowValue, col.value, converted));
    }

    // Darstellung -------------------------------------------------------------

    /**
     * Zellen: Text (mit converter), Wahrheitswerte als Kästchen, Knopf-Spalten mit dem Icon der
     * Zeile; die Schrift je Zeile aus font.
     */
    private class Renderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        /**
         * One checkbox is reused for all Boolean cells.
         */
        private final JCheckBox check = new JCheckBox();

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Object rowValue = rowValue(row);
            Col col = cols.get(t.convertColumnIndexToModel(column));
            // The font expression is read per row; cells without a row value keep the table font.
            Font rowFont = font == null || rowValue == null ? null : (Font) names.readRow(font, rowValue);
            if (value instanceof Boolean) {
                check.setSelected((Boolean) value);
                check.setHorizontalAlignment(SwingConstants.CENTER);
                check.setBackground(isSelected ? t.getSelectionBackground() : t.getBackground());
                check.setOpaque(true);
                return check;
            }
            super.getTableCellRendererComponent(t, XmlLayout.toText(value, col.converter), isSelected, hasFocus, row, column);
            setHorizontalAlignment(col.align);
            // The renderer component is shared by all cells, so icon and name are reset for each
            // cell and set again only for button cells.
            setIcon(null);
            setName(null);
            if (rowFont != null)
                setFont(rowFont);
            if (col.button != null && rowValue != null) {
                boolean visible = col.cellVisible == null || names.bool(col.cellVisible, rowValue, true);
                setIcon(visible && col.icon != null ? (Icon) names.readRow(col.icon, rowValue) : null);
                // The component name comes from the col's name expression evaluated for this row.
                if (col.name != null)
                    setName(String.valueOf(names.readRow(col.name, rowValue)));
            }
            return this;
        }
    }

    /**
     * Spaltenkopf mit dem Icon aus headerIcon.
     */
    private class HeaderRenderer implements TableCellRenderer {
        private final Col col;

        HeaderRenderer(Col col) {
            this.col = col;
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Delegates to the header's default renderer and only adds the icon. The icon is set
            // or cleared on every call because the default component is shared across columns.
            Component c = t.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel)
                ((JLabel) c).setIcon(col.headerIcon == null ? null : (Icon) names.read(col.headerIcon, null));
            return c;
        }
    }
}
