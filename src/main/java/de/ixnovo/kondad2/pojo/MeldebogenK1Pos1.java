/*
 * Maps one row of table meldeboegenk1pos1. It extends AbstractDefaultMeldebogenKey and adds konto
 * as a key column, holding that account's balance and its Soll/Haben flag.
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
 * Position des Meldebogens K1 (Teil POS1): der Saldo eines Betriebskontos mit
 * Soll/Haben-Kennzeichen.
 */
@AutoProperty
@Table(name = "meldeboegenk1pos1")
@Archiv
public class MeldebogenK1Pos1 extends AbstractDefaultMeldebogenKey implements Serializable
{
	@PKey
	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String konto;

	/**
	 * The name attribute ties the camel-case field to the lower-case column kontensaldo. The value
	 * is a BigDecimal, so amounts carry no floating-point rounding.
	 */
	@DB(len = 14, jdbcType = Types.DECIMAL, name = "kontensaldo")
	private BigDecimal kontenSaldo;

	/** "S" für Soll, sonst Haben. */
	@DB(len = 1, jdbcType = Types.VARCHAR)
	private String sh;

	public String getKonto()
	{
		return konto;
	}

	public void setKonto(String konto)
	{
		this.konto = konto;
	}

	public BigDecimal getKontenSaldo()
	{
		return kontenSaldo;
	}

	public void setKontenSaldo(BigDecimal kontenSaldo)
	{
		this.kontenSaldo = kontenSaldo;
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
