/*
 * Belegart row mapped to table belegarten. The code is the primary key in column belegart, and the
 * Bezeichnung has up to 255 characters. Equality and hashing use only the key, so two objects with
 * the same code but different Bezeichnungen are equal.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table belegarten; the key is the Belegart code such as "K1", "L1", "C1" or
 * "KURZ".
 */
@AutoProperty
@Table(name = "belegarten")
@Archiv()
public class BelegArt
		implements Serializable
{
	@PKey
	@DB(len = 10, jdbcType = Types.VARCHAR, name = "belegart")
	private String key;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	@Override
	public int hashCode()
	{
		// Only the key is hashed, which keeps hashCode consistent with equals.
		return Objects.hash(key);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared instead of using instanceof, so an instance of a subclass never
		// equals a plain BelegArt.
		if (getClass() != obj.getClass())
			return false;
		BelegArt other = (BelegArt) obj;
		// Objects.equals also treats two null keys as equal.
		return Objects.equals(key, other.key);
	}

	@Override
	public String toString()
	{
		return "BelegArt [key=" + key + ", bezeichnung=" + bezeichnung + "]";
	}
}
