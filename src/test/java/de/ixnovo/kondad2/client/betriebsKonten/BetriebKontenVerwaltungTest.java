/*
 * Tests the Betriebskontenplan screen on top of a Betriebe context that oeffnen builds itself
 * instead of opening through the Betriebe screen. oeffnen fills that context's model, selected
 * row, year lists and year map from ServiceProvider services, registers a controller for its
 * class, and pushes it and a new ContextBetriebKontenVerwaltung. The fixture gives Betrieb 10000
 * an eight-row plan for 2024 and a five-row plan for the closed year 2023. plan reads the tree on
 * screen and gespeichert reads the table in the same Ausweis-or-Konto form, so the two can be
 * compared with the constants. The tests cover expanding and filtering, buttons by year state, the
 * Konto dialog modes, reset, copy, save and the close prompt, export and import with rule choice,
 * and import errors.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelAuswahl;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelFehler;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebDialogComparator;
import de.ixnovo.spring.PojoHelper;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Betriebskontenplan (und Betriebskonto, Fehlerliste, Regelauswahl) unter Xvfb: Betrieb 10000 mit
 * einem Plan 2024 und einem kürzeren im abgeschlossenen Vorjahr 2023.
 */
class BetriebKontenVerwaltungTest extends ClientTestBase {

	/**
	 * One entry per fixture row: its Ausweis for section and group rows, otherwise its Konto, in
	 * lfdnr order. This is the format that plan and gespeichert produce.
	 */
	private static final String PLAN_2024 = "AKTIVA,A,0200,1000,PASSIVA,3000,GUV,4000";
	private static final String PLAN_2023 = "AKTIVA,1000,PASSIVA,3000,GUV";

	/**
	 * Die Betriebe-Maske mit den Feldern, die der Kontenplan von ihr liest (ihre Ansicht gehört
	 * zu client/betrieb).
	 */
	static class Betriebe extends ContextBetriebVerwaltung {
		/**
		 * An empty panel is enough because only the fields of this context are read and its view
		 * is never examined.
		 */
		@Override
		public JComponent getView() {
			return new JPanel();
		}
	}

	/**
	 * Captured before anything is pushed; it supplies user and mandant to each built Betriebe
	 * context.
	 */
	private ContextMain main;

	@BeforeEach
	void daten() throws Exception {
		main = top();
		exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2023', 1)");
		exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values ('0001', '10000', '2023', 0, 'Kernverwaltung', 'K')");
		// Four Positionen that the poskonto values of the plans below refer to.
		exec("insert into positionenplankonten (mandant, lfdnr, poskonto, kontenart, bezeichnung) values ('0001', 1, '0100', 'AKTIVA', 'Sachanlagen'),"
				+ " ('0001', 2, '0200', 'AKTIVA', 'Liquide Mittel'), ('0001', 3, '2000', 'PASSIVA', 'Eigenkapital'), ('0001', 4, '5000', 'GUV', 'Umsatzerlöse')");
		String insert = "insert into betriebskonto (mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr, ausweis, konto, bezeichnung, poskonto) values ";
		exec(insert + "('0001', '10000', '2024', 'AKTIVA', 1, 'AKTIVA', null, 'Aktiva', null), ('0001', '10000', '2024', 'AKTIVA', 2, 'A', null, 'Anlagevermögen', null),"
				+ " ('0001', '10000', '2024', 'AKTIVA', 3, null, '0200', 'Grundstücke', '0100'), ('0001', '10000', '2024', 'AKTIVA', 4, null, '1000', 'Kasse', '0200'),"
				+ " ('0001', '10000', '2024', 'PASSIVA', 5, 'PASSIVA', null, 'Passiva', null), ('0001', '10000', '2024', 'PASSIVA', 6, null, '3000', 'Stammkapital', '2000'),"
				+ " ('0001', '10000', '2024', 'GUV', 7, 'GUV', null, 'GuV', null), ('0001', '10000', '2024', 'GUV', 8, null, '4000', 'Umsatzerlöse', '5000')");
		// In 2023, Stammkapital has no poskonto, and the year lacks the group A and the konten
		// 0200 and 4000.
		exec(insert + "('0001', '10000', '2023', 'AKTIVA', 1, 'AKTIVA', null, 'Aktiva', null), ('0001', '10000', '2023', 'AKTIVA', 2, null, '1000', 'Kasse', '0200'),"
				+ " ('0001', '10000', '2023', 'PASSIVA', 3, 'PASSIVA', null, 'Passiva', null), ('0001', '10000', '2023', 'PASSIVA', 4, null, '3000', 'Stammkapital', null),"
				+ " ('0001', '10000', '2023', 'GUV', 5, 'GUV', null, 'GuV', null)");
	}

