/*
 * Maps one row of the table betragstypen, with annotations that give the column details, the
 * primary key and two named secondary keys. equals and hashCode compare only mandant,
 * konsolidierungsJahr and lfdNr. completeEquals also compares the three descriptive fields, so
 * callers can tell a changed row from a new one.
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
@Table(name = "betragstypen")
@Archiv()
public class Betragstyp implements Serializable
{
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
	public static final transient String SKEY_MANDANT_KONSJAHR = "SKEY_MANDANT_KONSJAHR";
	
	@PKey
	@SKey(namen={SKEY_MANDANT, SKEY_MANDANT_KONSJAHR})
	@DB(len=4, jdbcType=Types.VARCHAR)
	private String mandant;

	/**
	 * The field is mapped to the column konsolidierungsjahr.
	 */
	@PKey
	@SKey(namen=SKEY_MANDANT_KONSJAHR)
	@DB(len=4, jdbcType=Types.VARCHAR, name="konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * lfdNr completes the primary key. As an Integer it may be null, and equals treats two nulls
	 * as equal.
	 */
	@PKey
	@DB(jdbcType=Types.INTEGER, name="lfdnr")
	private Integer lfdNr;

	/**
	 * The three descriptive fields carry Excel captions with sort keys 010 to 030, which set their
	 * order. None of them is part of any key.
	 */
	@Excel(caption="Betragstyp", sort="010")
	@DB(len=10, jdbcType=Types.VARCHAR)
	private String betragstyp;

	@Excel(caption="Bezeichnung", sort="020")
	@DB(len=255, jdbcType=Types.VARCHAR)
	private String bezeichnung;

	@Excel(caption="Bezeichnung2", sort="030")
	@DB(len=255, jdbcType=Types.VARCHAR)
	private String bezeichnung2;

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

	public String getBetragstyp()
	{
		return betragstyp;
	}

	public void setBetragstyp(String betragstyp)
	{
		this.betragstyp = betragstyp;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public String getBezeichnung2()
	{
		return bezeichnung2;
	}

	public void setBezeichnung2(String bezeichnung2)
	{
		this.bezeichnung2 = bezeichnung2;
	}

	/**
	 * Vergleicht alle Felder, nicht nur den Schlüssel.
	 */
	public boolean completeEquals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Betragstyp other = (Betragstyp) obj;
		// Each field is compared in the same pattern: if this side is null, the other must also be
		// null; otherwise String or Integer equals decides. The first mismatch returns false.
		if (betragstyp == null)
		{
			if (other.betragstyp != null)
				return false;
		}
		else if (!betragstyp.equals(other.betragstyp))
			return false;
		if (bezeichnung == null)
		{
			if (other.bezeichnung != null)
				return false;
		}
		else if (!bezeichnung.equals(other.bezeichnung))
			return false;
		if (bezeichnung2 == null)
		{
			if (other.bezeichnung2 != null)
				return false;
		}
		else if (!bezeichnung2.equals(other.bezeichnung2))
			return false;
		// After the descriptive fields, the key fields are compared too. For example, same key but
		// different bezeichnung gives equals true and completeEquals false.
		if (konsolidierungsJahr == null)
		{
			if (other.konsolidierungsJahr != null)
				return false;
		}
		else if (!konsolidierungsJahr.equals(other.konsolidierungsJahr))
			return false;
		if (lfdNr == null)
		{
			if (other.lfdNr != null)
				return false;
		}
		else if (!lfdNr.equals(other.lfdNr))
			return false;
		if (mandant == null)
		{
			if (other.mandant != null)
				return false;
		}
		else if (!mandant.equals(other.mandant))
			return false;
		return true;
	}

	/**
	 * Matches equals, so a changed bezeichnung does not change the hash, and an object in a hash
	 * set stays findable after such an edit.
	 */
	@Override
	public int hashCode()
	{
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
		Betragstyp other = (Betragstyp) obj;
		return //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(lfdNr, other.lfdNr) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		// Only the key fields are printed.
		return "Betragstyp [mandant=" + mandant + ", konsolidierungsJahr=" + konsolidierungsJahr + ", lfdNr=" + lfdNr + "]";
	}

}
