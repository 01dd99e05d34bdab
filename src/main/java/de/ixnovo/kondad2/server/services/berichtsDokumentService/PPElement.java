/*
 * Represents one row group of a positions-plan or cash-flow table as a tree node, keyed by its
 * Ausweis. The constructors copy fields from PositionenplanKonto, CashFlowPlanZeile,
 * CashFlow21PlanZeile or another PPElement, and null operators or sum lines become empty strings.
 * setRowTemplates picks header, data and footer templates by grouping level. setRowData fills each
 * row's cell map from a flat data map whose keys combine tag name, Ausweis and suffix, and then
 * adds number and label cells. A row whose only cells are number and label counts as having no
 * data.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Office.word.DataElement;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.WordUtils;
import de.ixnovo.kondad2.pojo.CashFlow21PlanZeile;
import de.ixnovo.kondad2.pojo.CashFlowPlanZeile;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class PPElement extends BaseDataElement {
	private final String tableType;
	private final String bezeichnung;
	private final String operator1;
	private final String operator2;
	private final String operator3;
	private final String zeile;
	private final String sumInZeile;

	private String ausweis;
	private String nummer;
	private int gruppenstufe;

	/**
	 * Blank element with empty strings for every text; its level of -1 is later derived from its
	 * depth in the tree.
	 */
	public PPElement(String tableType, boolean isDraft) {
		this(tableType, "", "", "", "", "", null, null, -1);
	}

	public PPElement(String tableType, String ausweis, String bezeichnung) {
		this(tableType, ausweis, "", "", bezeichnung, "", null, null, -1);
	}

	/**
	 * The copy takes the effective level of ppe as a fixed value, sets the operators to empty, and
	 * restarts nummer from ausweis instead of copying ppe's nummer.
	 */
	public PPElement(PPElement ppe) {
		this(ppe.tableType, ppe.ausweis, ppe.zeile, ppe.sumInZeile, ppe.bezeichnung, "", "", "", ppe.getGruppenstufe());
	}

	public PPElement(String tableType, PositionenplanKonto ppk, boolean isDraft) {
		this(tableType, ppk.getAusweis(), ppk.getZeile(), ppk.getSuminzeile(), ppk.getBezeichnung(), ppk.getOp1(), ppk.getOp2(), ppk.getOp3(), ppk.getGruppenstufe());
	}

	public PPElement(String tableType, CashFlowPlanZeile cfl, boolean isDraft) {
		// For cash-flow lines, the line number serves both as Ausweis and as Zeile.
		this(tableType, cfl.getZeile(), cfl.getZeile(), cfl.getSuminzeile(), cfl.getBezeichnung(), cfl.getOperator(), "", "", -1);
	}

	public PPElement(String tableType, CashFlow21PlanZeile cfl21, boolean isDraft) {
		this(tableType, cfl21.getZeile(), cfl21.getZeile(), cfl21.getSuminzeile(), cfl21.getBezeichnung(), cfl21.getOperator(), "", "", -1);
	}

	private PPElement(String tableType, String ausweis, String zeile, String sumInZeile, String bezeichnung, String operator1, String operator2, String operator3, Integer gruppenstufe) {
		this.tableType = tableType;
		this.bezeichnung = bezeichnung;
		this.operator1 = operator1 == null ? "" : operator1;
		this.operator2 = operator2 == null ? "" : operator2;
		this.operator3 = operator3 == null ? "" : operator3;
		this.zeile = zeile;
		this.sumInZeile = sumInZeile == null ? "" : sumInZeile;
		// -1 means getGruppenstufe counts tree depth instead of using a stored level.
		this.gruppenstufe = gruppenstufe == null ? -1 : gruppenstufe;
		this.ausweis = ausweis;
		// nummer equals ausweis until setNummer replaces it.
		this.nummer = this.ausweis;
	}

	@Override
	public String getKey() {
		return ausweis;
	}

	public String getTableType() {
		return tableType;
	}

	@Override
	protected boolean hasData(Map<String, Object> cellData) {
		if (! super.hasData(cellData)) {
			return false;
		}
		boolean hasNummerTag = cellData.get(tableType + "_N") != null;
		boolean hasBezeichnungTag = cellData.get(tableType + "_B") != null;
		// Cells holding only the number tag, only the label tag, or exactly those two count as
		// empty, e.g. {PP_N, PP_B} with size 2 gives false.
		if ((hasNummerTag && hasBezeichnungTag && cellData.size() == 2) || (hasNummerTag && cellData.size() == 1) || (hasBezeichnungTag && cellData.size()== 1)) {
			return false;
		}
		return true;
	}
	
	public String getNummer() {
		return nummer;
	}

	public void setNummer(String nummer) {
		this.nummer = nummer;
		// Also writes the number cell, so the rendered row shows the new value.
		addCellData(tableType + "_N", nummer);
	}
	
	public String getAusweis() {
		return ausweis;
	}

	public String getZeile() {
		return zeile;
	}

	public String getSumInZeile() {
		return sumInZeile;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public String getOperator1() {
		return operator1;
	}

	public String getOperator2() {
		return operator2;
	}

	public String getOperator3() {
		return operator3;
	}

	public int getGruppenstufe() {
		if (gruppenstufe > -1) {
			return gruppenstufe;
		}
		int result = 0;
		DataElement d = this;
		// The depth is counted up to the root, e.g. a direct child of the root gets 1.
		while ((d = d.getParent()) != null) {
			result++;
		}
		return result;
	}

	@Override
	public void setRowTemplates(Map<String, XWPFTableRow> rowTemplateList, TagMetaData tableMetaData, boolean isDraft) {
		boolean hasGrandChildren = false;
		for (DataElement child : getChildren()) {
			if (child.hasChildren()) {
				hasGrandChildren = true;
				break;
			}
		}
		int gruppenstufe = getGruppenstufe();
		XWPFTableRow headerRow = null;
		if (! hasGrandChildren) {
			headerRow = rowTemplateList.get("KB" + gruppenstufe);
		}
		if (headerRow == null) {
			headerRow = rowTemplateList.get("K" + gruppenstufe);
		}
		setHeaderRowTemplate(headerRow, tableMetaData, isDraft);
		setDataRowTemplate(rowTemplateList.get("D" + gruppenstufe), tableMetaData, isDraft);
		XWPFTableRow footerRow = null;
		if (! hasGrandChildren) {
			footerRow = rowTemplateList.get("FB" + gruppenstufe);
		}
		if (footerRow == null) {
			footerRow = rowTemplateList.get("F" + gruppenstufe);
		}
		setFooterRowTemplate(footerRow, tableMetaData, isDraft);
	}

	/**
	 * Ermittelt für diesen DataElement die Row-Data anhand der RowTemplates und der freien Daten.
	 * @param data
	 * @param mitNullPositionen
	 * @param tableMetaData
	 */
	public void setRowData(Map<String, Object> data, boolean mitNullPositionen, TagMetaData tableMetaData) {
		setHeaderRowData(extractCellData(data, getHeaderTagNameList(), mitNullPositionen));
		setDataRowData(extractCellData(data, getDataTagNameList(), mitNullPositionen));
		setFooterRowData(extractCellData(data, getFooterTagNameList(), mitNullPositionen));
		// The number and label cells are added after the three row maps, with the table suffix in
		// their keys.
		addCellData(tableType + "_N" + tableMetaData.getSuffix(), nummer);
		addCellData(tableType + "_B" + tableMetaData.getSuffix(), bezeichnung);
	}

	/**
	 * Returns null without a tag list, and an empty map when every tag is a number or label tag.
	 * Otherwise it returns null when all BigDecimal values are zero, none is an exception, and
	 * either null positions are off or the Ausweis starts with "FEH". A row without BigDecimal
	 * values counts as all zero.
	 */
	private Map<String, Object> extractCellData(Map<String, Object> data, List<TagMetaData> tagNameList, boolean mitNullPositionen) {
		if (tagNameList == null) {
			return null;
		}
		Map<String, Object> cellData = new HashMap<>();
		int nummerBezeichnungTags = 0;
		for (TagMetaData tmd : tagNameList) {
			nummerBezeichnungTags += tmd.getTagName().equals(tableType + "_N") ? 1 : 0;
			nummerBezeichnungTags += tmd.getTagName().equals(tableType + "_B") ? 1 : 0;
		}
		if (tagNameList.size() == nummerBezeichnungTags) {
			return cellData;
		}
		boolean allBigDecimalsAreZero = true;
		boolean hasException = false;
		// The data key is the tag name, "_", "A" plus the upper-cased Ausweis, and the suffix,
		// e.g. Ausweis "1.a" gives "A1.A". CF and DF tables use no "A" prefix.
		String tagNameAusweis = (tableType.equals("CF") || tableType.equals("DF") ? "" : "A") + WordUtils.toUpperCaseWithoutUmlaut(ausweis);
		for (TagMetaData tmd : tagNameList) {
			String fullTagName = tmd.getTagName() + "_" + tagNameAusweis + tmd.getSuffix();
			Object o = data.get(fullTagName);
			if (o instanceof BigDecimal) {
				allBigDecimalsAreZero &= ((BigDecimal) o).signum() == 0;
			} else if (o instanceof Exception) {
				hasException = true;
			}
			cellData.put(tmd.getTagName() + tmd.getSuffix(), o);
		}
		if (hasException || (! allBigDecimalsAreZero) || (mitNullPositionen && ! getAusweis().startsWith("FEH"))) {
			return cellData;
		}
		return null;
	}

	@Override
	public void dump(Level logLevel, String label, boolean withChildren) {
		// Logs the element indented by its level, with flags for which of the header, data and
		// footer rows hold data.
		if (B2Protocol.getInstance().showLevel(logLevel)) {
			StringBuffer spc = new StringBuffer();
			for (int i = 0; i < getGruppenstufe(); i++) {
				spc.append(" ");
			}
			StringBuffer sb = new StringBuffer();
			if (hasData(getHeaderRowData())) {
				sb.append("HEAD ");
			}
			if (hasData(getDataRowData())) {
				sb.append("DATA ");
			}
			if (hasData(getFooterRowData())) {
				sb.append("FOOT ");
			}
			B2Protocol.getInstance().log(logLevel, label + "[" + spc.length() + "]: " + spc + this + " => " + sb.toString());
			super.dump(logLevel, label, withChildren);
		}
	}


	@Override
	public String toString() {
		return "PPElement [tableType=" + tableType + ", nummer=" + nummer + ", ausweis=" + ausweis + ", zeile=" + zeile + ", sumInZeile=" + sumInZeile + ", bezeichnung=" + bezeichnung + "]";
	}
}
