/*
 * Maps one correction line of Meldebogen K1 onto table meldeboegenk1kor. It extends
 * AbstractDefaultMeldebogenKey and adds lfdnr as a key column, plus an account, a position
 * account, an amount and the Soll/Haben flag. It declares no equals or hashCode of its own.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Korrekturbuchung zum Meldebogen K1 (Teil KOR) auf ein Betriebskonto oder eine Position des
 * Positionenplans, je Beleg mit lfdnr nummeriert.
 */
@AutoProperty
@Table(name = "meldeboegenk1kor")
@Archiv
public class MeldebogenK1Kor extends AbstractDefaultMeldebogenKey implements Serializable
{
	/**
	 * Key column numbering the corrections. It is a boxed Long, so it stays null until set.
	 */
	@PKey
	@DB(jdbcType = Types.BIGINT)
	private Long lfdnr;

	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String konto;

	/**
	 * Ten characters, the same width as poskonto in positionenplankonten, while konto allows
	 * twenty like the account in meldeboegenk1pos1.
	 */
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String poskonto;

	/**
	 * Kept as BigDecimal, so no binary floating-point rounding enters the amount; the column is a
	 * DECIMAL of length 14.
	 */
	@DB(len = 14, jdbcType = Types.DECIMAL)
	private BigDecimal betrag;

	/** "S" für Soll, sonst Haben. */
	@DB(len = 1, jdbcType = Types.VARCHAR)
	private String sh;

	public Long getLfdnr()
	{
		return lfdnr;
	}

	public void setLfdnr(Long lfdnr)
	{
		this.lfdnr = lfdnr;
	}

	public String getKonto()
	{
		return konto;
	}

	public void setKonto(String konto)
	{
		this.konto = konto;
	}

	public String getPoskonto()
	{
		return poskonto;
	}

	public void setPoskonto(String poskonto)
	{
		this.poskonto = poskonto;
	}

	public BigDecimal getBetrag()
	{
		return betrag;
	}

	public void setBetrag(BigDecimal betrag)
	{
		this.betrag = betrag;
	}

	public String getSh()
	{
		return sh;
	}

	public void setSh(String sh)
	{
		this.sh = sh;
	}
}
