/*
 * Holds one line of a Leistungszahlen plan as a stored record plus in-memory tree links and
 * values. Identity rests on mandant, betrieb, konsolidierungsJahr and lfdNr, which equals and
 * hashCode read, and completeEquals adds the descriptive columns. addChild pushes mandant, betrieb
 * and year down from the parent, so under a LeistungszahlenTree root every node shares them.
 * getThemaParent climbs the parent links to the nearest line with a thema, and getAllChildren
 * flattens a subtree in pre-order.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.kondad2.pojo.converter.DatenTypExcelConverter;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table leistungszahl. A row with a thema heads a Thema; the rows that follow it
 * in lfdnr order (thema null, with an Ausweis) are its Leistungszahlen, nested by their Ausweis.
 * Betrieb "-----" holds the global rows, which every Betrieb shows as well (global).
 */
@AutoProperty
@Table(name = "leistungszahl")
@Archiv()
public class Leistungszahl
		implements Serializable
{
	public static final transient String SKEY_MANDANT_BETRIEB_KONSJAHR = "SKEY_MANDANT_BETRIEB_KONSJAHR";

	@PKey
	@SKey(namen = { SKEY_MANDANT_BETRIEB_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@PKey
	@SKey(namen = { SKEY_MANDANT_BETRIEB_KONSJAHR })
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String betrieb;

	@PKey
	@SKey(namen = { SKEY_MANDANT_BETRIEB_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * Tells lines apart within a mandant, betrieb and year. LeistungszahlenTree gives its root 0
	 * and gives a line without one the highest number so far plus one, e.g. 5 and 9 present make
	 * the next 10.
	 */
	@PKey
	@DB(jdbcType = Types.INTEGER, name = "lfdnr")
	private Integer lfdNr;

	/**
	 * A non-null thema marks a Thema head: LeistungszahlenTree hangs it directly under the load
	 * parent, and getThemaParent stops here.
	 */
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String thema;

	/**
	 * Split at dots or whitespace to get the nesting level in LeistungszahlenTree, e.g. "1.2 A"
	 * has 3 parts. A line with neither thema nor ausweis is reported but still loaded.
	 */
	@Excel(caption = "Ausweis", sort = "010")
	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String ausweis;

	@Excel(caption = "Bezeichnung", sort = "020")
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	/**
	 * An enum, so completeEquals compares it with ==.
	 */
	@Excel(caption = "Datentyp", sort = "030", converter = DatenTypExcelConverter.class)
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private DatenTyp datentyp;

	@Excel(caption = "Format", sort = "040")
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String format;

	@Excel(caption = "Einheit", sort = "050")
	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String einheit;

	// ==========================================================================
	// ohne DB
	// ==========================================================================

	/** Aus Betrieb "-----" übernommen. */
	private boolean global;

	/** Die Werte je Variablenname. */
	private Map<String, Object> valueMap;

	/**
	 * Back link kept by addChild and removeChild; getThemaParent follows it upward.
	 */
	private Leistungszahl parent;

	private List<Leistungszahl> children;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public String getBetrieb()
	{
		return betrieb;
	}

	public void setBetrieb(String betrieb)
	{
		this.betrieb = betrieb;
	}

	public String getKonsolidierungsJahr()
	{
		return konsolidierungsJahr;
	}

	public void setKonsolidierungsJahr(String konsolidierungsJahr)
	{
		this.konsolidierungsJahr = konsolidierungsJahr;
	}

	public Integer getLfdNr()
	{
		return lfdNr;
	}

	public void setLfdNr(Integer lfdNr)
	{
		this.lfdNr = lfdNr;
	}

	public String getThema()
	{
		return thema;
	}

	public void setThema(String thema)
	{
		this.thema = thema;
	}

	public String getAusweis()
	{
		return ausweis;
	}

	public void setAusweis(String ausweis)
	{
		this.ausweis = ausweis;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public DatenTyp getDatentyp()
	{
		return datentyp;
	}

	public void setDatentyp(DatenTyp datentyp)
	{
		this.datentyp = datentyp;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getEinheit()
	{
		return einheit;
	}

	public void setEinheit(String einheit)
	{
		this.einheit = einheit;
	}

	public boolean isGlobal()
	{
		return global;
	}

	public void setGlobal(boolean global)
	{
		this.global = global;
	}

	/**
	 * Der Wert zur Variablen, z.B. "L1" + Thema + "_" + Jahr + "_" + Periode, oder null.
	 */
	public Object getValue(String key)
	{
		// Returns null both when no map exists and when the key has no entry, so the two cases
		// look alike to the caller.
		return valueMap != null ? valueMap.get(key) : null;
	}

	// ==========================================================================
	// Kinder
	// ==========================================================================

	public Leistungszahl getParent()
	{
		return parent;
	}

	/**
	 * Das Thema, zu dem diese Leistungszahl gehört; für ein Thema dieses selbst, ohne Thema null.
	 */
	public Leistungszahl getThemaParent()
	{
		// Starts at this line itself. For Thema T with child "1" and grandchild "1.1", a call on
		// "1.1" checks 1.1, then 1, then T, and returns T; a root without thema runs out at parent
		// null.
		for (Leistungszahl lz = this; lz != null; lz = lz.parent)
			if (lz.thema != null)
				return lz;
		return null;
	}

	/**
	 * Fügt ein Kind hinzu. Das Kind übernimmt Mandant, Betrieb und Konsolidierungsjahr.
	 */
	public Leistungszahl addChild(Leistungszahl child)
	{
		// Created lazily; children stays null while the line has none.
		if (children == null)
			children = new ArrayList<>();
		children.add(child);
		child.parent = this;
		// The three key fields are overwritten from the parent, so a child loaded from another
		// betrieb takes this one's; lfdNr, thema and global stay as set.
		child.setMandant(mandant);
		child.setBetrieb(betrieb);
		child.setKonsolidierungsJahr(konsolidierungsJahr);
		return child;
	}

	public boolean removeChild(Leistungszahl child)
	{
		// List.remove matches by equals, i.e. by the four key fields; the list returns to null
		// once empty.
		if (children != null && children.remove(child))
		{
			child.parent = null;
			if (children.isEmpty())
				children = null;
			return true;
		}
		return false;
	}

	public List<Leistungszahl> getChildren()
	{
		// Unmodifiable live view. LeistungszahlenTree.clear copies it before calling removeChild,
		// because removing while iterating the view could throw ConcurrentModificationException.
		return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
	}

	public boolean hasChildren()
	{
		return children != null && !children.isEmpty();
	}

	/**
	 * Alle Nachkommen in Baumreihenfolge: jedes Kind, gefolgt von seinen Nachkommen.
	 */
	public List<Leistungszahl> getAllChildren()
	{
		// Pre-order: a Thema T holding "1", which holds "1.1", yields [T, 1, 1.1]; this line
		// itself is never included.
		List<Leistungszahl> result = new ArrayList<>();
		for (Leistungszahl child : getChildren())
		{
			result.add(child);
			result.addAll(child.getAllChildren());
		}
		return result;
	}

	/**
	 * Vergleicht alle gespeicherten Felder, nicht nur den Schlüssel.
	 */
	public boolean completeEquals(Object obj)
	{
		// equals rules out null and other classes first, so the cast cannot fail; global, valueMap
		// and the tree links are not compared.
		if (!equals(obj))
			return false;
		Leistungszahl other = (Leistungszahl) obj;
		return //
		Objects.equals(thema, other.thema) && //
		Objects.equals(ausweis, other.ausweis) && //
		Objects.equals(bezeichnung, other.bezeichnung) && //
		datentyp == other.datentyp && //
		Objects.equals(format, other.format) && //
		Objects.equals(einheit, other.einheit);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(betrieb, konsolidierungsJahr, lfdNr, mandant);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Leistungszahl other = (Leistungszahl) obj;
		return //
		Objects.equals(betrieb, other.betrieb) && //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(lfdNr, other.lfdNr) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		// bezeichnung, the later descriptive columns and the tree links are left out, so printing
		// does not walk the tree.
		return "Leistungszahl [mandant=" + mandant + ", betrieb=" + betrieb + ", konsolidierungsJahr=" + konsolidierungsJahr + ", lfdNr=" + lfdNr + ", thema=" + thema + ", ausweis=" + ausweis + "]";
	}
}
