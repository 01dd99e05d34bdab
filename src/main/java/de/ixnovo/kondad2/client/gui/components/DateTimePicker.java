/*
 * Modal date dialog built around a JSpinner with a day.month.year editor. The caller sets the
 * start value with setSelectionDate, shows the dialog, and reads getDate once setVisible returns.
 * Each of the three buttons ends in close, which records the result in date and disposes the
 * window: OK takes the spinner value, Leeren stores null, and Abbrechen restores selectionDate.
 */
package de.ixnovo.kondad2.client.gui.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Modaler Dialog zur Wahl eines Datums. setVisible(true) kehrt erst nach dem Schließen zurück;
 * getDate() liefert dann das gewählte Datum, null nach "Leeren" und das alte nach "Abbrechen".
 */
@SuppressWarnings("serial")
public class DateTimePicker extends JDialog {

    /**
     * The no-argument SpinnerDateModel sets no lower or upper limit, so any date can be reached.
     */
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    /**
     * The start value is kept apart from date so that Abbrechen can restore it after the spinner
     * has been changed.
     */
    private Date selectionDate;
    /**
     * The result returned by getDate. It is null until setSelectionDate or a button sets it.
     */
    private Date date;

    public DateTimePicker(Frame owner) {
        // The true argument makes the dialog modal, which is what makes setVisible(true) block the
        // caller until the dialog is disposed.
        super(owner, "Datum", true);
        spinner.setName("datum");
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd.MM.yyyy"));

        JButton btnOk = new JButton("OK");
        btnOk.setName("btnOk");
        btnOk.addActionListener(e -> close((Date) spinner.getValue()));
        JButton btnLeeren = new JButton("Leeren");
        btnLeeren.setName("btnLeeren");
        btnLeeren.addActionListener(e -> close(null));
        JButton btnAbbrechen = new JButton("Abbrechen");
        btnAbbrechen.setName("btnAbbrechen");
        btnAbbrechen.addActionListener(e -> close(selectionDate));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnLeeren);
        buttons.add(btnAbbrechen);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(spinner, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Closing through the window frame disposes without calling close, so date keeps the value
        // setSelectionDate gave it, the same result as Abbrechen.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Das Datum, mit dem der Dialog beginnt (null: heute, 0 Uhr).
     */
    public void setSelectionDate(Date selectionDate) {
        this.selectionDate = selectionDate;
        this.date = selectionDate;
        // A null start still needs a spinner value, so the spinner shows today at midnight in the
        // system zone while date stays null.
        spinner.setValue(selectionDate == null ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) : selectionDate);
    }

    public Date getDate() {
        return date;
    }

    private void close(Date date) {
        this.date = date;
        dispose();
    }
}
