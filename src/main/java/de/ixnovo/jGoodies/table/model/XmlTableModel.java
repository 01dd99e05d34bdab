package de.ixnovo.jGoodies.table.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tabellenmodell über Zeilenwerten, mit Comparator in dessen Reihenfolge gehalten (sonst in der
 * Reihenfolge des Einfügens). Die Spalten setzt die Tabelle des Layouts ein; die Zeilenfilter der
 * Masken lesen die Werte über {@link #getRowValue(int)}.
 *
 * @param <T> Typ der Zeilenwerte
 */
public class XmlTableModel<T> extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Die Spalten einer Tabelle: Inhalt und Bearbeitung einer Zelle zum Zeilenwert.
     */
    public interface Columns {
        int getColumnCount();

        String getColumnName(int column);

        Object getValueAt(Object rowValue, int column);

        boolean isCellEditable(Object rowValue, int column);

        void setValueAt(Object rowValue, int column, Object value);
    }

    private final List<T> rows;
    private final Comparator<? super T> comparator;
    private Columns columns;

    public XmlTableModel(Collection<? extends T> values) {
        this(values, null);
    }

    public XmlTableModel(Collection<? extends T> values, Comparator<? super T> comparator) {
        // Copies the values, so later changes to the caller's collection do not reach the model;
        // null gives an empty model.
        this.rows = values == null ? new ArrayList<>() : new ArrayList<>(values);
        this.comparator = comparator;
        // List.sort is stable, so rows that compare equal keep their order from the collection.
        if (comparator != null)
            rows.sort(comparator);
    }

    public void setColumns(Columns columns) {
        this.columns = columns;
        // Signals that column count and names may have changed, not just cell values.
        fireTableStructureChanged();
    }

    public T getRowValue(int row) {
        return rows.get(row);
    }

    /**
     * Eine Kopie der Zeilenwerte in der Reihenfolge des Modells.
     */
    public List<T> rowValues() {
        return new ArrayList<>(rows);
    }

    /**
     * Index des Werts (nach equals) oder -1.
     */
    public int getRowIndexFrom(T value) {
        // Null is never looked up, so a null row value is never found by value.
        return value == null ? -1 : rows.indexOf(value);
    }

    /**
     * Fügt den Wert an seiner Stelle nach dem Comparator ein (hinter gleiche), sonst am Ende.
     */
    public void addRowValue(T value) {
        int idx = rows.size();
        if (comparator != null) {
            int lo = 0;
            int hi = rows.size();
            while (lo < hi) {
                // The unsigned shift halves the sum correctly even if lo + hi exceeds
                // Integer.MAX_VALUE.
                int mid = (lo + hi) >>> 1;
                // Using <= moves past equal rows, so the new value lands behind them; e.g. rows
                // 1,2,2,3 and value 2 insert at index 3.
                if (comparator.compare(rows.get(mid), value) <= 0)
                    lo = mid + 1;
                else
                    hi = mid;
            }
            idx = lo;
        }
        rows.add(idx, value);
        fireTableRowsInserted(idx, idx);
    }

    /**
     * Ersetzt oldValue durch newValue; fehlt oldValue, wird newValue eingefügt.
     */
    public void updateRowValue(T oldValue, T newValue) {
        int idx = getRowIndexFrom(oldValue);
        if (idx == -1) {
            addRowValue(newValue);
        } else if (comparator == null) {
            rows.set(idx, newValue);
            fireTableRowsUpdated(idx, idx);
        } else {
            // With a comparator the new value may sort elsewhere, so it is removed and reinserted;
            // listeners see a delete and then an insert.
            removeRow(idx);
            addRowValue(newValue);
        }
    }

    public void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void removeRowValue(T value) {
        int idx = getRowIndexFrom(value);
        if (idx != -1)
            removeRow(idx);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns == null ? 0 : columns.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return columns == null ? "" : columns.getColumnName(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columns == null ? null : columns.getValueAt(rows.get(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return columns != null && columns.isCellEditable(rows.get(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        columns.setValueAt(rows.get(row), column, value);
    }
}
