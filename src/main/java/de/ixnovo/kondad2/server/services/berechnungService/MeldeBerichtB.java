/*
 * Builds an XLS or XLSX workbook that lists an account tree with reported, correction and total
 * columns. The constructor creates the workbook, fonts and base cell styles and registers the only
 * report type, "BKP". Each addMb call routes an entry whose Teilbeleg is K1POS or K1KOR into that
 * report. write then loads the collected entries into the shared account tree, renders it
 * recursively into one sheet and streams the workbook. Every addMb call must come before write,
 * and a second write would create a second sheet with the same name, which POI rejects.
 */
package de.ixnovo.kondad2.server.services.berechnungService;

import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.kondad2.pojo.AbstractDefaultMeldebogenKey;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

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

public class MeldeBerichtB {
	private Workbook workbook;
	/**
	 * Keyed by the FONT_ constants; FONT_NORMAL has no entry because the base styles keep the
	 * workbook's default font.
	 */
	private Map<Integer,Font> fontsMap = new TreeMap<>();
	private final Integer FONT_NORMAL 	= 0;
	private final Integer FONT_HEAD 	= 1;
	private final Integer FONT_NORMAL_KURSIV 	= 2;
	private final Integer FONT_HEAD_KURSIV 		= 3;
	private final Integer FONT_NORMAL_UNDERLINE = 4;
	private final Integer FONT_NORMAL_BOLD = 5;
	private final Integer STYLE_TEXT_LEFT 	= 0;
	private final Integer STYLE_TEXT_CENTER = 1;
	private final Integer STYLE_TEXT_RIGHT 	= 2;
	private final Integer STYLE_NUM_RIGHT 	= 3;
	/**
	 * Maps each alignment style to its font variants. Only the FONT_NORMAL variants are built up
	 * front; machZelle adds the others on first use.
	 */
	private Map<Integer,Map<Integer,CellStyle>> stylesFontsMap = new TreeMap<>();
	private Mandant mandant;
	private BetriebJahr betriebJahr;
	private BetriebsKontenTree betriebsKontenTree;
	/**
	 * Stays true until any addMb call. While it is true, write renders the tree's existing values
	 * instead of clearing and reloading them.
	 */
	private boolean alreadyFilled = true;

