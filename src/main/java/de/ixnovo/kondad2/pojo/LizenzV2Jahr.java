/*
 * Value object for one license year held as a string; compareTo hands ordering to the shared
 * LizenzV2JahrComparator, while equals and hashCode look only at jahr.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.kondad2.shared.comparator.LizenzV2JahrComparator;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Ein Jahr, für das ein Feature der Lizenz gilt; nach dem Jahr geordnet (client.lizenz.JahrListModel
 * hält die Jahre in einem TreeSet).
 */
@AutoProperty
public class LizenzV2Jahr
		implements Serializable, Comparable<LizenzV2Jahr>
{
	private String jahr;

	public String getJahr()
	{
		return jahr;
	}

	public void setJahr(String jahr)
	{
		this.jahr = jahr;
	}

	@Override
	public int compareTo(LizenzV2Jahr o)
	{
		// Delegates to the one comparator instance, so this object and any code using that
		// comparator directly share one order.
		return LizenzV2JahrComparator.getInstance().compare(this, o);
	}

	@Override
	public int hashCode()
	{
		// Built from jahr alone, matching equals; a null jahr hashes without error, and two null
		// years count as equal.
		return Objects.hash(jahr);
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
		LizenzV2Jahr other = (LizenzV2Jahr) obj;
		return Objects.equals(jahr, other.jahr);
	}

	@Override
	public String toString()
	{
		return "LizenzV2Jahr [jahr=" + jahr + "]";
	}
}
