/*
 * Builds an Excel workbook with one sheet that lists the summary lines of the Betriebskontenpläne
 * of every BetriebJahr of a Mandant and flags where consecutive plans differ. The constructor
 * prepares the workbook, the fonts and the base cell styles. write then loads one MyBkp per year,
 * lets compare mark the differences between each plan and the one before it, and appends each
 * plan's rows to the sheet. machZelle creates every cell and caches one style per combination of
 * alignment and font. write must run before any MyBkp is built, because MyBkp reads the
 * DocFunctions that write creates.
 */
package de.ixnovo.kondad2.server.services.berechnungService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.server.services.berichtsDokumentService.DocFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Dieser Bericht prüft bei aufeinanderfolgenden Jahren die Betriebskontenpläne auf Unterschiede in Summenzeile und Bezeichnung.
 */

public class CheckBKPBericht {

    /**
     * Shared by the constructor, machZelle and both write methods; the fonts and styles below
     * belong to this workbook and cannot be reused in another one.
     */
    private Workbook workbook;
    /**
     * Holds no entry for FONT_NORMAL, so the normal font is the workbook default that the base
     * styles already use.
     */
    private Map<Integer,Font> fontsMap = new TreeMap<>();
    /**
     * Keys into fontsMap and into the inner maps of stylesFontsMap.
     */
    private final Integer FONT_NORMAL = 0;
    private final Integer FONT_HEAD = 1;
    private final Integer FONT_NORMAL_KURSIV = 2;
    private final Integer FONT_HEAD_KURSIV = 3;
    private final Integer FONT_NORMAL_UNDERLINE = 4;
    private final Integer FONT_NORMAL_BOLD = 5;
    /**
     * Keys of the outer map of stylesFontsMap, one per alignment or number format.
     */
    private final Integer STYLE_TEXT_LEFT = 0;
    private final Integer STYLE_TEXT_CENTER = 1;
    private final Integer STYLE_TEXT_RIGHT = 2;
    private final Integer STYLE_NUM_RIGHT = 3;
    /**
     * Maps a style key to its font variants. Key FONT_NORMAL holds the base style without a font,
     * and the other variants are created lazily in machZelle.
     */
    private Map<Integer,Map<Integer,CellStyle>> stylesFontsMap = new TreeMap<>();
    private Mandant mandant;
    private ServiceProvider serviceProvider;
    private DocFunctions docFunctions;
    /**
     * A string of 1000 spaces, appended to a Bezeichnung so that substring(0,50) cannot run past
     * the end; for example "Umsatz" becomes "Umsatz" followed by 44 spaces.
     */
    private static String leer1000;

    static {
        char[] ca = new char[1000];
        Arrays.fill(ca, ' ');
        leer1000 = new String(ca);
    }

    public CheckBKPBericht(ServiceProvider serviceProvider, Mandant mandant, ExcelFormat excelFormat) {
        this.serviceProvider = serviceProvider;
        this.mandant = mandant;
        // XLS yields the HSSF format; any other value, including null, yields XSSF.
        if (excelFormat==ExcelFormat.XLS)
            workbook = new HSSFWorkbook();
        else
            workbook = new XSSFWorkbook();

        Font font;
        // Each font is created once per workbook, and machZelle attaches it to a cloned style when
        // it is first needed.
        font = workbook.createFont();
        font.setBold(true);
        font.setUnderline(Font.U_SINGLE);
        font.setItalic(false);
        fontsMap.put(FONT_HEAD,font);

        font = workbook.createFont();
        font.setItalic(true);
        fontsMap.put(FONT_NORMAL_KURSIV,font);

        font = workbook.createFont();
        font.setBold(true);
        font.setUnderline(Font.U_SINGLE);
        font.setItalic(true);
        fontsMap.put(FONT_HEAD_KURSIV,font);

        font = workbook.createFont();
        font.setUnderline(Font.U_SINGLE);
        fontsMap.put(FONT_NORMAL_UNDERLINE,font);

        font = workbook.createFont();
        font.setBold(true);
        fontsMap.put(FONT_NORMAL_BOLD,font);

        CellStyle style;
        // Only the FONT_NORMAL variant of each style is created here; it serves as the template
        // that machZelle clones.
        style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        TreeMap<Integer,CellStyle> fontVariants = new TreeMap<>();
        fontVariants.put(FONT_NORMAL,style);
        stylesFontsMap.put(STYLE_TEXT_LEFT,fontVariants);

        style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        fontVariants = new TreeMap<>();
        fontVariants.put(FONT_NORMAL,style);
        stylesFontsMap.put(STYLE_TEXT_CENTER,fontVariants);

        style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.RIGHT);
        fontVariants = new TreeMap<>();
        fontVariants.put(FONT_NORMAL,style);
        stylesFontsMap.put(STYLE_TEXT_RIGHT,fontVariants);

