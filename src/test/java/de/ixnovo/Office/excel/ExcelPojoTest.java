/*
 * Round-trips data objects through Excel workbooks in every ExcelFormat. ExcelPojoExport writes a
 * list of objects into a byte buffer, and ExcelPojoImport reads the same bytes back into new
 * objects, which are then compared field by field. The helpers turn an output buffer into an input
 * stream, parse dd.MM.yyyy dates and build minimal person records. Further tests cover suppressed
 * columns, id-to-name lookups through maps keyed by class, the reported position of an invalid
 * cell value, and adding a second sheet to an existing workbook.
 */
package de.ixnovo.Office.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;
import de.ixnovo.kondad2.shared.enumerations.KontenUnterart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ExcelPojoTest {

    /**
     * Wraps the bytes written so far. A new stream can be made any number of times from the same
     * buffer, as several tests do.
     */
    private static ByteArrayInputStream in(ByteArrayOutputStream os) {
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Parses in the default time zone, so the expected and imported dates compare equal only
     * because both sides are parsed the same way.
     */
    private static Date datum(String s) throws ParseException {
        return new SimpleDateFormat("dd.MM.yyyy").parse(s);
    }

    private static PersonRecord person(Long id, String name) {
        PersonRecord pr = new PersonRecord();
        pr.setPersonid(id);
        pr.setName(name);
        return pr;
    }

    /**
     * Runs once for each constant of ExcelFormat, so every format goes through the same round
     * trip.
     */
    @ParameterizedTest
    @EnumSource(ExcelFormat.class)
    void betriebsKontenMitKontenUnterartUndOhnePositionsspalten(ExcelFormat format) throws Exception {
        BetriebsKonto bk = new BetriebsKonto();
        bk.setAusweis("A.II");
        bk.setKonto("4711");
        bk.setKontenUnterart(KontenUnterart.Q);
        bk.setBezeichnung("Forderungen");
        bk.setPoskonto("P1");
        bk.setBezOfPos("Position 1");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ExcelPojoExport<BetriebsKonto> epe = new ExcelPojoExport<>(os, format);
        // The two suppressed columns are not written, so poskonto and bezOfPos come back null even
        // though they were set above.
        epe.addSuppressedColumns("Position", "Bezeichnung der Position");
        epe.run("Kontenplan", List.of(bk));

        BetriebsKonto back = ExcelPojoImport.importStream(BetriebsKonto.class, in(os)).get(0);
        assertEquals("A.II", back.getAusweis());
        assertEquals("4711", back.getKonto());
        assertEquals(KontenUnterart.Q, back.getKontenUnterart());
        assertEquals("Forderungen", back.getBezeichnung());
        assertNull(back.getPoskonto());
        assertNull(back.getBezOfPos());
    }

    @ParameterizedTest
    @EnumSource(ExcelFormat.class)
    void personenMitGeschlechtUndLeererPersonID(ExcelFormat format) throws Exception {
        // The blanks around the name are expected to be gone after import.
        PersonRecord pr = person(12L, " Anna Muster ");
        pr.setGeschlecht(Geschlecht.W);
        pr.setVon(datum("01.03.2020"));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // die leere Vorlage-Zeile wird beim Import übergangen
        ExcelPojoExport.exportStream("Personen", List.of(pr, person(null, "Ohne ID"), new PersonRecord()), null, os, format);

        // Three objects were exported, but only two come back, in export order.
        List<PersonRecord> back = ExcelPojoImport.importStream(PersonRecord.class, in(os), "Personen", true);
        assertEquals(2, back.size());
        assertEquals(12L, back.get(0).getPersonid());
        assertEquals("Anna Muster", back.get(0).getName());
        assertEquals(Geschlecht.W, back.get(0).getGeschlecht());
        assertEquals(datum("01.03.2020"), back.get(0).getVon());
        // von was set and bis was not; an unset date stays null through the round trip.
        assertNull(back.get(0).getBis());
        // PersonID hat nullIfEmpty=false
        assertEquals(0L, back.get(1).getPersonid());
    }

    @ParameterizedTest
    @EnumSource(ExcelFormat.class)
    void leistungszahlenMitDatenTyp(ExcelFormat format) throws Exception {
        Leistungszahl lz = new Leistungszahl();
        lz.setAusweis("1.2");
        lz.setBezeichnung("Mitarbeiter");
        lz.setDatentyp(DatenTyp.Zahl);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // This overload takes an ExcelPojoSheet that pairs the sheet name with its rows. The name
        // contains spaces and a hyphen, and the import below finds the sheet by exactly that name.
        new ExcelPojoExport<Leistungszahl>(os, format).run(new ExcelPojoSheet("T1 - Personal", List.of(lz)));

        Leistungszahl back = ExcelPojoImport.importStream(Leistungszahl.class, in(os), "T1 - Personal").get(0);
        assertEquals("1.2", back.getAusweis());
        assertEquals("Mitarbeiter", back.getBezeichnung());
        assertEquals(DatenTyp.Zahl, back.getDatentyp());
    }

    @ParameterizedTest
    @EnumSource(ExcelFormat.class)
    void personenRegisterMitNamenAusDerPersonenMap(ExcelFormat format) throws Exception {
        // Persons keyed by id; during export, personid 8 is written as the name stored under key
        // 8.
        Map<Long, PersonRecord> personMap = new TreeMap<>();
        personMap.put(7L, person(7L, "Anna Muster"));
        personMap.put(8L, person(8L, "Bert Beispiel"));
        // Maps are registered per class, so the PersonRecord entry supplies the names for person
        // ids.
        Map<Class<?>, Map<?, ?>> maps = new HashMap<>();
        maps.put(PersonRecord.class, personMap);
        PersonenRegisterEintrag pre = new PersonenRegisterEintrag();
        pre.setBetrieb("B1");
        pre.setGremium("AR");
        pre.setFunktion("VOR");
        pre.setPersonid(8L);
        // 99 has no entry in the map, so this id checks the fallback.
        pre.setVertreterid(99L); // nicht in der Map: die ID selbst wird geschrieben
        pre.setVon(datum("15.01.2021"));
        pre.setBezuege(new BigDecimal("1234.56"));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ExcelPojoExport<PersonenRegisterEintrag> epe = new ExcelPojoExport<>(os, format);
        epe.setMaps(maps);
        epe.run("Personenregister", List.of(pre));

        // Reads the raw workbook with POI. Row 1 is the first data row below the header; cell 3
        // holds the resolved name and cell 7 holds the unresolved id 99 as a number.
        try (Workbook wb = WorkbookFactory.create(in(os))) {
            Row row = wb.getSheet("Personenregister").getRow(1);
            assertEquals("Bert Beispiel", row.getCell(3).getStringCellValue());
            assertEquals(99.0, row.getCell(7).getNumericCellValue());
        }
        // The import receives the same maps and turns the written name back into id 8, while 99 is
        // read as a plain number.
        PersonenRegisterEintrag back = ExcelPojoImport.importStream(PersonenRegisterEintrag.class, in(os), "Personenregister", maps).get(0);
        assertEquals("AR", back.getGremium());
        assertEquals(8L, back.getPersonid());
        assertEquals(99L, back.getVertreterid());
        assertEquals(datum("15.01.2021"), back.getVon());
        // compareTo is used instead of equals because BigDecimal.equals also compares the scale,
        // which may differ after the value passes through a cell.
        assertEquals(0, new BigDecimal("1234.56").compareTo(back.getBezuege()));
        assertNull(back.getBemerkung());
    }

    @Test
    void ungueltigerWertMitZeileUndSpalte() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The sheet is built directly with POI so that it can hold the value X, which the import
        // must reject for Geschlecht.
        try (Workbook wb = new XSSFWorkbook()) {
            Row header = wb.createSheet("Personen").createRow(0);
            header.createCell(0).setCellValue("PersonID");
            header.createCell(1).setCellValue("Geschlecht");
            Row row = wb.getSheet("Personen").createRow(1);
            row.createCell(0).setCellValue(5);
            row.createCell(1).setCellValue("X");
            wb.write(os);
        }
        // POI indexes this row as 1, but the message names the one-based Excel row 2 and column
        // letter B together with its header, and the error offset also carries 2.
        ParseException e = assertThrows(ParseException.class,
                () -> ExcelPojoImport.importStream(PersonRecord.class, in(os), "Personen", true));
        assertTrue(e.getMessage().startsWith("Zeile 2, Spalte B (Geschlecht)"), e.getMessage());
        assertEquals(2, e.getErrorOffset());
    }

    @Test
    void blattnamenEinerDateiMitZweiBlaettern() throws Exception {
        ByteArrayOutputStream personen = new ByteArrayOutputStream();
        // A null input writes a new workbook with a single sheet.
        ExcelPojoExport.exportStream("Personen", List.of(person(1L, "A")), null, personen, ExcelFormat.XLSX);
        ByteArrayOutputStream beide = new ByteArrayOutputStream();
        // With the first workbook as input, Vertreter is added after its existing sheet, so the
        // result lists both names in that order.
        ExcelPojoExport.exportStream("Vertreter", List.of(person(2L, "B")), in(personen), beide, ExcelFormat.XLSX);

        assertEquals(List.of("Personen", "Vertreter"), ExcelUtils.getSheetNameList(in(beide)));
        // Reading by sheet name picks the row of the second sheet, not the first.
        assertEquals("B", ExcelPojoImport.importStream(PersonRecord.class, in(beide), "Vertreter", true).get(0).getName());
    }
}
