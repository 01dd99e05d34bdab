/*
 * Maps one row of table transformationsregel, keyed by mandant, plan and name. The search key over
 * mandant and plan reads all rules of one plan of a mandant. Equality and hashing use only name.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Regel, nach der eine Importdatei vor dem Excel-Import umgesetzt wird; ein leerer Name steht
 * für "ohne Umsetzung". Gespeichert in der Tabelle transformationsregel je Mandant und Plan
 * ("Betriebskontenplan" oder "Leistungszahlenplan"), ihre Zeilen in transformationsregelzeile.
 */
@AutoProperty
@Table(name = "transformationsregel")
public class TransformationsRegel
		implements Serializable
{
	/**
	 * Search-key name listed on mandant and plan, the two fields that select the rules of one
	 * plan.
	 */
	public static final transient String SKEY_MANDANT_PLAN = "SKEY_MANDANT_PLAN";

	@PKey
	@SKey(namen = { SKEY_MANDANT_PLAN })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@PKey
	@SKey(namen = { SKEY_MANDANT_PLAN })
	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String plan;

	/**
	 * Third key column, and the only field that toString, equals and hashCode use.
	 */
	@PKey
	@DB(len = 100, jdbcType = Types.VARCHAR)
	private String name;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public String getPlan()
	{
		return plan;
	}

	public void setPlan(String plan)
	{
		this.plan = plan;
	}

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
		// Name alone decides hash and equality, though the primary key also holds mandant and
		// plan. Two rules of different mandanten or plans with the same name therefore count as
		// equal, and in a set one replaces the other.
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
