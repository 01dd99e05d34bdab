/*
 * Builds a tree of row elements from the performance-figure plan of one Betrieb and year, so that
 * a Word table can be filled one row at a time. reset reads BETRIEB, JAHR and an optional THEMA
 * from the tag metadata and looks up the year and the Betrieb through the service provider. It
 * takes the plan from the variables under "LDP_" plus the Betrieb. It then walks the element tree
 * three times: it builds the LZElement nodes, computes table-local formulas into a copy of the
 * variables, and picks row templates and row data for each node. The cursor field marks the node
 * being worked on, and the public getters read their values from it.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FormelFunctions;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.word.DataElement;
import de.ixnovo.Office.word.DataHolder;
import de.ixnovo.Office.word.RunCollector;
import de.ixnovo.Office.word.TagMetaData;
import de.ixnovo.Office.word.ValueHolder;
import de.ixnovo.Office.word.WordUtils;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class LeistungszahlDataHolder implements DataHolder {
	private final ServiceProvider serviceProvider;
	private final Mandant mandant;
	private final Class<?>[] formelFunctions;
	/**
	 * Parse cache handed to every FormelParserElement.getInstance call made by this holder.
	 */
	private final Hashtable<String, FormelParserElement> parsedFormulas;
	private final Map<String, Object> variablen;
	private final boolean isDraft;
	private LZElement root;
	private LZElement cursor;
	/**
	 * Consolidation year as an int; getWert expresses requested years as offsets from it.
	 */
	private int abrufJahr;
	/**
	 * Task number passed to each formula compute call, incremented before each call; reset sets it
	 * back to 0.
	 */
	private int task;
	
	public LeistungszahlDataHolder(ServiceProvider serviceProvider, Mandant mandant, Map<String, Object> variablen, boolean isDraft) throws DatabaseException, ServiceValidationException {
		this.serviceProvider = serviceProvider;
		this.mandant = mandant;
		this.variablen = variablen;
		this.formelFunctions = new Class[] { FormelFunctions.class };
		this.parsedFormulas = new Hashtable<>();
		this.isDraft = isDraft;
		this.root = null;
	}
	
	@Override
	public void reset(Object... params) {
		// params must hold, in this order: template name, tag metadata, table-local formulas by
		// variable name, row templates grouped by template key and then by visibility, and the
		// error map that collects failures instead of throwing them.
		String templateName = (String) params[0];
		TagMetaData tmd = (TagMetaData) params[1];
		Map<String, String> localTableFormels = (Map<String, String>) params[2];
		Map<String, Map<Object, XWPFTableRow>> rowTemplateList = (Map<String, Map<Object, XWPFTableRow>>) params[3];
		Map<Object, Throwable> errors = (Map<Object, Throwable>) params[4];
		
		task = 0;
		
		String betrieb = (String) tmd.getParameter().get("BETRIEB");
		String jahr = (String) tmd.getParameter().get("JAHR");
		String thema = (String) tmd.getParameter().get("THEMA");
		// Any failed check or pass is recorded in errors under template name, "/LDP ", Betrieb and
		// year, with "?" for a missing value; root is not reset in that case.
		try {
			if (jahr == null) {
				throw new Exception("Jahr erforderlich.");
			}
			Konsolidierungsjahr konsJahr = serviceProvider.getPeriodenService().getKonsolidierungsJahr(mandant, jahr);
			if (konsJahr == null) {
				throw new Exception("Jahr " + jahr + " nicht vorhanden.");
			}
			if (betrieb == null) {
				throw new Exception("Betrieb erforderlich.");
			}
			BetriebJahr betriebJahr = serviceProvider.getBetriebService().get(konsJahr, betrieb);
			if (betriebJahr == null) {
				throw new Exception("Betrieb " + betrieb + " im Jahr " + jahr + " nicht vorhanden.");
			}
			// The plan is keyed by Betrieb, e.g. Betrieb "B01" is looked up as "LDP_B01".
			LeistungszahlenTree lzTree = (LeistungszahlenTree) variablen.get("LDP_" + betrieb);
			if (lzTree == null) {
				throw new RuntimeException("Leistungsdatenplan für Betrieb " + betrieb + " im Jahr " + jahr + " erforderlich.");
			}
			task = 0;
			abrufJahr = Integer.valueOf(konsJahr.getKonsolidierungsJahr());
			// Working copy, so that the per-row formula results written by the passes below stay
			// out of the shared variablen map.
			Map<String, Object> tableData = new HashMap<>();
			tableData.putAll(variablen);
			
			Leistungszahl lzRoot;
			// With a non-empty THEMA only that subtree is shown; otherwise the whole plan is used.
			if (thema != null && !thema.isEmpty()) {
				lzRoot = lzTree.findThema(thema);
				if (lzRoot == null) {
					throw new Exception("Thema ungültig: " + thema);
				}
			} else {
				lzRoot = lzTree.getRoot();
			}
			// The order is required: formula results must be in tableData before the visibility
			// formulas and the row data read them, and the cursor is cleared after each pass.
			root = createDataElementTree(null, lzRoot);
			setCursor(null);
			
			computeTabellenVariablen(root, localTableFormels, tableData, tmd, errors);
			setCursor(null);
			
			initDataElementTree(root, tmd, rowTemplateList, tableData, errors);
			setCursor(null);
		} catch (Exception e) {
			errors.put(templateName + "/LDP " + (betrieb == null ? "?" : betrieb) + "/" + (jahr == null ? "?" : jahr), e);
		}
	}
	
	/**
	 * Recursive copy of the plan tree; the returned child is not kept here, so each child is
	 * linked only through the parent passed to its constructor.
	 */
	private LZElement createDataElementTree(LZElement parent, Leistungszahl lz) {
		LZElement result = new LZElement(parent, lz);
		
		for (Leistungszahl childLz : lz.getChildren()) {
			createDataElementTree(result, childLz);
		}
		return result;
	}

	/**
	 * Returns whether this node or any descendant has data, and clears nodes where neither holds
	 * so that empty branches drop out; when nullpositionen is true, hasData starts true and no
	 * node is cleared.
	 */
	private boolean initDataElementTree(LZElement lze, TagMetaData tagMetaData, Map<String, Map<Object, XWPFTableRow>> rowTemplateList,
			Map<String, Object> tableData, Map<Object, Throwable> errors) {
		boolean hasData = tagMetaData.nullpositionen() != null && tagMetaData.nullpositionen();
		// The root gets no templates or data; only its descendants do.
		if (lze.getParent() != null) {
			setCursor(lze);
			Map<String, XWPFTableRow> rowTemplates = new HashMap<>();
			for (Map.Entry<String, Map<Object, XWPFTableRow>> entry : rowTemplateList.entrySet()) {
				for (Map.Entry<Object, XWPFTableRow> rowEntry : entry.getValue().entrySet()) {
					Object visibility = rowEntry.getKey();
					// A Boolean true key selects the template unconditionally, and a String key is
					// a visibility formula evaluated for this node; a later match for the same
					// template key overwrites an earlier one.
					if (visibility instanceof Boolean && (Boolean) visibility) {
						rowTemplates.put(entry.getKey(), rowEntry.getValue());
					} else  if (visibility instanceof String) {
						// Table-value tags in the formula are rewritten to this node's variable
						// names, so that they read the values computed for this row.
						String formel = replaceVarNames((String) visibility, lze, tagMetaData);
						try {
							FormelParserElement fpe = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formel), formelFunctions, parsedFormulas, true);
							fpe.compute(tableData, ++task);
							Object result = fpe.asNativeValue();
							// Only a Boolean true result selects the template; any other result,
							// including a non-Boolean one, leaves it out.
							if (result instanceof Boolean) {
								if ((Boolean) result) {
									rowTemplates.put(entry.getKey(), rowEntry.getValue());
								}
							}
						} catch (Exception e) {
							// A failing formula is logged under its rewritten text, and the
							// remaining templates are still processed.
							errors.put(formel, e);
						}
					}
				}
			}
			lze.setRowTemplates(rowTemplates, tagMetaData, isDraft);
			lze.setRowData(tableData, tagMetaData.nullpositionen() != null && tagMetaData.nullpositionen(), errors);
			hasData |= lze.hasData();
		}
		for (DataElement lzeChild : lze.getChildren()) {
			hasData |= initDataElementTree((LZElement) lzeChild, tagMetaData, rowTemplateList, tableData, errors);
		}
		if (!hasData) {
			lze.clear();
		}
		return hasData;
	}

	@Override
	public DataElement getRoot() {
		return root;
	}

	@Override
	public DataElement getCursor() {
		return cursor;
	}
	
	@Override
	public void setCursor(DataElement cursor) {
		this.cursor = (LZElement) cursor;
	}
	
	public String getAusweis() {
		// A theme node shows its Thema in place of the Ausweis.
		if (cursor.getLeistungszahl().getThema() != null) {
			return cursor.getLeistungszahl().getThema();
		}
		return cursor.getLeistungszahl().getAusweis();
	}

	public String getBezeichnung() {
		String result = cursor.getLeistungszahl().getBezeichnung();
		return result == null ? "" : result;
	}

	public String getEinheit() {
		String result = cursor.getLeistungszahl().getEinheit();
		return result == null ? "" : result;
	}

	public Object getWert() {
		return getWert(null);
	}
	
	public Object getWert(String jahr) {
		return getWert(jahr, "01");
	}
	
	/**
	 * Returns null without a data type or without a theme parent. The year becomes an offset code:
	 * with abrufJahr 2023, "2021" gives d=2 and "V2", "2023" gives "J", and a missing year gives
	 * "2023". The key for "2021" is then "L1" + parent Thema + "_V2_01".
	 */
	public Object getWert(String jahr, String periode) {
		Object result = null;
		Leistungszahl lz = cursor.getLeistungszahl();
		if (lz.getDatentyp() == null) {
			return null;
		}
		if (lz != null && lz.getThemaParent() != null) {
			if (jahr != null && !jahr.isEmpty()) {
				try {
					int d = abrufJahr - Integer.valueOf(jahr);
					jahr = d == 0 ? "J" : "V" + d;
				} catch (NumberFormatException e) {
					B2Protocol.getInstance().info(e.getMessage());
				}
			} else {
				jahr = Integer.toString(abrufJahr);
			}
			result = lz.getValue("L1" + lz.getThemaParent().getThema() + "_" + jahr + "_" +  periode);
			if (result != null) {
				try {
					switch (lz.getDatentyp()) {
					case Text:
						result = result.toString();
						break;
					case Zahl:
						result = new DecimalFormat(lz.getFormat()).format(result);
						break;
					case Schalter:
						// A true switch prints "X", and false gives null, so the cell stays empty.
						result = (Boolean) result ? "X" : null;
						break;
					case Datum:
						result = new SimpleDateFormat(lz.getFormat()).format(result);
						break;
					}
				} catch (Exception e) {
					// When formatting fails, the raw value is returned unformatted.
					B2Protocol.getInstance().error(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * For each non-root node, each table formula key is wrapped in <$ and $> and turned into this
	 * node's variable name. Its text has tag values filled in from variablen and is parsed into a
	 * formula stored under that name; all stored formulas are then computed into native values.
	 */
	private void computeTabellenVariablen(LZElement lze, Map<String, String> localTableFormels, Map<String, Object> variablen, TagMetaData tagMetaData, Map<Object, Throwable> errors) {
		if (lze.getParent() != null) { // root hat keine Daten
			setCursor(lze);
			Object formel;
			boolean hasError = false;
			for (Map.Entry<String, String> tableFormel : localTableFormels.entrySet()) {
				String varName = replaceVarNames("<$" + tableFormel.getKey() + "$>", lze, tagMetaData);
				String formelText = null;
				try {
					formel = formelText = replaceVarValues(null, tableFormel.getValue(), tagMetaData, variablen, errors);
					// replaceVarValues yields a String or null, and null removes any earlier value
					// of this variable.
					if (formel instanceof String) {
						formel = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(formelText), formelFunctions, parsedFormulas, true);
						variablen.put(varName, formel);
					} else if (formel == null) {
						variablen.remove(varName);
					}
				} catch (Exception e) {
					// A parse failure stores the exception as the variable's value and skips this
					// node's compute step.
					formel = e;
					variablen.put(varName, formel);
					hasError = true;
				}
			}
			if (!hasError) {
				// Every formula still in the map is computed here, including ones from other
				// sources; the first compute failure stores the exception, logs it and ends this
				// node's compute loop.
				for (Map.Entry<String, Object> variableEntry : variablen.entrySet()) {
					if (variableEntry.getValue() instanceof FormelParserElement) {
						FormelParserElement fpe = (FormelParserElement) variableEntry.getValue();
						if (fpe != null) {
							try {
								fpe.compute(variablen, ++task);
								variablen.put(variableEntry.getKey(), fpe.asNativeValue());
							} catch (Exception e) {
								variablen.put(variableEntry.getKey(), e);
								errors.put(variableEntry.getKey(), e);
								break;
							}
						}
					}
				}
			}
		}
		for (DataElement child : lze.getChildren()) {
			computeTabellenVariablen((LZElement) child, localTableFormels, variablen, tagMetaData, errors);
		}
	}

	/**
	 * Each tag match is replaced by its tag name, "_", the element key and the tag suffix, e.g.
	 * name X on key "100" becomes "X_100". The matcher is rebuilt after each change because the
	 * offsets shift, and the loop ends only when no match remains. The result is upper-cased.
	 */
	private String replaceVarNames(String replaceCandidate, DataElement dataElement, TagMetaData tagMetaData) {
		Matcher matcher = RunCollector.getTableValuePatternMatcher(replaceCandidate);
		while (matcher.find()) {
			TagMetaData tmd = new TagMetaData(matcher.group(), tagMetaData);
			String varName = tmd.getTagName() + "_" + dataElement.getKey() + tmd.getSuffix();
			replaceCandidate = replaceCandidate.substring(0, matcher.start()) + varName + replaceCandidate.substring(matcher.end());
			matcher = RunCollector.getTableValuePatternMatcher(replaceCandidate);
		}
		return replaceCandidate.toUpperCase();
	}

	private String replaceVarValues(String includeName, String text, TagMetaData tagMetaData, Map<String, Object> variablen, Map<Object, Throwable> errors) {
		Matcher matcher = RunCollector.getTableValuePatternMatcher(text);
		while (matcher.find()) {
			// Each tag match is replaced by the toString of the value RunCollector resolves for
			// it, and the matcher is rebuilt because the text has changed.
			ValueHolder value = RunCollector.getValue(includeName, matcher.group(), tagMetaData, isDraft, false, null, variablen, errors);
			text = text.substring(0, matcher.start()) + value.toString() + text.substring(matcher.end());
			matcher = RunCollector.getTableValuePatternMatcher(text);
		}
		return text;
	}
}
