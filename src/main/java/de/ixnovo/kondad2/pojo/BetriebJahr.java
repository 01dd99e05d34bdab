/*
 * Maps one row of the table betriebjahr. A row holds a mandant, betrieb and konsolidierungsjahr as
 * primary key, plus a brutto flag, a bezeichnung and a konsolidierungsart. The annotations give
 * each column's length and JDBC type and its membership in the primary key and in three named
 * secondary keys. equals and hashCode use only the three key fields.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.kondad2.shared.enumerations.KonsolidierungsArt;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "betriebjahr")
@Archiv()
public class BetriebJahr
		implements Serializable
{
	public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
	public static final transient String SKEY_MANDANT_BETRIEB = "SKEY_MANDANT_BETRIEB";
	public static final transient String SKEY_MANDANT_KONSJAHR = "SKEY_MANDANT_KONSJAHR";

	@PKey
	@SKey(namen = { SKEY_MANDANT, SKEY_MANDANT_BETRIEB, SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String mandant;

	@PKey
	@SKey(namen = { SKEY_MANDANT_BETRIEB })
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String betrieb;

	/**
	 * Unlike in the other classes, the field here is spelled konsolidierungsjahr, so it has no
	 * explicit column name attribute.
	 */
	@PKey
	@SKey(namen = { SKEY_MANDANT_KONSJAHR })
	@DB(len = 4, jdbcType = Types.VARCHAR)
	private String konsolidierungsjahr;

	/**
	 * Because brutto is a primitive boolean, it is false until it is set and can never be null.
	 * Its getter is named getBrutto.
	 */
	@DB(len = 1, jdbcType = Types.BOOLEAN)
	private boolean brutto;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String bezeichnung;

	@DB(len = 2, jdbcType = Types.VARCHAR)
	private KonsolidierungsArt konsolidierungsart;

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

	public String getKonsolidierungsjahr()
	{
		return konsolidierungsjahr;
	}

	public void setKonsolidierungsjahr(String konsolidierungsjahr)
	{
		this.konsolidierungsjahr = konsolidierungsjahr;
	}

	public boolean getBrutto()
	{
		return brutto;
	}

	public void setBrutto(boolean brutto)
	{
		this.brutto = brutto;
	}

	public String getBezeichnung()
	{
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		this.bezeichnung = bezeichnung;
	}

	public KonsolidierungsArt getKonsolidierungsart()
	{
		return konsolidierungsart;
	}

	public void setKonsolidierungsart(KonsolidierungsArt konsolidierungsart)
	{
		this.konsolidierungsart = konsolidierungsart;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(betrieb, konsolidierungsjahr, mandant);
	}

	/**
	 * Two rows with the same mandant, betrieb and year are equal even when brutto, bezeichnung or
	 * konsolidierungsart differ.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means a subclass instance is never equal to a BetriebJahr.
		if (getClass() != obj.getClass())
			return false;
		BetriebJahr other = (BetriebJahr) obj;
		return //
		Objects.equals(betrieb, other.betrieb) && //
		Objects.equals(konsolidierungsjahr, other.konsolidierungsjahr) && //
		Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString()
	{
		// Only the key fields are included.
		return "BetriebJahr [mandant=" + mandant + ", betrieb=" + betrieb + ", konsolidierungsjahr=" + konsolidierungsjahr + "]";
	}
}
