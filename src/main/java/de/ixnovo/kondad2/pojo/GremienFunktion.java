/*
 * Holds one committee function as a stored record. Mandant and funktion form its identity and are
 * what equals and hashCode read, while bezeichnung and order are descriptive data that leave
 * equality untouched.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table gremienfunktion, one per mandant and funktion; order (column
 * reihenfolge) sets the display order, entries without an order come last.
 */
@AutoProperty
@Table(name = "gremienfunktion")
@Archiv()
public class GremienFunktion
		implements Serializable
{
	public static final transient String SKEY_MANDANT = "MANDANT";

	@PKey
	@SKey(namen = { SKEY_MANDANT })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	/**
	 * Compared with String.equals, so values that differ only in case are distinct functions.
	 */
	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	@Excel(caption = "Funktion", sort = "010")
	private String funktion;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	@Excel(caption = "Bezeichnung", sort = "020")
	private String bezeichnung;

	/**
	 * Persisted under the column name reihenfolge rather than the field name; as an Integer it may
	 * stay null, and it lies outside equality.
	 */
	@DB(jdbcType = Types.INTEGER, name = "reihenfolge")
	@Excel(caption = "Reihenfolge", sort = "030", outputFormatString = "#")
	private Integer order;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public String getFunktion()
	{
		return funktion;
	}

	public void setFunktion(String funktion)
	{
		this.funktion = funktion;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public Integer getOrder()
	{
		return order;
	}

	public void setOrder(Integer order)
	{
		this.order = order;
	}

	@Override
	public int hashCode()
	{
		// Only the key fields are hashed, matching equals, so changing bezeichnung or order keeps
		// the hash stable.
		return Objects.hash(funktion, mandant);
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
		GremienFunktion other = (GremienFunktion) obj;
		return //
		Objects.equals(funktion, other.funktion) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		return "GremienFunktion [mandant=" + mandant + ", funktion=" + funktion + ", bezeichnung=" + bezeichnung + ", order=" + order + "]";
	}
}
