package de.ixnovo.kondad2.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Ein lizenzierbares Feature der Lizenz (Version 2). Die Lizenzdatei enthält es mit id, name,
 * bezeichnung, dem übergeordneten Element (parent) und dem Ablaufdatum gueltigBis.
 */
@AutoProperty
public class LizenzV2Feature
		implements Serializable
{
	/**
	 * Das Feature "Fälle"; ohne Lizenz dafür gibt es keine Fallverwaltung.
	 */
	public static final LizenzV2Feature FAELLE = new LizenzV2Feature(1L, "FAELLE", "Fälle");

	/**
	 * equals and hashCode use only id and name. bezeichnung, parent, deprecated and gueltigBis do
	 * not affect equality.
	 */
	private final Long id;

	private final String name;

	private final String bezeichnung;

	/**
	 * parent, deprecated and gueltigBis have no setter in this class. Within it they stay null,
	 * false and null.
	 */
	private Object parent;

	private boolean deprecated;

	private Date gueltigBis;

	/**
	 * Protected, so instances come from this class, like FAELLE with id 1, or from subclasses.
	 */
	protected LizenzV2Feature(Long id, String name, String bezeichnung)
	{
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public Object getParent()
	{
		return parent;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public Date getGueltigBis()
	{
		return gueltigBis;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, name);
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
		LizenzV2Feature other = (LizenzV2Feature) obj;
		return //
		Objects.equals(id, other.id) && //
		Objects.equals(name, other.name);
	}

	@Override
	public String toString()
	{
		return "LizenzV2Feature [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung + "]";
	}
}
