/*
 * Maps one line of a mandant's Konzern-Positionenplan, keyed by mandant and lfdnr, and classifies
 * it by kontenArt. The three is-methods compare kontenArt case-insensitively against fixed words.
 * When kontenArt is null or any other word, all three return false.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table positionenplankonten: a line of the Konzern-Positionenplan of a
 * mandant in the order of lfdnr; kontenart is Aktiv, Passiv, Ertrag or Aufwand.
 */
@AutoProperty
@Table(name = "positionenplankonten")
@Archiv()
public class PositionenplanKonto
		implements Serializable
{
	/**
	 * Search-key name listed only on mandant, for reading a mandant's whole plan.
	 */
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";

	@PKey
	@SKey(namen = { SKEY_MANDANT })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	/**
	 * Running number within the mandant. Together with mandant it forms the whole primary key and
	 * the basis of equals and hashCode.
	 */
	@PKey
	@DB(jdbcType = Types.INTEGER)
	private Integer lfdnr;

	/**
	 * Position number, which is not part of the key.
	 */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String poskonto;

	@DB(len = 10, jdbcType = Types.VARCHAR, name = "kontenart")
	private String kontenArt;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public Integer getLfdnr()
	{
		return lfdnr;
	}

	public void setLfdnr(Integer lfdnr)
	{
		this.lfdnr = lfdnr;
	}

	public String getPoskonto()
	{
		return poskonto;
	}

	public void setPoskonto(String poskonto)
	{
		this.poskonto = poskonto;
	}

	public String getKontenArt()
	{
		return kontenArt;
	}

	public void setKontenArt(String kontenArt)
	{
		this.kontenArt = kontenArt;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	/**
	 * Case-insensitive, so AKTIV or aktiv also count. A null kontenArt gives false, because
	 * equalsIgnoreCase returns false for a null argument.
	 */
	public boolean isAktiv()
	{
		return "Aktiv".equalsIgnoreCase(kontenArt);
	}

	/**
	 * Same rule as isAktiv, for the word Passiv.
	 */
	public boolean isPassiv()
	{
		return "Passiv".equalsIgnoreCase(kontenArt);
	}

	/**
	 * Ertrags- und Aufwandskonten gehören zur Ergebnisrechnung (GuV).
	 */
	public boolean isErgebnisrechnung()
	{
		// Example: kontenArt Aufwand or ertrag gives true; Aktiv, Passiv or null give false.
		return "Ertrag".equalsIgnoreCase(kontenArt) || "Aufwand".equalsIgnoreCase(kontenArt);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(lfdnr, mandant);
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
		PositionenplanKonto other = (PositionenplanKonto) obj;
		// Only lfdnr and mandant count. A changed poskonto, kontenArt or bezeichnung leaves the
		// object equal to the row it came from.
		return //
		Objects.equals(lfdnr, other.lfdnr) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		return "PositionenplanKonto [mandant=" + mandant + ", lfdnr=" + lfdnr + ", poskonto=" + poskonto + ", kontenArt=" + kontenArt + ", bezeichnung=" + bezeichnung + "]";
	}
}
