/*
 * Holds one Beziehungsplan line as a stored record plus in-memory tree links. Identity rests on
 * mandant, konsolidierungsJahr and lfdNr alone; these are the fields equals and hashCode read, and
 * completeEquals adds the descriptive columns. addChild and removeChild keep children and each
 * child's parent in step. addChild also pushes the parent's mandant and year down, so a tree grown
 * from a BeziehungsplanZeilenTree root carries one mandant and year throughout. getAllChildren
 * flattens a subtree in pre-order.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table beziehungsplanzeilen: a line of the Beziehungsplan of a mandant and
 * year. Lines with a beznum ("1", "1.2") form the hierarchy; a line without beznum names a
 * Betrieb and Gegenbetrieb below the numbered line before it.
 */
@AutoProperty
@Table(name = "beziehungsplanzeilen")
@Archiv()
public class Beziehungsplanzeile
		implements Serializable
{
	public static final transient String SKEY_MANDANT_KONSJAHR = "SKEY_MANDANT_KONSJAHR";

	@PKey
	@SKey(namen = { SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@PKey
	@SKey(namen = { SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * Running number that, with mandant and year, tells lines apart. BeziehungsplanZeilenTree
	 * gives its root 0 and gives a line without one the highest number so far plus one, e.g.
	 * existing 3 and 7 make the next 8.
	 */
	@PKey
	@DB(jdbcType = Types.INTEGER, name = "lfdnr")
	private Integer lfdNr;

	/**
	 * Split at dots or whitespace, its parts give the nesting level in BeziehungsplanZeilenTree:
	 * "1" is level 1 and "1.2" is level 2, while null counts as deepest.
	 */
	@Excel(caption = "BezNum", sort = "010")
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String beznum;

	@Excel(caption = "Bezeichnung", sort = "020")
	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@Excel(caption = "Betrieb", sort = "030")
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String betrieb;

	@Excel(caption = "Gegenbetrieb", sort = "040")
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String gegenbetrieb;

	// ==========================================================================
	// ohne DB
	// ==========================================================================

	/** Die Werte dieser Zeile je Variablenname. */
	private Map<String, BigDecimal> valueMap;

	/**
	 * Back link set by addChild and cleared by removeChild; it is read by neither equals, hashCode
	 * nor toString.
	 */
	private Beziehungsplanzeile parent;

	private List<Beziehungsplanzeile> children;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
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

	public String getBeznum()
	{
		return beznum;
	}

	public void setBeznum(String beznum)
	{
		this.beznum = beznum;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public String getBetrieb()
	{
		return betrieb;
	}

	public void setBetrieb(String betrieb)
	{
		this.betrieb = betrieb;
	}

	public String getGegenbetrieb()
	{
		return gegenbetrieb;
	}

	public void setGegenbetrieb(String gegenbetrieb)
	{
		this.gegenbetrieb = gegenbetrieb;
	}

	public boolean hasValues()
	{
		return valueMap != null && !valueMap.isEmpty();
	}

	// ==========================================================================
	// Kinder
	// ==========================================================================

	public Beziehungsplanzeile getParent()
	{
		return parent;
	}

	/**
	 * Fügt ein Kind hinzu. Das Kind übernimmt Mandant und Konsolidierungsjahr.
	 */
	public Beziehungsplanzeile addChild(Beziehungsplanzeile child)
	{
		// The list is created lazily and stays null while the line has no children, which
		// getChildren and hasChildren both treat as empty.
		if (children == null)
			children = new ArrayList<>();
		children.add(child);
		child.parent = this;
		// The child's key fields are overwritten, so a child added with another mandant or year
		// takes the parent's; its lfdNr is left as given.
		child.setMandant(mandant);
		child.setKonsolidierungsJahr(konsolidierungsJahr);
		return child;
	}

	public boolean removeChild(Beziehungsplanzeile child)
	{
		// List.remove finds the element by equals, i.e. by mandant, year and lfdNr rather than
		// identity; the list drops back to null once empty.
		if (children != null && children.remove(child))
		{
			child.parent = null;
			if (children.isEmpty())
				children = null;
			return true;
		}
		return false;
	}

	public List<Beziehungsplanzeile> getChildren()
	{
		// The view follows later changes and rejects edits. Iterating it while calling removeChild
		// could throw ConcurrentModificationException, which is why BeziehungsplanZeilenTree.clear
		// copies it first.
		return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
	}

	public boolean hasChildren()
	{
		return children != null && !children.isEmpty();
	}

	/**
	 * Alle Nachkommen in Baumreihenfolge: jedes Kind, gefolgt von seinen Nachkommen.
	 */
	public List<Beziehungsplanzeile> getAllChildren()
	{
		// Pre-order walk: children A (holding A1) and B yield [A, A1, B]; this line itself is
		// never included.
		List<Beziehungsplanzeile> result = new ArrayList<>();
		for (Beziehungsplanzeile child : getChildren())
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
		// equals already rejects null and other classes, so the cast below only sees another
		// Beziehungsplanzeile; valueMap and the tree links are not compared.
		if (!equals(obj))
			return false;
		Beziehungsplanzeile other = (Beziehungsplanzeile) obj;
		return //
		Objects.equals(beznum, other.beznum) && //
		Objects.equals(bezeichnung, other.bezeichnung) && //
		Objects.equals(betrieb, other.betrieb) && //
		Objects.equals(gegenbetrieb, other.gegenbetrieb);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields as equals; because addChild rewrites mandant and year, a
		// line's hash can change once it is added.
		return Objects.hash(konsolidierungsJahr, lfdNr, mandant);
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
		Beziehungsplanzeile other = (Beziehungsplanzeile) obj;
		return //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(lfdNr, other.lfdNr) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		// bezeichnung, valueMap and the tree links are left out, so printing a line does not walk
		// its parent or children.
		return "Beziehungsplanzeile [mandant=" + mandant + ", konsolidierungsJahr=" + konsolidierungsJahr + ", lfdNr=" + lfdNr + ", beznum=" + beznum + ", betrieb=" + betrieb + ", gegenbetrieb=" + gegenbetrieb + "]";
	}
}
