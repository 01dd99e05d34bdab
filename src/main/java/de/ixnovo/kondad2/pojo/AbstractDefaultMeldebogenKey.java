/*
 * Common five-part primary key for Meldebogen rows. It is declared by the PKey and DB annotations
 * on private fields and accessed through plain getters and setters. The annotations give the
 * column name where it differs from the field and the text length of each string part. toString
 * lists all five parts after the concrete class name.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;

import java.io.Serializable;
import java.sql.Types;

/**
 * Schlüssel aller Meldebogen-Positionen (Tabellen meldeboegen...): Mandant, Beleg, Teilbeleg,
 * Konsolidierungsjahr und Periode. Die Unterklassen tragen Tabelle und Positionsfelder.
 */
public abstract class AbstractDefaultMeldebogenKey
		implements Serializable
{
	@PKey
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	/**
	 * Stored in column belegkey. Because it is a Long rather than a long, an unset key is null
	 * instead of 0.
	 */
	@PKey
	@DB(jdbcType = Types.BIGINT, name = "belegkey")
	private Long belegKey;

	@PKey
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String teilbeleg;

	/**
	 * The year is held as text of at most four characters, not as a number, and maps to column
	 * konsolidierungsjahr.
	 */
	@PKey
	@DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
	private String konsolidierungsJahr;

	/**
	 * The period column holds text of at most two characters.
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

	public Long getBelegKey()
	{
		return belegKey;
	}

	public void setBelegKey(Long belegKey)
	{
		this.belegKey = belegKey;
	}

	public String getTeilbeleg()
	{
		return teilbeleg;
	}

	public void setTeilbeleg(String teilbeleg)
	{
		this.teilbeleg = teilbeleg;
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
	public String toString()
	{
		// getClass returns the subclass, so the printed name shows which Meldebogen key this is.
		return getClass().getSimpleName() + " [mandant=" + mandant + ", belegKey=" + belegKey + ", teilbeleg=" + teilbeleg + ", konsolidierungsJahr=" + konsolidierungsJahr + ", periode=" + periode + "]";
	}
}
