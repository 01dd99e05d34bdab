/*
 * Holds one performance figure of a Meldebogen: ausweis identifies it, and one of four typed
 * fields holds its value according to a DatenTyp. setValue and getValue choose the field from that
 * type, so callers that only know the type can write and read the value without the typed
 * accessors. The annotations map the fields to table meldeboegenl1 and to Excel columns.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.Table;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import org.pojomatic.annotations.AutoProperty;

/**
 * Domainobjekt für Leistungszahl.
 */
@AutoProperty
@Table(name = "meldeboegenl1")
@Archiv
public class MeldebogenL1 extends AbstractDefaultMeldebogenKey implements Serializable {
	@Excel(caption = "Ausweis",sort = "010",mapClass = Leistungszahl.class,mapValueField = "bezeichnung")
	@DB(len=20, jdbcType = Types.VARCHAR)
	private String ausweis;

	@DB(len=1, jdbcType = Types.BOOLEAN)
	@Excel(caption="Schalter",sort = "020")
	private Boolean schalterwert;

	@DB(len=14, jdbcType = Types.DECIMAL)
	@Excel(caption="Wert",outputFormatString = "#,##0.00",sort = "030",mapClass = Leistungszahl.class,mapKeyField = "ausweis",mapValueField = "einheit",nullIfEmpty = false)
	private BigDecimal zahlwert;

	@DB(jdbcType= Types.DATE)
	@Excel(caption="Datum",sort = "040",outputFormatString = "dd.MM.yyyy")
	private Date datumwert;

	@DB(len=255, jdbcType = Types.VARCHAR)
	@Excel(caption = "Text",sort = "050")
	private String textwert;

	public String getAusweis() {
		return ausweis;
	}

	public void setAusweis(String ausweis) {
		this.ausweis = ausweis;
	}

	/**
	 * Returns a Boolean object, which is null whenever no switch value is set.
	 */
	public Boolean isSchalterwert() {
		return schalterwert;
	}

	public void setSchalterwert(Boolean schalterwert) {
		this.schalterwert = schalterwert;
	}

	public BigDecimal getZahlwert() {
		return zahlwert;
	}

	public void setZahlwert(BigDecimal zahlwert) {
		this.zahlwert = zahlwert;
	}

	public Date getDatumwert() {
		return datumwert;
	}

	public void setDatumwert(Date datumwert) {
		this.datumwert = datumwert;
	}

	public String getTextwert() {
		return textwert;
	}

	public void setTextwert(String textwert) {
		this.textwert = textwert;
	}

	/**
	 * Clears all four value fields first, so afterwards at most one of them is set; for example,
	 * setValue(Zahl, new BigDecimal("12.5")) after a text value drops the text. A null type, or a
	 * constant without a case here, leaves all four null. The value is cast to the field's type,
	 * so a value of the wrong class throws ClassCastException.
	 */
	public void setValue(DatenTyp datenTyp,Object value) {
		schalterwert = null;
		zahlwert = null;
		datumwert = null;
		textwert = null;
		if (datenTyp != null) {
			switch(datenTyp) {
				case Zahl:
					zahlwert = (BigDecimal)value;
					break;
				case Datum:
					datumwert = (Date)value;
					break;
				case Text:
					textwert = (String)value;
					break;
				case Schalter:
					schalterwert = (Boolean)value;
					break;
			}
		}
	}

	/**
	 * Reads the same field that setValue fills for that type. A null type or an unmatched constant
	 * yields null.
	 */
	public Object getValue(DatenTyp datenTyp) {
		if (datenTyp != null) {
			switch(datenTyp) {
				case Zahl: return zahlwert;
				case Datum: return datumwert;
				case Text: return textwert;
				case Schalter: return schalterwert;
			}
		}
		return null;
	}
}
