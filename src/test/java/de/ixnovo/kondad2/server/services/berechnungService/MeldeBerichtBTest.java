/*
 * Checks the business account report for every Excel format it supports. A three-level account
 * plan is stored through the business service and read back, and one report is built per format on
 * that stored plan. Positions and a correction are fed in through addMb, the report is written to
 * memory, and the bytes are reopened with POI to inspect the single sheet. The checks cover the
 * header rows, the netting of correction against balance carried up into the sum rows, and that
 * the K1ASP part and the GuV branch are left out.
 */
package de.ixnovo.kondad2.server.services.berechnungService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.AbstractDefaultMeldebogenKey;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.MeldebogenK1Kor;
import de.ixnovo.kondad2.pojo.MeldebogenK1Pos1;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeldeBerichtBTest {

    @TempDir
    Path dir;

    /**
     * Builds an account with its kind and sort number; a row with an ausweis and no konto acts as
     * a grouping heading, one with a konto as a posting account.
     */
    private static BetriebsKonto bk(KontenArt art, int lfdNr, String ausweis, String konto, String bezeichnung) {
        BetriebsKonto bk = new BetriebsKonto();
        bk.setKontenArt(art);
        bk.setLfdNr(lfdNr);
        bk.setAusweis(ausweis);
        bk.setKonto(konto);
        bk.setBezeichnung(bezeichnung);
        return bk;
    }

    /**
     * Builds a position for 2024 with a balance and its debit or credit side, S or H.
     */
    private static MeldebogenK1Pos1 pos(String teilbeleg, String konto, String saldo, String sh) {
        MeldebogenK1Pos1 mb = new MeldebogenK1Pos1();
        mb.setTeilbeleg(teilbeleg);
        mb.setKonsolidierungsJahr("2024");
        mb.setKonto(konto);
        mb.setKontenSaldo(new BigDecimal(saldo));
        mb.setSh(sh);
        return mb;
    }

    /**
     * Returns the first row whose second column holds exactly the given text, or null; POI throws
     * if that column holds a non-text cell in any row scanned before the match.
     */
    private static Row zeile(Sheet sheet, String text) {
        for (Row row : sheet)
            if (row.getCell(1) != null && text.equals(row.getCell(1).getStringCellValue()))
                return row;
        return null;
    }

    @Test
    void betriebskontenplanMitPositionenUndKorrekturenAlsXlsUndXlsx() throws Exception {
        ServiceProvider sp = new ServiceProvider(SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null));
        Mandant mandant = new Mandant();
        mandant.setMandant("0001");
        mandant.setBezeichnung("Stadt Musterhausen");
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb("00001");
        bj.setKonsolidierungsjahr("2024");
        bj.setBezeichnung("Stadtwerke");
        // Aktiva nests heading 1 and account 1000 below it, Passiva holds 2000 directly, and GuV
        // holds 4000.
        BetriebsKontenTree plan = new BetriebsKontenTree(bj, null);
        plan.loadBetriebsKonten(List.of(
                bk(KontenArt.AKTIVA, 1, "AKTIVA", null, "Aktiva"), bk(KontenArt.AKTIVA, 2, "1", null, "Umlaufvermögen"),
                bk(KontenArt.AKTIVA, 3, null, "1000", "Kasse"),
                bk(KontenArt.PASSIVA, 1, "PASSIVA", null, "Passiva"), bk(KontenArt.PASSIVA, 2, null, "2000", "Darlehen"),
                bk(KontenArt.GUV, 1, "GUV", null, "GuV"), bk(KontenArt.GUV, 2, null, "4000", "Umsatz")));
        // The report below is built from the plan as read back, so the stored tree is what gets
        // checked.
        sp.getBetriebService().updateBetriebsKontenTree(new User(), plan);

        // The correction and the positions are rebuilt on every pass, so no report sees objects
        // already given to another.
        for (ExcelFormat format : ExcelFormat.values()) {
            MeldeBerichtB bericht = new MeldeBerichtB(sp, format, mandant, bj, sp.getBetriebService().getBetriebsKontenTree(bj));
            MeldebogenK1Kor kor = new MeldebogenK1Kor();
            kor.setTeilbeleg("K1KOR");
            kor.setKonsolidierungsJahr("2024");
            kor.setKonto("1000");
            kor.setBetrag(new BigDecimal("5"));
            kor.setSh("H");
            List<AbstractDefaultMeldebogenKey> mbs = new ArrayList<>(List.of(pos("K1POS", "1000", "100", "S"), kor,
                    pos("K1POS", "2000", "30", "H"), pos("K1ASP", "4000", "7", "H")));
            mbs.forEach(bericht::addMb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bericht.write(out);

            // The workbook is reopened from the written bytes, so the checks see what a reader of
            // the file would see.
            try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))) {
                // Only the XLS format yields an HSSFWorkbook; every other format must produce some
                // other workbook type.
                assertEquals(format == ExcelFormat.XLS, wb instanceof HSSFWorkbook);
                Sheet sheet = wb.getSheet("Betriebskonten");
                assertEquals(1, wb.getNumberOfSheets());
                // Row 1 carries the client's description, and row 2 the business number and name
                // joined by " - ".
                assertEquals("Stadt Musterhausen", sheet.getRow(1).getCell(1).getStringCellValue());
                assertEquals("00001 - Stadtwerke", sheet.getRow(2).getCell(1).getStringCellValue());

                // Aktiva mit umgekehrtem Vorzeichen und "S", auch in den Summenzeilen darüber
                for (String text : List.of("1000 Kasse", "Umlaufvermögen", "Aktiva")) {
                    Row row = zeile(sheet, text);
                    assertNotNull(row, text);
                    // Position 100 on S, the correction 5 on H shown as -5, and 95 as the result
                    // in the next column; the same three numbers appear in both heading rows above
                    // the account.
                    assertEquals(100.0, row.getCell(2).getNumericCellValue());
                    assertEquals(-5.0, row.getCell(3).getNumericCellValue());
                    assertEquals(95.0, row.getCell(4).getNumericCellValue());
                    assertEquals("S", row.getCell(5).getStringCellValue());
                }
                Row darlehen = zeile(sheet, "2000 Darlehen");
                assertEquals(30.0, darlehen.getCell(4).getNumericCellValue());
                // Darlehen has no correction, so its correction cell is never created rather than
                // filled with zero.
                assertNull(darlehen.getCell(3));
                assertEquals("H", darlehen.getCell(5).getStringCellValue());
                // die Position des Teilbelegs K1ASP gehört nicht in den Bericht
                assertNull(zeile(sheet, "4000 Umsatz"));
                // With its only account left out, the GuV heading does not appear either.
                assertNull(zeile(sheet, "GuV"));
            }
        }
    }
}
