package de.ixnovo.kondad2.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Regel, nach der eine Importdatei vor dem Excel-Import umgesetzt wird; ein leerer Name steht
 * für "ohne Umsetzung".
 */
@AutoProperty
public class TransformationsRegel
		implements Serializable
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name);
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
		TransformationsRegel other = (TransformationsRegel) obj;
		return Objects.equals(name, other.name);
	}

	@Override
	public String toString()
	{
		return "TransformationsRegel [name=" + name + "]";
	}
}
