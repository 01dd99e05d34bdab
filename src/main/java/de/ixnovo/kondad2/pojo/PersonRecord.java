/*
 * Holds one dated record of a person within a mandant, with name, sex, occupation, employer and
 * other details. The annotations map it to table personrecord, make mandant, personid and lfdnr
 * the primary key, define two secondary keys, and give the Excel column for each annotated field.
 * equals and hashCode look only at the three primary-key fields, so records that differ only in
 * name, dates or other data still count as equal.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.kondad2.pojo.converter.GeschlechtExcelConverter;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "personrecord")
@Archiv
public class PersonRecord implements Serializable {

    public static final String SKEY_MANDANT = "MANDANT";
    public static final String SKEY_MANDANT_PERSONID = "MANDANT_PERSONID";

    @PKey
    @SKey(namen = {SKEY_MANDANT,SKEY_MANDANT_PERSONID})
    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String mandant;

    @PKey
    @SKey(namen = SKEY_MANDANT_PERSONID)
    @DB(jdbcType = Types.BIGINT)
    @Excel(caption="PersonID",sort = "010",nullIfEmpty = false)
    private Long personid;

    @PKey
    @DB(jdbcType = Types.BIGINT)
    private Long lfdnr;

    /**
     * von and bis use the pattern dd.MM.yyyy, which prints day, month and year as two, two and
     * four digits separated by dots.
     */
    @DB(jdbcType = Types.DATE)
    @Excel(caption="Von",sort = "020",outputFormatString = "dd.MM.yyyy")
    private Date von;

    @DB(jdbcType = Types.DATE)
    @Excel(caption="Bis",sort = "030",outputFormatString = "dd.MM.yyyy")
    private Date bis;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel(caption="Name",sort = "040")
    private String name;

    /**
     * Stored as a one-character VARCHAR; the Excel annotation names GeschlechtExcelConverter as
     * the converter for this column.
     */
    @DB(len = 1, jdbcType = Types.VARCHAR)
    @Excel(caption="Geschlecht",sort = "050",converter = GeschlechtExcelConverter.class)
    private Geschlecht geschlecht;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel(caption="Beruf",sort = "060")
    private String beruf;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel(caption="Arbeitgeber",sort = "070")
    private String arbeitgeber;

    @DB(len = 255, jdbcType = Types.VARCHAR)
    @Excel(caption="Sonstige Angaben",sort = "080")
    private String sonstiges;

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

    public Long getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(Long lfdnr) {
        this.lfdnr = lfdnr;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Geschlecht getGeschlecht() {
        return geschlecht;
    }

    public void setGeschlecht(Geschlecht geschlecht) {
        this.geschlecht = geschlecht;
    }

    public String getBeruf() {
        return beruf;
    }

    public void setBeruf(String beruf) {
        this.beruf = beruf;
    }

    public String getArbeitgeber() {
        return arbeitgeber;
    }

    public void setArbeitgeber(String arbeitgeber) {
        this.arbeitgeber = arbeitgeber;
    }

    public String getSonstiges() {
        return sonstiges;
    }

    public void setSonstiges(String sonstiges) {
        this.sonstiges = sonstiges;
    }

    /**
     * Combines the three key fields with the multiplier 31 and counts a null as 0. With all three
     * null the result is ((1*31+0)*31+0)*31+0 = 29791. It matches equals, which compares the same
     * three fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lfdnr == null) ? 0 : lfdnr.hashCode());
        result = prime * result + ((mandant == null) ? 0 : mandant.hashCode());
        result = prime * result + ((personid == null) ? 0 : personid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a PersonRecord.
        if (getClass() != obj.getClass())
            return false;
        PersonRecord other = (PersonRecord) obj;
        // Each key field is compared null-safely: two nulls match, while null against a value does
        // not.
        if (lfdnr == null) {
            if (other.lfdnr != null)
                return false;
        } else if (!lfdnr.equals(other.lfdnr))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (personid == null) {
            if (other.personid != null)
                return false;
        } else if (!personid.equals(other.personid))
            return false;
        return true;
    }

    /**
     * Lists all ten fields, unlike equals, under the label Person.
     */
    @Override
    public String toString() {
        return "Person [mandant=" + mandant + ", personid=" + personid + ", lfdnr=" + lfdnr + ", von=" + von + ", bis="
                + bis + ", name=" + name + ", geschlecht=" + geschlecht + ", beruf=" + beruf + ", arbeitgeber="
                + arbeitgeber + ", sonstiges=" + sonstiges + "]";
    }

}