	/**
	 * Öffnet den Kontenplan von Betrieb 10000 im Jahr wie CtrlBetriebVerwaltung.kontenplan, über
	 * der Betriebe-Maske mit deren Feldern (Zeilen je Betrieb: Kopfzeile ohne Jahr, dann die Jahre).
	 */
	private ContextBetriebKontenVerwaltung oeffnen(String jahr) throws Exception {
		// Built on the test's own sql connection, so the services read the rows inserted above.
		ServiceProvider serviceProvider = new ServiceProvider(sql);
		Betriebe betriebe = new Betriebe();
		betriebe.user = main.user;
		betriebe.mandant = main.mandant;
		betriebe.model = new XmlTableModel<>(new ArrayList<>(), BetriebDialogComparator.getInstance());
		for (BetriebJahr bj : serviceProvider.getBetriebService().getAllBetriebJahre(main.mandant)) {
			betriebe.model.addRowValue(bj);
			// selectedValue becomes the 10000 row of the requested year. That is the plan the
			// Kontenplan context opens.
			if (bj.getBetrieb().equals("10000") && bj.getKonsolidierungsjahr().equals(jahr))
				betriebe.selectedValue = bj;
		}
		// A clone with a null year stands in for the header row that the Betriebe table shows
		// above each Betrieb's years.
		BetriebJahr kopf = PojoHelper.createPojoClone(betriebe.selectedValue);
		kopf.setKonsolidierungsjahr(null);
		betriebe.model.addRowValue(kopf);
		betriebe.betriebJahreMitKontenList = serviceProvider.getBetriebService().getBetriebJahreMitKonten(main.mandant);
		// Collectors.toMap throws IllegalStateException if two Konsolidierungsjahre share a year.
		betriebe.konsJahrMap = serviceProvider.getPeriodenService().getAllKonsolidierungsJahre(main.mandant).stream()
				.collect(Collectors.toMap(Konsolidierungsjahr::getKonsolidierungsJahr, k -> k));
		// Registers a controller for the Betriebe class before a context of that class is pushed.
		DialogController.getInstance().registerCtrl(new B2SubCtrl(Betriebe.class));
		run(() -> {
			window.pushContext("MAIN", betriebe);
			window.pushContext("MAIN", new ContextBetriebKontenVerwaltung());
		});
		return top();
	}

	/** Ausweis oder Konto der Zeilen des Plans im Kontext. */
	private String plan(ContextBetriebKontenVerwaltung ctx) throws Exception {
		// Flattens the whole tree, collapsed parts included, so the result does not depend on what
		// is expanded.
		return get(() -> ctx.bkTree.getAllChildren().stream().map(bk -> bk.getAusweis() != null ? bk.getAusweis() : bk.getKonto()).collect(Collectors.joining(",")));
	}

	private String gespeichert(String jahr) throws Exception {
		List<String> result = new ArrayList<>();
		// In SQL, kontenart='GUV' sorts false before true, which puts GUV last. AKTIVA then comes
		// before PASSIVA alphabetically, and lfdnr orders within each, matching the on-screen
		// order.
		var rs = sql.executeQuery("select coalesce(ausweis, konto) from betriebskonto where betrieb='10000' and konsolidierungsjahr=? order by kontenart='GUV', kontenart, lfdnr", new Object[] { jahr });
		while (rs.next())
			result.add(rs.getString(1));
		sql.close(rs);
		return String.join(",", result);
	}

	private int zeilen() throws Exception {
		return get(() -> ((JTable) window.findComponent("tblBetriebsKonten")).getRowCount());
	}

	private boolean sichtbar(String id) throws Exception {
		return get(() -> window.findComponent(id).isVisible());
	}

	private BetriebsKonto zeile(ContextBetriebKontenVerwaltung ctx, String ausweis) throws Exception {
		// Calling ausweis.equals on the search value tolerates rows whose Ausweis is null.
		return get(() -> ctx.model.rowValues().stream().filter(bk -> ausweis.equals(bk.getAusweis())).findFirst().get());
	}

