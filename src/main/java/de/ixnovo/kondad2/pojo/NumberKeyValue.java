/*
 * Maps one counter row of table numberkeyvalues. The row is keyed by a table name and five key
 * strings and holds the last number as a Long. Key fields start as a single blank instead of null,
 * so a counter that uses only key1 still fills every key column. equals and hashCode compare
 * exactly the six key fields and leave numberValue out.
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
 * Persistent row of table numberkeyvalues: the last number handed out for the table tabelle and
 * the keys key1 to key5. Unused keys hold a blank, as ReorgNumberKeyValues2 writes them.
 */
@AutoProperty
@Table(name = "numberkeyvalues")
@Archiv()
public class NumberKeyValue
		implements Serializable
{
	@PKey
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String tabelle;

	/**
	 * The one-blank default makes an unset key equal to the blank stored in the table. Setting
	 * null instead would make equals and hashCode treat it as a different key.
	 */
	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String key1 = " ";

	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String key2 = " ";

	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String key3 = " ";

	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String key4 = " ";

	@PKey
	@DB(len = 50, jdbcType = Types.VARCHAR)
	private String key5 = " ";

	/**
	 * Boxed, so it is null until loaded or set. It takes no part in equals or hashCode.
	 */
	@DB(jdbcType = Types.BIGINT, name = "numbervalue")
	private Long numberValue;

	public String getTabelle()
	{
		return tabelle;
	}

	public void setTabelle(String tabelle)
	{
		this.tabelle = tabelle;
	}

	public String getKey1()
	{
		return key1;
	}

	public void setKey1(String key1)
	{
		this.key1 = key1;
	}

	public String getKey2()
	{
		return key2;
	}

	public void setKey2(String key2)
	{
		this.key2 = key2;
	}

	public String getKey3()
	{
		return key3;
	}

	public void setKey3(String key3)
	{
		this.key3 = key3;
	}

	public String getKey4()
	{
		return key4;
	}

	public void setKey4(String key4)
	{
		this.key4 = key4;
	}

	public String getKey5()
	{
		return key5;
	}

	public void setKey5(String key5)
	{
		this.key5 = key5;
	}

	public Long getNumberValue()
	{
		return numberValue;
	}

	public void setNumberValue(Long numberValue)
	{
		this.numberValue = numberValue;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(key1, key2, key3, key4, key5, tabelle);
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
		NumberKeyValue other = (NumberKeyValue) obj;
		// Example: two objects with tabelle X, key1 A and blanks elsewhere are equal even if
		// numberValue is 5 in one and 6 in the other. A map or set keyed by them therefore still
		// finds the counter after its value moved on.
		return //
		Objects.equals(key1, other.key1) && //
		Objects.equals(key2, other.key2) && //
		Objects.equals(key3, other.key3) && //
		Objects.equals(key4, other.key4) && //
		Objects.equals(key5, other.key5) && //
		Objects.equals(tabelle, other.tabelle);
	}

	@Override
	public String toString()
	{
		return "NumberKeyValue [tabelle=" + tabelle + ", key1=" + key1 + ", key2=" + key2 + ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5 + ", numberValue=" + numberValue + "]";
	}
}
