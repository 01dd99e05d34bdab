/*
 * Links a person to a function in a gremium of a betrieb for a period, within a mandant, along
 * with pay, a deputy and a remark. The annotations map it to table personenregistereintrag with
 * mandant and lfdnr as the primary key, nine named secondary keys that all include mandant, and
 * Excel columns. equals and hashCode use mandant, lfdnr, betrieb, gremium, funktion and personid,
 * so entries that differ only in dates, pay, deputy or remark are equal.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Eintrag im Personenregister: Zuordnung einer Person zu Betrieb, Gremium und Funktion in einem Zeitraum.
 */
@AutoProperty
@Table(name = "personenregistereintrag")
@Archiv
public class PersonenRegisterEintrag implements Serializable {

    public static final String SKEY_MANDANT = "MANDANT";
    public static final String SKEY_MANDANT_PERSON = "MANDANT_PERSON";
    public static final String SKEY_MANDANT_BETRIEB = "MANDANT_BETRIEB";
    public static final String SKEY_MANDANT_BETRIEB_GREMIUM = "MANDANT_BETRIEB_GREMIUM";
    public static final String SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION = "MANDANT_BETRIEB_GREMIUM_FUNKTION";
    public static final String SKEY_MANDANT_BETRIEB_PERSON = "MANDANT_BETRIEB_PERSON";
    public static final String SKEY_MANDANT_GREMIUM = "MANDANT_GREMIUM";
    public static final String SKEY_MANDANT_FUNKTION = "MANDANT_FUNKTION";
    /**
     * The widest secondary key, spanning seven fields: mandant, betrieb, gremium, funktion,
     * personid, von and bis.
     */
    public static final String SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS = "SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS";

    /**
     * Belongs to all nine secondary keys, so each of them includes the mandant.
     */
    @PKey
    @SKey(namen = {SKEY_MANDANT,SKEY_MANDANT_PERSON,SKEY_MANDANT_BETRIEB,SKEY_MANDANT_BETRIEB_GREMIUM,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION,SKEY_MANDANT_BETRIEB_PERSON,SKEY_MANDANT_GREMIUM,SKEY_MANDANT_FUNKTION,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS})
    @DB(len=4, jdbcType=Types.VARCHAR)
    private String mandant;

    /**
     * The only field besides mandant in the primary key; it belongs to no secondary key.
     */
    @PKey
    @DB(jdbcType=Types.BIGINT)
    private Long lfdnr;

    @SKey(namen = {SKEY_MANDANT_BETRIEB,SKEY_MANDANT_BETRIEB_GREMIUM,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION,SKEY_MANDANT_BETRIEB_PERSON,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS})
    @DB(len=5, jdbcType=Types.VARCHAR)
    @Excel(caption = "Betrieb",sort = "010")
    private String betrieb;

    @DB(len=50, jdbcType=Types.VARCHAR)
    @SKey(namen = {SKEY_MANDANT_BETRIEB_GREMIUM,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION,SKEY_MANDANT_GREMIUM,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS})
    @Excel(caption = "Gremium",sort = "020")
    private String gremium;

    @DB(len=50, jdbcType=Types.VARCHAR)
    @SKey(namen = {SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION,SKEY_MANDANT_FUNKTION,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS})
    @Excel(caption = "Funktion",sort = "030")
    private String funktion;

    /**
     * Names PersonRecord as mapClass with the value field name, the same mapping that vertreterid
     * uses.
     */
    @SKey(namen = {SKEY_MANDANT_PERSON,SKEY_MANDANT_BETRIEB_PERSON,SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS})
    @DB(jdbcType=Types.BIGINT)
    @Excel(caption = "Personid",sort = "040",mapClass = PersonRecord.class,mapValueField = "name",nullIfEmpty = false)
    private Long personid;

    /**
     * von and bis belong only to the widest secondary key and are left out of equals and hashCode.
     */
    @SKey(namen = SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS)
    @DB(jdbcType=Types.DATE)
    @Excel(caption = "Von",sort = "050",outputFormatString = "dd.MM.yyyy")
    private Date von;

    @SKey(namen = SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS)
    @DB(jdbcType=Types.DATE)
    @Excel(caption = "Bis",sort = "060",outputFormatString = "dd.MM.yyyy")
    private Date bis;

    /**
     * No len is given for this DECIMAL, unlike the 14 used for amounts in the Meldebogen classes.
     * It prints with grouping and two decimals.
     */
    @Excel(caption = "Bezüge",sort = "070",outputFormatString = "#,##0.00",nullIfEmpty = false)
    @DB(jdbcType=Types.DECIMAL)
    private BigDecimal bezuege;

    /**
     * The pattern # prints a whole number without grouping separators, so 12345 prints as 12345.
     * This field is part of no key.
     */
    @DB(jdbcType=Types.BIGINT)
    @Excel(caption = "Vertreterid",sort = "080",mapClass = PersonRecord.class,mapValueField = "name",outputFormatString = "#")
    private Long vertreterid;

    @Excel(caption = "Bemerkung",sort = "090")
    @DB(jdbcType=Types.VARCHAR)
    private String bemerkung;

	public String getMandant() {
		return mandant;
	}

	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

    public Long getPersonid() {
        return personid;
    }

    public void setPersonid(Long personid) {
        this.personid = personid;
    }

    public String getBetrieb() {
        return betrieb;
    }

    public void setBetrieb(String betrieb) {
        this.betrieb = betrieb;
    }

	public Long getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(Long lfdnr) {
		this.lfdnr = lfdnr;
	}

    public String getGremium() {
        return gremium;
    }

    public void setGremium(String gremium) {
        this.gremium = gremium;
    }

    public String getFunktion() {
        return funktion;
    }

    public void setFunktion(String funktion) {
        this.funktion = funktion;
    }

    public Date getVon() {
        return von;
    }

    public void setVon(Date von) {
        this.von = von;
    }

    public Date getBis() {
        return bis;
    }

    public void setBis(Date bis) {
        this.bis = bis;
    }

    public BigDecimal getBezuege() {
        return bezuege;
    }

    public void setBezuege(BigDecimal bezuege) {
        this.bezuege = bezuege;
    }

    public Long getVertreterid() {
        return vertreterid;
    }

    public void setVertreterid(Long vertreterid) {
        this.vertreterid = vertreterid;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so any of the six fields may be unset. It uses the same six
        // fields as equals, which keeps equal entries at equal hash codes.
        return Objects.hash(betrieb, funktion, gremium, lfdnr, mandant, personid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PersonenRegisterEintrag other = (PersonenRegisterEintrag) obj;
        // Objects.equals treats two nulls as equal and null against a value as unequal.
        return Objects.equals(betrieb, other.betrieb) && Objects.equals(funktion, other.funktion)
                && Objects.equals(gremium, other.gremium) && Objects.equals(lfdnr, other.lfdnr)
                && Objects.equals(mandant, other.mandant) && Objects.equals(personid, other.personid);
    }

    @Override
    public String toString() {
        // Prints only the six fields used by equals, leaving out the dates, pay, deputy and
        // remark.
        return "PersonenRegisterEintrag [mandant=" + mandant + ", lfdnr=" + lfdnr
                + ", betrieb=" + betrieb + ", gremium=" + gremium + ", funktion=" + funktion
                + ", personid=" + personid + "]";
    }

}