        style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.RIGHT);
        // Two decimals with a thousands separator, so 1234.5 displays as 1,234.50 in an English
        // locale.
        style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("#,##0.00"));
        fontVariants = new TreeMap<>();
        fontVariants.put(FONT_NORMAL,style);
        stylesFontsMap.put(STYLE_NUM_RIGHT,fontVariants);
    }

    public void write(OutputStream oStream) throws ServiceException, IOException {

        // MyBkp uses this report's DocFunctions in its constructor, so a MyBkp must not be built
        // before write has run.
        docFunctions = new DocFunctions(serviceProvider, mandant, false);

        // Row 0 is the header, so every later row appended through getLastRowNum()+1 lands below
        // it.
        Sheet sheet = workbook.createSheet("Betriebskontenpläne");
        Row row = sheet.createRow(0);

        machZelle(row,0,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL_BOLD).setCellValue("Betriebskontenpläne");
        // Columns 5 and 6 hold the findings set by compare against the previous year and the
        // following year.
        machZelle(row,5,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL_BOLD).setCellValue("Vorjahr");
        machZelle(row,6,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL_BOLD).setCellValue("Folgejahr");

        // Each plan is written one iteration late. It gets its textVorjahr when it is compared
        // with its predecessor and its textFolgejahr only when it is compared with its successor
        // in the next iteration.
        BetriebJahr oldbj = null;
        MyBkp oldBkp = null;
        for (BetriebJahr bj: serviceProvider.getBetriebService().getAllBetriebJahre(mandant)) {
            MyBkp myBkp;
            try {
                myBkp = new MyBkp(bj.getBetrieb(), bj.getKonsolidierungsjahr());
            } catch (Exception e) {
                // Keeps only the message, so the cause's type and stack trace are lost to the
                // caller.
                throw new RuntimeException(e.getMessage());
            }
            if (oldbj != null) {
                compare(oldBkp, myBkp);
                oldBkp.write(sheet);
            }
            oldbj = bj;
            oldBkp = myBkp;
        }
        // The last plan has no successor, so it is written after the loop with only its Vorjahr
        // findings.
        if (oldBkp!=null)
            oldBkp.write(sheet);

        // Autosize Columns
        for (int j=0; j<=20; ++j) {
            sheet.autoSizeColumn(j);
        }
        // Freezes the header row while scrolling.
        sheet.createFreezePane(0,1);
        // The stream is not closed here, so the caller stays responsible for it.
        workbook.write(oStream);
    }

    /**
     * Looks up the style for this alignment and font, creating and caching it on first use so that
     * repeated cells share one style object.
     */
    private Cell machZelle(Row row, int col, CellType cellType, Integer style, Integer font) {
        // style
        Cell cell;
        Map<Integer,CellStyle> fontVariants = stylesFontsMap.get(style);
        CellStyle cellStyle = fontVariants.get(font);
        if (cellStyle==null) {
            cellStyle = workbook.createCellStyle();
            // The base style stored under FONT_NORMAL supplies the alignment and number format. This
            // requires that every style key was registered in the constructor.
            cellStyle.cloneStyleFrom(fontVariants.get(FONT_NORMAL));
            cellStyle.setFont(fontsMap.get(font));
            fontVariants.put(font,cellStyle);
        }
        cell = row.createCell(col, cellType);
        cell.setCellStyle(cellStyle);
        return cell;
    }

    /**
     * Marks findings on both plans: rows of myBkp1 whose key is absent in myBkp2 get textFolgejahr
     * "fehlt", and rows that differ in SummeIn or Bezeichnung get "Unterschied". The second loop
     * does the same in the other direction on textVorjahr. Nothing is compared when either plan is
     * not filled or when the two belong to different Betriebe, so the first year of each Betrieb
     * gets no Vorjahr findings.
     */
    void compare(MyBkp myBkp1, MyBkp myBkp2) {
        if (!myBkp1.filled || !myBkp2.filled)
            return;
        if (myBkp1.betrieb.equals(myBkp2.betrieb)) {
            for (Map.Entry<String,BkpZeile> me: myBkp1.zeileMap.entrySet()) {
                BkpZeile dieseZeile = me.getValue();
                BkpZeile jeneZeile = myBkp2.zeileMap.get(me.getKey());
                if (jeneZeile==null) {
                    dieseZeile.textFolgejahr="fehlt";
                    continue;
                }
                if (dieseZeile.isEqual(jeneZeile))
                    continue;
                dieseZeile.textFolgejahr="Unterschied";
            }
            for (Map.Entry<String,BkpZeile> me: myBkp2.zeileMap.entrySet()) {
                BkpZeile dieseZeile = me.getValue();
                BkpZeile jeneZeile = myBkp1.zeileMap.get(me.getKey());
                if (jeneZeile==null) {
                    dieseZeile.textVorjahr="fehlt";
                    continue;
                }
                if (dieseZeile.isEqual(jeneZeile))
                    continue;
                dieseZeile.textVorjahr="Unterschied";
            }
        }
    }

    /**
     * Flattens one plan for a Betrieb and year into zeiles, which keeps the output order, and
     * zeileMap, which holds the rows by key for compare. If two nodes share a key, zeileMap keeps
     * only the later one, so only that row can receive findings, while zeiles still writes both.
     */
    class MyBkp {
        String betrieb;
        String jahr;
        BetriebsKontenTree bkp;
        boolean guvMode = false;
        boolean filled = false;
        /**
         * Passed to getBKP2 to collect problems while the plan is loaded; each entry is written as
         * an *error* row.
         */
        Map<Object,Throwable> errors = new LinkedHashMap<>();
        Vector<BkpZeile> zeiles = new Vector<>();
        TreeMap<String,BkpZeile> zeileMap = new TreeMap<>();

        MyBkp(String betrieb, String jahr) throws Exception {
            this.betrieb = betrieb;
            this.jahr = jahr;

            bkp = docFunctions.getBKP2(betrieb, jahr, errors);

            addZeileWithChildren(bkp.getRoot());
        }

        /**
         * Walks the tree recursively. A node with a non-blank Konto is skipped together with its
         * whole subtree, so only summary nodes become rows.
         */
        void addZeileWithChildren(BetriebsKonto bk) {
            if (bk.getKonto()!=null && bk.getKonto().trim().length()>0)
                return;
            // guvMode is never reset. From the first GUV node on, every node visited later adds
            // its children before itself, which puts component rows above their summary line.
            if (bk.getAusweis()!=null && bk.getAusweis().equals("GUV"))
                guvMode = true;
            // A plan counts as filled only if some node has an Ausweis other than AKTIVA, PASSIVA
            // or GUV; unfilled plans are neither compared nor written.
            if (bk.getAusweis()!=null && !(bk.getAusweis().equals("AKTIVA")) && !(bk.getAusweis().equals("PASSIVA")) && !(bk.getAusweis().equals("GUV")))
                filled = true;
            BkpZeile bkpZeile = new BkpZeile(bk);
            zeileMap.put(bkpZeile.getKey(), bkpZeile);
            if (guvMode) {
                for (BetriebsKonto child: bk.getChildren())
                    addZeileWithChildren(child);
                zeiles.add(bkpZeile);
            }
            else {
                zeiles.add(bkpZeile);
                for (BetriebsKonto child: bk.getChildren())
                    addZeileWithChildren(child);
            }
        }

        void write(Sheet sheet) {
            if (!filled)
                return;
            // Starts with a *START* marker row for this plan and is followed by the error rows and
            // then one row per entry of zeiles.
            Row row = sheet.createRow(sheet.getLastRowNum()+1);
            machZelle(row,0,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(betrieb);
            machZelle(row,1,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(jahr);
            machZelle(row,2,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue("*START*");
            for (Map.Entry<Object,Throwable> me: errors.entrySet()) {
                row = sheet.createRow(sheet.getLastRowNum()+1);
                machZelle(row,0,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(betrieb);
                machZelle(row,1,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(jahr);
                machZelle(row,2,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue("*error*");
                machZelle(row,8,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(me.getValue().getMessage());
            }
            for (BkpZeile zeile: zeiles) {
                row = sheet.createRow(sheet.getLastRowNum()+1);
                machZelle(row,0,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.bk.getBetrieb());
                machZelle(row,1,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.bk.getKonsolidierungsJahr());
                machZelle(row,2,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(""+zeile.bk.getKontenArt());
                machZelle(row,3,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.bk.getAusweis());
                machZelle(row,4,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.bk.getSummeIn());
                machZelle(row,5,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.textVorjahr);
                machZelle(row,6,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue(zeile.textFolgejahr);
                // Column 7 shows "F" when either finding is non-blank, which makes flagged rows
                // easy to filter.
                machZelle(row,7,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue((zeile.textVorjahr+zeile.textFolgejahr).trim().length()==0?"":"F");
                machZelle(row,8,CellType.STRING,STYLE_TEXT_LEFT,FONT_NORMAL).setCellValue((zeile.bk.getBezeichnung()+leer1000).substring(0,50));
            }
        }

    }
    /**
     * One row of a plan. Its two finding texts stay empty unless compare marks them.
     */
    class BkpZeile {
        BetriebsKonto bk;
        String textVorjahr = "";
        String textFolgejahr = "";
        BkpZeile(BetriebsKonto bk) {
            this.bk = bk;
        }
        /**
         * Joins Betrieb, KontenArt and Ausweis with slashes, for example "100/2/X10", and zeileMap
         * orders the rows by this string.
         */
        String getKey() {
            return bk.getBetrieb()+"/"+bk.getKontenArt()+"/"+bk.getAusweis()
                    ;
        }
        /**
         * Vergleiche diese Zeile mit der übergebenen bkpZeile (Summenzeile und Bezeichnung)
         * @param that die zu vergleichende Zeile
         * @return true wenn gleich
         */
        boolean isEqual(BkpZeile that) {
            // Both values are concatenated with "" so that null becomes the text "null". Two nulls
            // therefore count as equal, while null and an empty string do not.
            return ("" + bk.getSummeIn()).equals("" + that.bk.getSummeIn())
                    && ("" + bk.getBezeichnung()).equals("" + that.bk.getBezeichnung());
        }
    }
}
