/*
 * Holds one Meldebogen C1 entry on top of the key fields inherited from
 * AbstractDefaultMeldebogenKey. Its annotations map each field to a column of table meldeboegenc1,
 * giving a length and a JDBC type, and to an Excel column with a caption and a sort position. The
 * class itself only stores values through plain getters and setters.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;

import org.pojomatic.annotations.AutoProperty;

/**
 * Domainobjekt für Meldebogen C1.
 */
@AutoProperty
@Table(name = "meldeboegenc1")
@Archiv
public class MeldebogenC1 extends AbstractDefaultMeldebogenKey implements Serializable {
	/**
	 * The sort values are zero-padded to three digits, 010 through 050, so ordering them as text
	 * gives the same result as ordering them as numbers.
	 */
	@Excel(caption = "BezNum",sort = "010",mapArrayPosition=8,mapCaption="Bezeichnung")
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String beznum;

	@Excel(caption = "Gegenbetrieb",sort = "020")
	@DB(len = 5, jdbcType = Types.VARCHAR)
	private String gegenbetrieb;

	@Excel(caption = "Betragstyp",sort = "030")
	@DB(len = 10, jdbcType = Types.VARCHAR)
	private String betragstyp;

	/**
	 * The pattern prints grouping separators and exactly two decimals; for example 1234.5 becomes
	 * 1,234.50 under English number symbols.
	 */
	@DB(len=14, jdbcType = Types.DECIMAL)
	@Excel(caption="Betrag",outputFormatString = "#,##0.00",sort = "040",nullIfEmpty = false)
	private BigDecimal betrag;

	@Excel(caption="Buchungstext",sort = "050")
	@DB(len=255, jdbcType = Types.VARCHAR)
	private String buchungstext;


	public String getBeznum() {
		return beznum;
	}

	public void setBeznum(String beznum) {
		this.beznum = beznum;
	}

	public String getGegenbetrieb() {
		return gegenbetrieb;
	}

	public void setGegenbetrieb(String gegenbetrieb) {
		this.gegenbetrieb = gegenbetrieb;
	}

	public String getBetragstyp() {
		return betragstyp;
	}

	public void setBetragstyp(String betragstyp) {
		this.betragstyp = betragstyp;
	}

	public BigDecimal getBetrag() {
		return betrag;
	}

	public void setBetrag(BigDecimal betrag) {
		this.betrag = betrag;
	}

	public String getBuchungstext() {
		return buchungstext;
	}

	public void setBuchungstext(String buchungstext) {
		this.buchungstext = buchungstext;
	}
	
}
