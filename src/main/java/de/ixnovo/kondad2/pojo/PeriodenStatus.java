/*
 * Maps one row of table periodenstatus, whose whole primary key is mandant, konsolidierungsJahr
 * and periode. The same three fields make up equals and hashCode. Two search-key names let callers
 * read the rows of one mandant, or of one mandant and year.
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
 * Persistent row of table periodenstatus, one per mandant, konsolidierungsjahr and periode.
 */
@AutoProperty
@Table(name = "periodenstatus")
@Archiv()
public class PeriodenStatus
		implements Serializable
{
	/**
	 * Search-key name listed only on mandant, so a search with it covers every year and period of
	 * that mandant.
	 */
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
	/**
	 * Search-key name listed on both mandant and konsolidierungsJahr, narrowing a search to the
	 * periods of one year of one mandant.
	 */
	public static final transient String SKEY_MANDANT_KONSJAHR = "SKEY_MANDANT_KONSJAHR";

	@PKey
	@SKey(namen = { SKEY_MANDANT, SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	/**
	 * Stored in column konsolidierungsjahr; up to four characters, held as text, not as a number.
	 */
	@PKey
	@SKey(namen = { SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * Two characters at most. Only together with mandant and year does it identify a row.
	 */
	@PKey
	@DB(len = 2, jdbcType = Types.VARCHAR)
	private String periode;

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

	public String getPeriode()
	{
		return periode;
	}

	public void setPeriode(String periode)
	{
		this.periode = periode;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(konsolidierungsJahr, mandant, periode);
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
		PeriodenStatus other = (PeriodenStatus) obj;
		// All three key fields must match. Rows that share mandant and year but differ in periode
		// are distinct.
		return //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(mandant, other.mandant) && //
		Objects.equals(periode, other.periode);
	}

	@Override
	public String toString()
	{
		return "PeriodenStatus [mandant=" + mandant + ", konsolidierungsJahr=" + konsolidierungsJahr + ", periode=" + periode + "]";
	}
}
