/*
 * Holds one ownership share as a stored record, with no behaviour beyond access and equality. A
 * share is identified by mandant, betrieb, tranche and lfdnr, the same four fields that equals and
 * hashCode read; eigentuemer and the two amounts do not affect equality.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table eigentumsanteil: the share of the eigentuemer in the betrieb, per
 * tranche numbered by lfdnr.
 */
@AutoProperty
@Table(name = "eigentumsanteil")
@Archiv()
public class EigentumsAnteil
		implements Serializable
{
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";

	@PKey
	@SKey(namen = { SKEY_MANDANT })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@PKey
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String betrieb;

	/**
	 * Together with lfdnr it numbers the shares of one betrieb; either may be null, and
	 * Objects.equals then treats two nulls as equal.
	 */
	@PKey
	@DB(jdbcType = Types.INTEGER)
	private Integer tranche;

	/**
	 * Unlike the Integer counters of the other records here, this one is a Long stored as BIGINT,
	 * and Objects.equals compares it by value.
	 */
	@PKey
	@DB(jdbcType = Types.BIGINT)
	private Long lfdnr;

	/**
	 * Not part of the key, so two rows for the same tranche and lfdnr with different owners count
	 * as equal.
	 */
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String eigentuemer;

	/**
	 * Neither amount enters equals, hashCode or toString.
	 */
	@DB(len = 14, jdbcType = Types.DECIMAL)
	private BigDecimal anteilstammkapital;

	@DB(len = 14, jdbcType = Types.DECIMAL)
	private BigDecimal anzahl;

	public String getMandant()
	{
		return mandant;
	}

	public void setMandant(String mandant)
	{
		this.mandant = mandant;
	}

	public String getBetrieb()
	{
		return betrieb;
	}

	public void setBetrieb(String betrieb)
	{
		this.betrieb = betrieb;
	}

	public Integer getTranche()
	{
		return tranche;
	}

	public void setTranche(Integer tranche)
	{
		this.tranche = tranche;
	}

	public Long getLfdnr()
	{
		return lfdnr;
	}

	public void setLfdnr(Long lfdnr)
	{
		this.lfdnr = lfdnr;
	}

	public String getEigentuemer()
	{
		return eigentuemer;
	}

	public void setEigentuemer(String eigentuemer)
	{
		this.eigentuemer = eigentuemer;
	}

	public BigDecimal getAnteilstammkapital()
	{
		return anteilstammkapital;
	}

	public void setAnteilstammkapital(BigDecimal anteilstammkapital)
	{
		this.anteilstammkapital = anteilstammkapital;
	}

	public BigDecimal getAnzahl()
	{
		return anzahl;
	}

	public void setAnzahl(BigDecimal anzahl)
	{
		this.anzahl = anzahl;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(betrieb, lfdnr, mandant, tranche);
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
		EigentumsAnteil other = (EigentumsAnteil) obj;
		return //
		Objects.equals(betrieb, other.betrieb) && //
		Objects.equals(lfdnr, other.lfdnr) && //
		Objects.equals(mandant, other.mandant) && //
		Objects.equals(tranche, other.tranche);
	}

	@Override
	public String toString()
	{
		return "EigentumsAnteil [mandant=" + mandant + ", betrieb=" + betrieb + ", tranche=" + tranche + ", lfdnr=" + lfdnr + ", eigentuemer=" + eigentuemer + "]";
	}
}