	@Test
	void abschnitteOeffnenSchliessenUndFiltern() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		assertEquals(PLAN_2024, plan(ctx));
		// Collapsed, only the three sections AKTIVA, PASSIVA and GUV are rows.
		assertEquals(3, zeilen());
		action(ctx, "toggleDetail", zeile(ctx, "AKTIVA"));
		// Expanding AKTIVA adds A, 0200 and 1000: 3 + 3 = 6.
		assertEquals(6, zeilen());
		action(ctx, "toggleAll");
		// With one section open, toggleAll collapses everything. The next toggleAll opens all 8
		// rows.
		assertEquals(3, zeilen());
		action(ctx, "toggleAll");
		assertEquals(8, zeilen());
		run(() -> ((JTextField) window.findComponent("edtFilter")).setText("kasse"));
		action(ctx, "search");
		assertEquals(1, zeilen());
		// Column 7 holds the Bezeichnung of the single row the search for "kasse" leaves.
		assertEquals("Kasse", get(() -> ((JTable) window.findComponent("tblBetriebsKonten")).getValueAt(0, 7)));
	}

	@Test
	void knoepfeNachZustandDesJahres() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		for (String id : new String[] { "btnSpeichern", "btnImport", "btnExport", "btnCopy", "btnReset" })
			assertTrue(sichtbar(id), id);
		// In the collapsed table, row 1 is the PASSIVA section.
		run(() -> ((JTable) window.findComponent("tblBetriebsKonten")).setRowSelectionInterval(1, 1));
		assertEquals("PASSIVA", get(() -> ctx.selectedValue.getAusweis()));
		// Reset is hidden while a section row is selected, but Speichern stays available.
		assertFalse(sichtbar("btnReset"));
		assertTrue(sichtbar("btnSpeichern"));
		action(ctx, "close");

		// fertig gemeldeter Beleg: nur noch Export
		exec("insert into singulaerebelege (mandant, belegkey, betrieb, belegart) values ('0001', 1, '10000', 'K1')");
		// One finished period of a Beleg of 10000 in 2024 locks the plan: the count 1 appears in
		// the status message.
		exec("insert into belegperioden (mandant, belegkey, konsolidierungsjahr, periode, status) values ('0001', 1, '2024', '01', 'F')");
		oeffnen("2024");
		assertEquals("Keine Änderungen möglich, da 1 Belege fertig gemeldet sind.", status());
		for (String id : new String[] { "btnSpeichern", "btnImport", "btnCopy", "btnReset" })
			assertFalse(sichtbar(id), id);
		assertTrue(sichtbar("btnExport"));
	}

	@Test
	void kontoDialog() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		// Each case lists action, dialog caption, closing button and expected status. Only insert
		// and update make the Konto field editable.
		String[][] faelle = { { "showKonto", "Konto anzeigen", "btnAbbrechen", "" }, { "insertKonto", "Konto hinzufügen", "btnHinzufuegen", "Konto hinzugefügt." },
				{ "updateKonto", "Konto ändern", "btnSpeichern", "Konto geändert." }, { "deleteKonto", "Konto löschen", "btnLoeschen", "Konto gelöscht." } };
		for (String[] fall : faelle) {
			action(ctx, fall[0]);
			ContextBetriebKonto konto = top();
			assertEquals(fall[1], get(konto::getCaption));
			assertEquals(fall[0].equals("insertKonto") || fall[0].equals("updateKonto"), get(() -> ((JTextComponent) window.findComponent("edtKonto")).isEditable()));
			klick(fall[2]);
			assertSame(ctx, top());
			assertEquals(fall[3], status());
		}
	}

	@Test
	void zuruecksetzenKopierenSpeichernUndRueckfrage() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		// Reset keeps only the three section rows and changes nothing stored.
		action(ctx, "resetKonten");
		assertEquals("AKTIVA,PASSIVA,GUV", plan(ctx));
		confirm(JOptionPane.CANCEL_OPTION);
		action(ctx, "close");
		assertSame(ctx, top());
		confirm(JOptionPane.CLOSED_OPTION);
		action(ctx, "close");
		assertSame(ctx, top());

		action(ctx, "copyKonten");
		assertEquals("Kontenplan aus Jahr 2023 kopiert.", status());
		assertEquals(PLAN_2023, plan(ctx));
		assertEquals(PLAN_2024, gespeichert("2024"));
		action(ctx, "save");
		assertTrue(top() instanceof Betriebe);
		assertEquals(PLAN_2023, gespeichert("2024"));

		ctx = oeffnen("2024");
		assertEquals(PLAN_2023, plan(ctx));
		action(ctx, "resetKonten");
		// No discards the reset and closes without saving, so the stored plan stays as copied.
		confirm(JOptionPane.NO_OPTION);
		action(ctx, "close");
		assertTrue(top() instanceof Betriebe);
		assertEquals(PLAN_2023, gespeichert("2024"));
	}

	@Test
	void exportUndImportMitRegelauswahl() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		Path datei = dir.resolve("plan.xlsx");
		// chooseFile presets the answer of the next file dialog.
		chooseFile(datei);
		action(ctx, "exportieren");
		assertTrue(Files.size(datei) > 0);
		action(ctx, "resetKonten");
		chooseFile(datei);
		// With no Transformationsregel yet, importing reads the file directly, without any rule
		// selection.
		action(ctx, "importieren");
		assertEquals("Betriebskontenplan importiert.", status());
		assertEquals(PLAN_2024, plan(ctx));

		// mit Regeln: erst die Auswahl; eine Regel ohne Zeilen lässt die Datei, wie sie ist
		exec("insert into transformationsregel (mandant, plan, name) values ('0001', 'Betriebskontenplan', 'Ohne Zeilen'), ('0001', 'Betriebskontenplan', 'SAP')");
		exec("insert into transformationsregelzeile (mandant, plan, name, lfdnr, zeile) values ('0001', 'Betriebskontenplan', 'SAP', 1, 'Spalte A')");
		action(ctx, "resetKonten");
		action(ctx, "importieren");
		ContextTransformationsRegelAuswahl auswahl = top();
		assertEquals(3, get(() -> ((JList<?>) window.findComponent("lstRegeln")).getModel().getSize()));
		run(() -> ((JList<?>) window.findComponent("lstRegeln")).setSelectedIndex(1));
		assertEquals("Ohne Zeilen", get(() -> auswahl.selectedValue.getName()));
		chooseFile(datei);
		klick("btnUebernehmen");
		assertSame(ctx, top());
		assertEquals(PLAN_2024, plan(ctx));

		action(ctx, "resetKonten");
		action(ctx, "importieren");
		// Index 2 is the rule that has one line. Using it opens the error context, and the plan
		// stays reset.
		run(() -> ((JList<?>) window.findComponent("lstRegeln")).setSelectedIndex(2));
		chooseFile(datei);
		klick("btnUebernehmen");
		assertTrue(top() instanceof ContextTransformationsRegelFehler);
		assertEquals("Transformationsregel SAP: Transformationen sind in diesem Programm nicht verfügbar.", get(() -> ((JTextComponent) window.findComponent("edtMeldung")).getText()));
		klick("btnSchliessen");
		assertEquals("AKTIVA,PASSIVA,GUV", plan(ctx));

		action(ctx, "importieren");
		// Cancelling the rule selection leaves the reset plan untouched.
		klick("btnAbbrechen");
		assertSame(ctx, top());
		assertEquals("AKTIVA,PASSIVA,GUV", plan(ctx));
	}

	@Test
	void importMitFehlernZeigtMeldungen() throws Exception {
		ContextBetriebKontenVerwaltung ctx = oeffnen("2024");
		List<BetriebsKonto> zeilen = new ArrayList<>();
		// The first row is a Konto before any section, which produces the first expected message.
		// "A..1" is the invalid Ausweis that produces the second.
		for (String[] z : new String[][] { { null, "1000" }, { "AKTIVA", null }, { "A..1", null }, { "PASSIVA", null }, { "GUV", null } }) {
			BetriebsKonto bk = new BetriebsKonto();
			bk.setAusweis(z[0]);
			bk.setKonto(z[1]);
			bk.setBezeichnung("Zeile");
			zeilen.add(bk);
		}
		Path datei = dir.resolve("fehler.xlsx");
		try (OutputStream os = Files.newOutputStream(datei)) {
			ExcelPojoExport.exportStream("Kontenplan", zeilen, null, os, ExcelFormat.XLSX);
		}
		chooseFile(datei);
		action(ctx, "importieren");
		assertEquals("Fehler beim Import des Betriebskontenplans.", status());
		ContextBelegFehler fehler = top();
		assertEquals("[Kontenart AKTIVA, PASSIVA oder GUV erforderlich., Ungültige Ausweisziffer: A..1]",
				get(() -> fehler.errorRows.values().stream().map(Throwable::getMessage).limit(2).toList().toString()));
		assertEquals(get(() -> fehler.errorRows.size()), get(() -> ((JTable) window.findComponent("tblFehler")).getRowCount()));
		// The first cell of the first error row is 1.
		assertEquals(1, get(() -> ((JTable) window.findComponent("tblFehler")).getValueAt(0, 0)));
		klick("btnSchliessen");
		assertSame(ctx, top());
		// A failed import leaves the plan as it was before.
		assertEquals(PLAN_2024, plan(ctx));
	}
}
