/*
 * Maps one row of the table ableitung. Each field's annotations give its column length and JDBC
 * type and whether it belongs to the primary key. They also name the secondary keys the field
 * belongs to, and for name, bezeichnung and formel an Excel caption and sort order. equals and
 * hashCode use only the four primary-key fields.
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

@AutoProperty
@Table(name = "ableitung")
@Archiv()
public class Ableitung implements Serializable
{
	public static final transient String SKEY_MANDANT_KONSJAHR_NAME = "SKEY_MANDANT_KONSJAHR_NAME";
	public static final transient String SKEY_MANDANT_BETRIEB_KONSJAHR = "SKEY_MANDANT_BETRIEB_KONSJAHR";
	public static final transient String SKEY_MANDANT_BETRIEB_KONSJAHR_NAME = "SKEY_MANDANT_BETRIEB_KONSJAHR_NAME";

	/**
	 * mandant, betrieb, konsolidierungsJahr and name together form the primary key, and mandant is
	 * part of every secondary key.
	 */
	@PKey
	@SKey(namen={SKEY_MANDANT_KONSJAHR_NAME, SKEY_MANDANT_BETRIEB_KONSJAHR, SKEY_MANDANT_BETRIEB_KONSJAHR_NAME})
	@DB(len=4, jdbcType=Types.VARCHAR)
	private String mandant;
	
	@PKey
	@SKey(namen={SKEY_MANDANT_BETRIEB_KONSJAHR, SKEY_MANDANT_BETRIEB_KONSJAHR_NAME})
	@DB(len=5, jdbcType=Types.VARCHAR)
	private String betrieb;

	/**
	 * The name attribute maps this field to the column konsolidierungsjahr, which differs from the
	 * field's spelling.
	 */
	@PKey
	@SKey(namen={SKEY_MANDANT_KONSJAHR_NAME, SKEY_MANDANT_BETRIEB_KONSJAHR, SKEY_MANDANT_BETRIEB_KONSJAHR_NAME})
	@DB(len=4, jdbcType=Types.VARCHAR, name="konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * name is not part of SKEY_MANDANT_BETRIEB_KONSJAHR, so that key groups all rows of one
	 * betrieb and year.
	 */
	@PKey
	@SKey(namen={SKEY_MANDANT_KONSJAHR_NAME, SKEY_MANDANT_BETRIEB_KONSJAHR_NAME})
	@Excel(caption="Name", sort="010")
	@DB(len=20, jdbcType=Types.VARCHAR)
	private String name;

	/**
	 * bezeichnung and formel are outside every key and are ignored by equals and hashCode.
	 */
	@DB(len=100, jdbcType=Types.VARCHAR)
	@Excel(caption="Bezeichnung", sort="020")
	private String bezeichnung;
	
	@Excel(caption="Formel", sort="030")
	@DB(len=255, jdbcType=Types.VARCHAR)
	private String formel;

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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public String getFormel()
	{
		return formel;
	}

	public void setFormel(String formel)
	{
		this.formel = formel;
	}

	/**
	 * hashCode uses the same four fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(betrieb, konsolidierungsJahr, mandant, name);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because of the exact class check, an instance of a subclass is never equal to an
		// Ableitung.
		if (getClass() != obj.getClass())
			return false;
		Ableitung other = (Ableitung) obj;
		// For example, two objects with the same mandant, betrieb, year and name but different
		// formel are equal.
		return //
		Objects.equals(betrieb, other.betrieb) && //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(mandant, other.mandant) && //
		Objects.equals(name, other.name);
	}

	@Override
	public String toString()
	{
		// Only the key fields are printed, so bezeichnung and formel do not appear in logs.
		return "Ableitung [mandant=" + mandant + ", betrieb=" + betrieb + ", konsolidierungsJahr=" + konsolidierungsJahr + ", name=" + name + "]";
	}
}
