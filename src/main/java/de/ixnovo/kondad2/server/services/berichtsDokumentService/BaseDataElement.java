/*
 * Abstract node of a parent/children tree that drives the dynamic table rows of docx templates.
 * Each node keeps header, data and footer row templates chosen by its depth, the tag lists parsed
 * from them, and the cell maps that subclasses fill. The tree must be linked before
 * setRowTemplates is called, because the level picks the templates, and the row data is filled
 * only after that. hasData then decides from the row maps and the children whether the node has
 * content.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Office.word.DataElement;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Base class for building a hierarchical data tree in order to generate the dynamic content of the
 * docx templates.
 *
 */
public abstract class BaseDataElement implements DataElement {

	/**
	 * Not final, because addChild and removeChild reassign it on other nodes.
	 */
	private DataElement parent;
	private final List<DataElement> children;
	private XWPFTableRow headerRowTemplate;
	private XWPFTableRow dataRowTemplate;
	private XWPFTableRow footerRowTemplate;
	private List<TagMetaData> headerTagNameList;
	private List<TagMetaData> dataTagNameList;
	private List<TagMetaData> footerTagNameList;
	/**
	 * A null row map means that row has no data; addCellData skips it and hasData counts it as
	 * empty.
	 */
	private Map<String, Object> headerRowData;
	private Map<String, Object> dataRowData;
	private Map<String, Object> footerRowData;

	/**
	 * Constructor.
	 */
	public BaseDataElement() {
		this(null);
	}

	/**
	 * Constructor.
	 *
	 * @param parent the parent element, which gets this element as child; may be null
	 */
	public BaseDataElement(DataElement parent) {
		this.parent = parent;
		this.children = new ArrayList<>();
		// The parent's addChild sets the parent again and appends this node, so a node built with
		// a parent is already linked.
		if (parent != null) {
			parent.addChild(this);
		}
	}

	@Override
	public DataElement getParent() {
		return parent;
	}

	@Override
	public void setParent(DataElement parent) {
		this.parent = parent;
	}

	@Override
	public List<DataElement> getChildren() {
		// Returns a copy, so callers and dump can iterate while the child list changes.
		return new ArrayList<>(children);
	}

	@Override
	public DataElement addChild(DataElement dataElement) {
		dataElement.setParent(this);
		children.add(dataElement);
		return dataElement;
	}

	@Override
	public DataElement addChild(int index, DataElement dataElement) {
		dataElement.setParent(this);
		children.add(index, dataElement);
		return dataElement;
	}

	@Override
	public void addChildren(List<DataElement> dataElementList) {
		dataElementList.forEach(de -> addChild(de));
	}

	@Override
	public DataElement removeChild(DataElement dataElement) {
		// The parent is cleared even if the element was not a child of this node.
		dataElement.setParent(null);
		children.remove(dataElement);
		return dataElement;
	}

