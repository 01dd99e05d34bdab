/*
 * Holds two BigDecimal shares, vollAnteil and effektiverBesitzanteil, as a plain value object
 * whose equals and hashCode cover both fields.
 */
package de.ixnovo.kondad2.pojo;

import java.math.BigDecimal;
import java.util.Objects;

public class BetriebsStatus {
    private BigDecimal vollAnteil;
    private BigDecimal effektiverBesitzanteil;

    public BigDecimal getVollAnteil() {
        return vollAnteil;
    }

    public void setVollAnteil(BigDecimal vollAnteil) {
        this.vollAnteil = vollAnteil;
    }

    public BigDecimal getEffektiverBesitzanteil() {
        return effektiverBesitzanteil;
    }

    public void setEffektiverBesitzanteil(BigDecimal effektiverBesitzanteil) {
        this.effektiverBesitzanteil = effektiverBesitzanteil;
    }

    @Override
    public int hashCode() {
        return Objects.hash(effektiverBesitzanteil, vollAnteil);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BetriebsStatus other = (BetriebsStatus) obj;
        // Objects.equals delegates to BigDecimal.equals, which also compares scale, so 1.0 and
        // 1.00 count as different, and two statuses holding them are unequal.
        return Objects.equals(effektiverBesitzanteil, other.effektiverBesitzanteil)
                && Objects.equals(vollAnteil, other.vollAnteil);
    }

    @Override
    public String toString() {
        return "BetriebsStatus [vollAnteil=" + vollAnteil + ", effektiverBesitzanteil=" + effektiverBesitzanteil + "]";
    }

}
