/*
 * Holds one consolidation year of a mandant as a stored record. Mandant and konsolidierungsJahr
 * form its identity for equals and hashCode, and BeziehungsplanZeilenTree copies exactly these two
 * into its root.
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
 * Persistent row of table konsolidierungsjahre, one per mandant and year; a closed year
 * (abgeschlossen) is shown read-only.
 */
@AutoProperty
@Table(name = "konsolidierungsjahre")
@Archiv()
public class Konsolidierungsjahr
		implements Serializable
{
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";

	@PKey
	@SKey(namen = { SKEY_MANDANT })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	/**
	 * Kept as a String, so equals compares the year as text, not as a number.
	 */
	@PKey
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * A primitive boolean, so a new instance starts as false (open). It is not part of equals, so
	 * an open copy and a closed copy of one year are equal.
	 */
	@DB(len = 1, jdbcType = Types.BOOLEAN)
	private boolean abgeschlossen;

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

	public boolean isAbgeschlossen()
	{
		return abgeschlossen;
	}

	public void setAbgeschlossen(boolean abgeschlossen)
	{
		this.abgeschlossen = abgeschlossen;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(konsolidierungsJahr, mandant);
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
		Konsolidierungsjahr other = (Konsolidierungsjahr) obj;
		return //
		Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr) && //
		Objects.equals(mandant, other.mandant);
	}

	/**
	 * Das Jahr, wie es die Jahreslisten (KondadListCellRenderer) zeigen.
	 */
	@Override
	public String toString()
	{
		// Returns null while the year is unset.
		return konsolidierungsJahr;
	}
}