	public MeldeBerichtB(ServiceProvider serviceProvider, ExcelFormat excelFormat, Mandant mandant, BetriebJahr betriebJahr, BetriebsKontenTree betriebsKontenTree) {
		this.mandant = mandant;
		this.betriebJahr = betriebJahr;
		this.betriebsKontenTree = betriebsKontenTree;

		// berichtsTyp("K1POS") returns "1BKP", and substring(1) turns it into typ "BKP", the value
		// Bericht.write checks. Registering this report here means write produces the sheet even
		// when no entries were added. The berichts field is already set, because field
		// initializers run before the constructor body.
		String berichtsTyp = berichtsTyp("K1POS");
		berichts.put(berichtsTyp, new Bericht(berichtsTyp.substring(1)));

		// XLS selects the binary HSSF format; any other ExcelFormat gets XSSF.
		if (excelFormat==ExcelFormat.XLS)
			workbook = new HSSFWorkbook();
		else
			workbook = new XSSFWorkbook();
		Font font = workbook.createFont();
		font.setBold(true);
		font.setUnderline(Font.U_SINGLE);
		font.setItalic(false);
		fontsMap.put(FONT_HEAD, font);
		font = workbook.createFont();
		font.setItalic(true);
		fontsMap.put(FONT_NORMAL_KURSIV, font);
		font = workbook.createFont();
		font.setBold(true);
		font.setUnderline(Font.U_SINGLE);
		font.setItalic(true);
		fontsMap.put(FONT_HEAD_KURSIV, font);
		font = workbook.createFont();
		font.setUnderline(Font.U_SINGLE);
		fontsMap.put(FONT_NORMAL_UNDERLINE, font);
		font = workbook.createFont();
		font.setBold(true);
		fontsMap.put(FONT_NORMAL_BOLD, font);

		// Four base styles, one per STYLE_ constant. Only STYLE_NUM_RIGHT gets a number format, so
		// values show two decimals with grouping, e.g. 1234.5 as 1,234.50.
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.LEFT);
		TreeMap<Integer, CellStyle> fontVariants = new TreeMap<>();
		fontVariants.put(FONT_NORMAL, style);
		stylesFontsMap.put(STYLE_TEXT_LEFT, fontVariants);
		style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		fontVariants = new TreeMap<>();
		fontVariants.put(FONT_NORMAL, style);
		stylesFontsMap.put(STYLE_TEXT_CENTER, fontVariants);
		style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.RIGHT);
		fontVariants = new TreeMap<>();
		fontVariants.put(FONT_NORMAL, style);
		stylesFontsMap.put(STYLE_TEXT_RIGHT, fontVariants);
		style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.RIGHT);
		style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("#,##0.00"));
		fontVariants = new TreeMap<>();
		fontVariants.put(FONT_NORMAL, style);
		stylesFontsMap.put(STYLE_NUM_RIGHT, fontVariants);
	}

	public void addMb(AbstractDefaultMeldebogenKey mb) {
		String berichtsTyp = berichtsTyp(mb.getTeilbeleg());
		// The flag is cleared even when the entry's Teilbeleg is ignored below, so the tree is
		// still reloaded at write.
		alreadyFilled = false;
		if (berichtsTyp!=null) {
			Bericht bericht = berichts.get(berichtsTyp);
			if (bericht==null) {
				bericht = new Bericht(berichtsTyp.substring(1));
				berichts.put(berichtsTyp, bericht);
			}
			bericht.addMb(mb);
		}
	}

	/**
	 * Ermittelt den Berichtstyp.
	 * @param teilbeleg
	 * @return null bei Ignoranz, 1BKP Betriebskontenplan
	 */
	private String berichtsTyp(String teilbeleg) {
		// Matches ";" + teilbeleg + ";" inside ";K1POS;K1KOR;", so only K1POS or K1KOR yield
		// "1BKP"; anything else, also an empty or null teilbeleg, is ignored.
		if (";K1POS;K1KOR;".contains(";" + teilbeleg + ";"))
			return "1BKP";
		return null;
	}

	private TreeMap<String, Bericht> berichts = new TreeMap<>();

	/**
	 * Schreibt alle Berichte in die Arbeitsmappe und diese in den Stream
	 * @param oStream
	 * @throws IOException
	 */
	public void write(OutputStream oStream) throws IOException {
		// Each report adds its own sheet, in key order of berichts.
		for (Bericht bericht : berichts.values())
			bericht.write();
		if (workbook.getNumberOfSheets()==0)
			workbook.createSheet("Meldebericht");
		workbook.write(oStream);
	}

	/**
	 * Returns a cell whose style combines an alignment and a font, and caches each pair so that
	 * cells share one CellStyle. style must be one of the four STYLE_ constants, or fontVariants
	 * is null.
	 */
	private Cell machZelle(Row row, int col, CellType cellType, Integer style, Integer font) {
		Map<Integer,CellStyle> fontVariants = stylesFontsMap.get(style);
		CellStyle cellStyle = fontVariants.get(font);
		if (cellStyle==null) {
			cellStyle = workbook.createCellStyle();
			// A new variant copies the base alignment and number format, then swaps only the font.
			cellStyle.cloneStyleFrom(fontVariants.get(FONT_NORMAL));
			cellStyle.setFont(fontsMap.get(font));
			fontVariants.put(font, cellStyle);
		}
		Cell cell = row.createCell(col, cellType);
		cell.setCellStyle(cellStyle);
		return cell;
	}

	class Bericht {
		String typ;
		ArrayList<AbstractDefaultMeldebogenKey> datenblatts = new ArrayList<>();

		private Bericht(String typ) {
			this.typ = typ;
		}

		private void addMb(AbstractDefaultMeldebogenKey mb) {
			datenblatts.add(mb);
		}

		/**
		 * lädt die Mbs in den Kontenbaum und schreibt das Blatt
		 */
		private void write() throws IOException {
			int maxSpalten = 0;
			int headLines = 0;
			if (!alreadyFilled) {
				// The tree's values are replaced with this report's collected entries; the true
				// flag is passed on to loadValues unchanged.
				betriebsKontenTree.clearValues();
				betriebsKontenTree.loadValues(datenblatts, true);
			}

			// Rows 0 to 3 hold title lines in column 1, and row 4 holds the column headings.
			Sheet sheet = workbook.createSheet("Betriebskonten");
			Row row = sheet.createRow(0);
			machZelle(row, 1, CellType.STRING,  STYLE_TEXT_CENTER, FONT_NORMAL_BOLD).setCellValue("Kommunalbilanz I");
			row = sheet.createRow(sheet.getLastRowNum()+1);
			machZelle(row, 1, CellType.STRING,  STYLE_TEXT_CENTER, FONT_NORMAL_BOLD).setCellValue(mandant.getBezeichnung());
			headLines=2;
			row = sheet.createRow(sheet.getLastRowNum()+1);
			machZelle(row, 1, CellType.STRING,  STYLE_TEXT_CENTER, FONT_NORMAL_BOLD).setCellValue(betriebJahr.getBetrieb()+" - "+betriebJahr.getBezeichnung());
			headLines++;
			row = sheet.createRow(sheet.getLastRowNum()+1);
			machZelle(row, 1, CellType.STRING,  STYLE_TEXT_CENTER, FONT_NORMAL_BOLD).setCellValue(betriebJahr.getKonsolidierungsjahr());
			headLines++;
			row = sheet.createRow(sheet.getLastRowNum()+1);
			machZelle(row, 2, CellType.STRING,  STYLE_TEXT_RIGHT,  FONT_NORMAL_BOLD).setCellValue("Meldung");
			machZelle(row, 3, CellType.STRING,  STYLE_TEXT_RIGHT,  FONT_NORMAL_BOLD).setCellValue("Korrektur");
			machZelle(row, 4, CellType.STRING,  STYLE_TEXT_RIGHT,  FONT_NORMAL_BOLD).setCellValue("Gesamt");

			// The root is passed at level 0 with an empty bereich. writeBk sets bereich at level 1
			// and never prints the root itself.
			if (typ.equals("BKP"))
				writeBk(0, 0, "", sheet, betriebsKontenTree.getRoot());
			for (int j=0; j<=20; j++)
				sheet.autoSizeColumn(j);
			// headLines ends at 4, so the pane freezes rows 0 to 4, the titles plus the heading
			// row.
			sheet.createFreezePane(0, headLines+1);
		}

		/**
		 * Writes one row per node with a value, depth first, and returns the level of the last
		 * printed row (lpl). Each caller takes that return value so the spacing logic knows where
		 * the previous row sat. Level-1 nodes need a non-null Ausweis, because bereich.equals is
		 * called on it.
		 */
		private int writeBk(int lvl, int lpl, String bereich, Sheet sheet, BetriebsKonto bk) {
			BigDecimal bdPos = bk.getValue("K1POS");
			BigDecimal bdKor = bk.getValue("K1KOR");
			BigDecimal bd2Pos, bd2Kor, bd2Sum;
			// The level-1 Ausweis, e.g. AKTIVA, PASSIVA or GUV, becomes the area for its whole
			// subtree.
			if (lvl==1) {
				bereich = bk.getAusweis();
			}

			// In GUV from level 2 on, children with a non-blank Ausweis without a dot are written
			// before their parent, so the parent row follows them. All other children are written
			// after it.
			for (BetriebsKonto bk2 : bk.getChildren())
				// zuerst unteren baum
				if (lvl>=2 && bereich.equals("GUV") && bk2.getAusweis()!=null && bk2.getAusweis().trim().length()>0 && !bk2.getAusweis().contains("."))
					lpl = writeBk(lvl+1, lpl, bereich, sheet, bk2);

			if (lvl>0) {
				if (bereich.equals("AKTIVA")) {
					// Values in AKTIVA are shown negated, e.g. a K1POS of 100 appears as -100.
					bd2Pos = bdPos==null ? null : bdPos.negate();
					bd2Kor = bdKor==null ? null : bdKor.negate();
				}
				else {
					bd2Pos = bdPos;
					bd2Kor = bdKor;
				}
				// This addition is null-aware: a missing side counts as absent, not zero. The sum
				// is null only if both sides are null, and then no row is written and lpl stays
				// unchanged.
				bd2Sum = bd2Pos==null ? bd2Kor : (bd2Kor==null ? bd2Pos : bd2Pos.add(bd2Kor));

				if (bd2Sum!=null) {
					// Rows with an account number use italics; group rows without one are bold.
					Integer font = bk.getKonto()!=null && bk.getKonto().trim().length()>0 ? FONT_NORMAL_KURSIV : FONT_NORMAL_BOLD;

					boolean noValues = bk.getAusweis()!=null && bk.getAusweis().equals("GUV");
					// A node with a non-blank Ausweis at the same or a shallower level than the
					// last printed row gets a blank row first. For example, after a level-3 row, a
					// level-2 node with an Ausweis starts two rows lower.
					int vorschub = bk.getAusweis()!=null && bk.getAusweis().trim().length()>0 ? (lvl<=lpl ? 2 : 1) : 1;
					Row row = sheet.createRow(sheet.getLastRowNum() + vorschub);
					machZelle(row, 0, CellType.STRING, STYLE_TEXT_LEFT, font).setCellValue(bk.getAusweis());
					machZelle(row, 1, CellType.STRING, STYLE_TEXT_LEFT, font).setCellValue(bk.getKonto()!=null && bk.getKonto().trim().length()>0 ? bk.getKonto() + " " + bk.getBezeichnung() : bk.getBezeichnung());
					if (!noValues && bd2Pos != null)
						machZelle(row, 2, CellType.NUMERIC, STYLE_NUM_RIGHT, font).setCellValue(bd2Pos.doubleValue());
					if (!noValues && bd2Kor != null)
						machZelle(row, 3, CellType.NUMERIC, STYLE_NUM_RIGHT, font).setCellValue(bd2Kor.doubleValue());
					if (!noValues && bd2Sum != null)
						machZelle(row, 4, CellType.NUMERIC, STYLE_NUM_RIGHT, font).setCellValue(bd2Sum.doubleValue());
					machZelle(row, 5, CellType.STRING, STYLE_TEXT_CENTER, font).setCellValue(bereich.equals("AKTIVA") ? "S" : (bereich.equals("PASSIVA") ? "H" : ""));
					// Records this node's level for the spacing rule of the next printed row.
					lpl = lvl;
				}
			}
			// und dann oberen baum
			for (BetriebsKonto bk2 : bk.getChildren())
				if (!(lvl>=2 && bereich.equals("GUV") && bk2.getAusweis()!=null && bk2.getAusweis().trim().length()>0 && !bk2.getAusweis().contains(".")))
					lpl = writeBk(lvl + 1, lpl, bereich, sheet, bk2);

			return lpl;
		}
	}

}
