/*
 * Maps one row of table mandanten: a key of at most four characters, a display name and the
 * AppMode. Identity rests on the key alone.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.kondad2.shared.enumerations.AppMode;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table mandanten; appmode tells Gesamtabschluss (GA) from Konzernreporting
 * (KR).
 */
@AutoProperty
@Table(name = "mandanten")
@Archiv()
public class Mandant
		implements Serializable
{
	/**
	 * Primary key, and the only field that equals and hashCode look at.
	 */
	@PKey
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(len = 2, jdbcType = Types.VARCHAR)
	private AppMode appmode;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public AppMode getAppmode()
	{
		return appmode;
	}

	public void setAppmode(AppMode appmode)
	{
		this.appmode = appmode;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mandant);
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
		Mandant other = (Mandant) obj;
		// Two Mandant objects with the same key are equal even when bezeichnung or appmode differ.
		// For example, a row as loaded and an edited copy of it compare equal.
		return Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		return "Mandant [mandant=" + mandant + ", bezeichnung=" + bezeichnung + ", appmode=" + appmode + "]";
	}
}