	@Override
	public void removeChildren(List<DataElement> dataElementList) {
		children.removeAll(dataElementList);
		dataElementList.forEach(de -> de.setParent(null));
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public int getLevel() {
		// A root gives 0, its child 1 and a grandchild 2, counted by walking getParent up to null.
		int result = 0;
		DataElement p = this;
		while ((p = p.getParent()) != null) {
			result++;
		}
		return result;
	}

	@Override
	public void dump(Level logLevel, String label) {
		dump(logLevel, label, true);
	}

	@Override
	public void dump(Level logLevel, String label, boolean withChildren) {
		// Only recurses into the children; nothing is logged at this level.
		if (withChildren) {
			for (DataElement child : getChildren()) {
				child.dump(logLevel, label, withChildren);
			}
		}
	}

	@Override
	public XWPFTableRow getHeaderRowTemplate() {
		return headerRowTemplate;
	}

	@Override
	public XWPFTableRow getDataRowTemplate() {
		return dataRowTemplate;
	}

	@Override
	public XWPFTableRow getFooterRowTemplate() {
		return footerRowTemplate;
	}

	/**
	 * Adjusts the header template.
	 * 
	 * @param header
	 * @param tableMetaData
	 * @param isDraft
	 */
	protected void setHeaderRowTemplate(XWPFTableRow header, TagMetaData tableMetaData, boolean isDraft) {
		this.headerRowTemplate = header;
		this.headerTagNameList = createTagNameList(header, tableMetaData, isDraft);
	}

	/**
	 * Adjusts the data row template.
	 * 
	 * @param dataRowTemplate
	 * @param tableMetaData
	 * @param isDraft
	 */
	protected void setDataRowTemplate(XWPFTableRow dataRowTemplate, TagMetaData tableMetaData, boolean isDraft) {
		this.dataRowTemplate = dataRowTemplate;
		this.dataTagNameList = createTagNameList(dataRowTemplate, tableMetaData, isDraft);
	}

	/**
	 * Adjusts the footer template.
	 * 
	 * @param footer
	 * @param tableMetaData
	 * @param isDraft
	 */
	protected void setFooterRowTemplate(XWPFTableRow footer, TagMetaData tableMetaData, boolean isDraft) {
		this.footerRowTemplate = footer;
		this.footerTagNameList = createTagNameList(footer, tableMetaData, isDraft);
	}

	protected List<TagMetaData> getHeaderTagNameList() {
		return this.headerTagNameList;
	}

	protected List<TagMetaData> getDataTagNameList() {
		return this.dataTagNameList;
	}

	protected List<TagMetaData> getFooterTagNameList() {
		return this.footerTagNameList;
	}

	public void setRowTemplates(Map<String, XWPFTableRow> rowTemplateList, TagMetaData tableMetaData,
			boolean isDraft) {
		// Level 1 selects the templates "K1", "D1" and "F1"; a missing key yields a null template
		// and a null tag list.
		int level = getLevel();
		setHeaderRowTemplate(rowTemplateList.get("K" + level), tableMetaData, isDraft);
		setDataRowTemplate(rowTemplateList.get("D" + level), tableMetaData, isDraft);
		setFooterRowTemplate(rowTemplateList.get("F" + level), tableMetaData, isDraft);
	}

	/**
	 * Creates a list of tags per row
	 * 
	 * @param templateRow
	 * @param tableMetaData
	 * @param isDraft
	 * @return the tags of the row, or null if there is no template row
	 */
	protected List<TagMetaData> createTagNameList(XWPFTableRow templateRow, TagMetaData tableMetaData,
			boolean isDraft) {
		List<TagMetaData> result = null;
		// Returns null rather than an empty list when there is no template, which the subclasses
		// pass on as null row data.
		if (templateRow != null) {
			result = new ArrayList<>();
			for (XWPFTableCell cell : templateRow.getTableCells()) {
				for (IBodyElement bodyElement : cell.getBodyElements()) {
					if (bodyElement instanceof XWPFParagraph) {
						// A new RunCollector per paragraph appends that paragraph's table tags, in
						// cell and paragraph order.
						RunCollector rc = new RunCollector((XWPFParagraph) bodyElement, null, isDraft, null);
						result.addAll(rc.getTableValueTags(tableMetaData));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only the templates are cleared; the tag lists and row data stay set.
	 */
	public void clear() {
		headerRowTemplate = null;
		dataRowTemplate = null;
		footerRowTemplate = null;
	}

	/**
	 * Inserts a data cell value for all row datas managed by this data element.
	 * 
	 * @param key
	 * @param value
	 */
	protected void addCellData(String key, Object value) {
		// Adds the value to every row map that exists, leaving null rows null.
		if (headerRowData != null) {
			headerRowData.put(key, value);
		}
		if (dataRowData != null) {
			dataRowData.put(key, value);
		}
		if (footerRowData != null) {
			footerRowData.put(key, value);
		}
	}

	public void setHeaderRowData(Map<String, Object> value) {
		headerRowData = value;
	}

	public void setDataRowData(Map<String, Object> value) {
		dataRowData = value;
	}

	public void setFooterRowData(Map<String, Object> value) {
		footerRowData = value;
	}

	@Override
	public Map<String, Object> getHeaderRowData() {
		return headerRowData;
	}

	@Override
	public Map<String, Object> getDataRowData() {
		return dataRowData;
	}

	@Override
	public Map<String, Object> getFooterRowData() {
		return footerRowData;
	}

	public boolean hasData() {
		// A header or footer row counts only when the node has children, while a data row alone is
		// enough: header data without children or a data row gives false.
		return hasData(getHeaderRowData()) && hasChildren()
				|| hasData(getDataRowData())
				|| hasData(getFooterRowData()) && hasChildren();
	}

	protected boolean hasData(Map<String, Object> cellData) {
		// An empty map counts the same as null.
		return cellData != null && !cellData.isEmpty();
	}

}
