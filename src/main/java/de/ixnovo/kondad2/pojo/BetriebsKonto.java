/*
 * Models one account row of a business unit as a node in a tree. Key and descriptive fields come
 * from table and Excel columns, while numeric values live in an in-memory map keyed by variable
 * name and are aggregated up the tree. addChild links a child to this node and copies mandant,
 * betrieb and konsolidierungsJahr down to it. getValue, getVarNames, getValues and hasValues all
 * recurse through the children, so a value read at a node reflects its whole subtree. equals and
 * hashCode rest on the five key fields only, and completeEquals adds the descriptive fields.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.converter.KontenUnterartExcelConverter;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;
import de.ixnovo.kondad2.shared.enumerations.KontenUnterart;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
@Table(name = "betriebskonto")
@Archiv
public class BetriebsKonto implements Serializable {
    /**
     * Read once when the class is loaded. Only the parameter value "true", in any letter case,
     * switches it on; any other value or the default "false" leaves it off. When on, getValue
     * reports a mismatch between a node's own value and its children's sum for every key, not only
     * for the K1POS keys.
     */
    private static final transient boolean ERWEITERTE_PRUEFUNG = B2Parameter.getInstance().get("erweitertePruefung", "false").equalsIgnoreCase("true");

    public static final transient String SKEY_MANDANT = "SKEY_MANDANT";
    public static final transient String SKEY_MANDANT_BETRIEB_KONSJAHR = "SKEY_MANDANT_BETRIEB_KONSJAHR";

    @PKey
    @SKey(namen = {SKEY_MANDANT, SKEY_MANDANT_BETRIEB_KONSJAHR})
    @DB(len = 4, jdbcType = Types.VARCHAR)
    private String mandant;

    @PKey
    @SKey(namen = {SKEY_MANDANT_BETRIEB_KONSJAHR})
    @DB(len = 5, jdbcType = Types.VARCHAR)
    private String betrieb;

    @PKey
    @SKey(namen = {SKEY_MANDANT_BETRIEB_KONSJAHR})
    @DB(len = 4, jdbcType = Types.VARCHAR, name = "konsolidierungsjahr")
    private String konsolidierungsJahr;

    @PKey
    @DB(len = 7, jdbcType = Types.VARCHAR, name = "kontenart")
    private KontenArt kontenArt;

    @PKey
    @DB(jdbcType = Types.INTEGER, name = "lfdnr")
    private Integer lfdNr;

    @Excel(caption = "Ausweis", sort = "010")
    @DB(len = 20, jdbcType = Types.VARCHAR)
    private String ausweis;

    @Excel(caption = "Summe in", sort = "040")
    @DB(len = 20, jdbcType = Types.VARCHAR, name = "summein")
    private String summeIn;

    @Excel(caption = "Konto", sort = "020")
    @DB(len = 20, jdbcType = Types.VARCHAR)
    private String konto;

    @Excel(caption = "Op", sort = "060")
    @DB(len = 20, jdbcType = Types.VARCHAR)
    private String operator;

    @Excel(caption = "Position", sort = "090")
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String poskonto;

    @Excel(caption = "Kua", sort = "050", converter = KontenUnterartExcelConverter.class)
    @DB(len = 7, jdbcType = Types.VARCHAR, name = "kontenunterart")
    private KontenUnterart kontenUnterart;

    @Excel(caption = "Kz", sort = "070")
    @DB(len = 10, jdbcType = Types.VARCHAR)
    private String kz;

    @Excel(caption = "Bezeichnung", sort = "080")
    @DB(len = 255, jdbcType = Types.VARCHAR)
    private String bezeichnung;

    @Excel(caption = "Bezeichnung der Position", sort = "100")
    private String bezOfPos;

    // ==========================================================================
    // So, und jetzt weder PKs und keine DBs mehr
    // ==========================================================================

    /** Die Werte dieses Kontos je Variablenname. */
    private Map<String, BigDecimal> valueMap;

    /** Parent */
    private BetriebsKonto parent;

    /** Die Kinder des Kontos. */
    private List<BetriebsKonto> children;

    // ==========================================================================
    // Fachliche Getter und Setter
    // ==========================================================================
    public String getMandant() {
        return mandant;
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getBetrieb() {
        return betrieb;
    }

    public void setBetrieb(String betrieb) {
        this.betrieb = betrieb;
    }

    public String getKonsolidierungsJahr() {
        return konsolidierungsJahr;
    }

    public void setKonsolidierungsJahr(String konsolidierungsJahr) {
        this.konsolidierungsJahr = konsolidierungsJahr;
    }

    public KontenArt getKontenArt() {
        return kontenArt;
    }

    public void setKontenArt(KontenArt kontenArt) {
        this.kontenArt = kontenArt;
    }

    public Integer getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(Integer lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getAusweis() {
        return ausweis;
    }

    public void setAusweis(String ausweis) {
        this.ausweis = ausweis;
    }

    public String getSummeIn() {
        return summeIn;
    }

    public void setSummeIn(String summeIn) {
        this.summeIn = summeIn;
    }

    public String getKonto() {
        return konto;
    }

    public void setKonto(String konto) {
        this.konto = konto;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getPoskonto() {
        return poskonto;
    }

    public void setPoskonto(String poskonto) {
        this.poskonto = poskonto;
    }

    public KontenUnterart getKontenUnterart() {
        return kontenUnterart;
    }

    public void setKontenUnterart(KontenUnterart kontenUnterart) {
        this.kontenUnterart = kontenUnterart;
    }

    public String getKz() {
        return kz;
    }

    public void setKz(String kz) {
        this.kz = kz;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getBezOfPos() {
        return bezOfPos;
    }

    public void setBezOfPos(String bezOfPos) {
        this.bezOfPos = bezOfPos;
    }

    // ==========================================================================
    // ValueMap
    // ==========================================================================

    /**
     * Existiert ein Wert für die Variable?
     *
     * @param key
     * @return true/false
     */
    public boolean hasValue(String key) {
        // Looks only at this node's own map, so it returns false for a key that exists only in
        // children, whereas getValue would still return their sum.
        return valueMap != null && valueMap.get(key) != null;
    }

    /**
     * Lies den Wert in der Unterstruktur aus.
     *
     * @param key
     * @return
     */
    public BigDecimal getValue(String key) {
        // Passes no message list, so a mismatch between the own value and the children's sum is
        // never reported through this overload.
        return getValue(key, null);
    }

    /**
     * Liest den Wert aus.
     *
     * K1PK ergibt sich aus der Summe von K1POS und K1KOR.
     *
     * @param key
     * @param messages meldet evtl. Fehler
     * @return
     */
    public BigDecimal getValue(String key, List<String> messages) {
        // Sonderregel für K1PK
        if (key.startsWith("K1PK_")) {
            // For key "K1PK_J1", substring(4) is "_J1", so this reads "K1POS_J1" and "K1KOR_J1".
            // Both reads recurse without a message list and ignore any value stored under the K1PK
            // key itself. A key "K1PK" without an underscore does not take this branch.
            BigDecimal k1Pos = getValue("K1POS" + key.substring(4), null);
            BigDecimal k1kor = getValue("K1KOR" + key.substring(4), null);
            // A null part is skipped, and the result is null only when both parts are null; for
            // example, 100 and -20 give 80.
            BigDecimal result = null;
            if (k1Pos == null) {
                result = k1kor;
            } else if (k1kor == null) {
                result = k1Pos;
            } else {
                result = k1Pos.add(k1kor);
            }
            return result;
        }

        // The own stored value; a missing map or a missing key gives null.
        BigDecimal result = valueMap != null ? valueMap.get(key) : null;
        BigDecimal sumOfChildren = null;
        if (hasChildren()) {
            for (BetriebsKonto bk : getChildren()) {
                // Children are asked with the same message list, so mismatches deeper in the tree
                // are reported too. Children without a value are skipped rather than counted as
                // zero.
                BigDecimal childValue = bk.getValue(key, messages);
                if (childValue != null) {
                    sumOfChildren = sumOfChildren == null ? childValue : sumOfChildren.add(childValue);
                }
            }
        }
        // eine Summe ist vorhanden?
        if (sumOfChildren != null) {
            // das eigene Ergebnis nicht belegt => Summenergebnis übernehmen
            if (result == null || result.signum() == 0) {
                // An own value of zero counts as unset: own 0 with children 40 + 50 gives 90.
                result = sumOfChildren;
            }
            // Ist das eigene Ergebnis gleich der Summe? Dann ist es OK
            // Ist das eigene Ergebnis belegt? Dann darf die Summe auch nicht 0 sein
            // Ungleich ist ein Fehler?!?!?!?
            else if (sumOfChildren.signum() != 0 && result.compareTo(sumOfChildren) != 0) {
                // ERWEITERTE Prüfungen
                if (messages != null && (ERWEITERTE_PRUEFUNG || key.equals("K1POS") || key.startsWith("K1POS_J"))) {
                    // Reached only when the own value and the children's sum are both non-zero and
                    // differ; the own value is kept as the result. Example: own 100 and children
                    // 60 + 30 = 90 return 100. One message is added for key "K1POS", for a
                    // "K1POS_J" key, or for any key when the extended check is on. Without a
                    // message list nothing is recorded.
                    messages.add("Summe in Ausweis " +
                            getKontenArt().getPrefix() + getAusweis() +
                            " (" + Const.DF_BETRAG_SH.format(result) + ") ist ungleich der Summe der Unterausweise (" +
                            Const.DF_BETRAG_SH.format(sumOfChildren) + ").");
                }
            }
        }
        // With no children, or when no child has the key, this is the own value unchanged,
        // possibly null.
        return result;
    }

    /**
     * Setzt den Wert in der Struktur. Achtung: Überschreibt evtl. bestehende Zuordnungen.
     *
     * @param key
     * @param value
     */
    public void setValue(String key, BigDecimal value) {
        // A null value deletes the key instead of storing null, and an emptied map is dropped to
        // null, so hasValue, getVarNames and dumpValue see no entry.
        if (value == null) {
            if (valueMap != null) {
                valueMap.remove(key);
                if (valueMap.isEmpty()) {
                    valueMap = null;
                }
            }
        } else {
            if (valueMap == null) {
                // TreeMap keeps keys sorted, which fixes the order of the dumpValue output.
                valueMap = new TreeMap<>();
            }
            valueMap.put(key, value);
        }
    }

    /**
     * Addiert den neuen Wert zu einem evtl. vorhandenen Wert.
     *
     * @param key
     * @param value
     */
    public void addValue(String key, BigDecimal value) {
        // Only this node's own value is used, not the children's sum. Old 5 and value 3 store 8,
        // and no old value stores the new value. A null value keeps the old one, and both null
        // removes the key, which changes nothing.
        BigDecimal oldValue = valueMap != null ? valueMap.get(key) : null;
        setValue(key, oldValue == null ? value : value == null ? oldValue : oldValue.add(value));
    }

    /**
     * Welche Variablennamen verwenden diese Struktur einschließlich aller Unterstrukturen?
     *
     * @return
     */
    public Set<String> getVarNames() {
        // The TreeSet merges names that occur in several nodes of the subtree and returns them
        // sorted.
        Set<String> result = new TreeSet<>();
        if (valueMap != null) {
            result.addAll(valueMap.keySet());
        }
        if (children != null) {
            for (BetriebsKonto bk : children) {
                result.addAll(bk.getVarNames());
            }
        }
        return result;
    }

    /**
     * Befinden sich in der Struktur weitere Werte?
     *
     * @return
     */
    public boolean hasValues() {
        if (valueMap != null && !valueMap.isEmpty()) {
            return true;
        }

        if (hasChildren()) {
            for (BetriebsKonto bk : getChildren()) {
                if (bk.hasValues()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Liefert die Gesamtmenge der Werte einschließlich allen Unterstrukturen. Der Key der Variablen ist um den Wert des
     * Ausweises (oder wenn kein Ausweis vorhanden, dann des Kontos) und um das Kürzel des Betriebs ergänzt!
     *
     * @return
     */
    public Map<String, BigDecimal> getValues() {
        Map<String, BigDecimal> result = new TreeMap<>();
        // Every name from the subtree is stored under this node's qualified name with the
        // aggregated getValue result, computed without a message list. For example, name "K1POS"
        // with no ausweis, konto "4711" and betrieb "B01" gives the key "K1POS_K4711_BB01".
        getVarNames().forEach(vn -> result.put(createVarName(vn), getValue(vn)));
        if (hasChildren()) {
            for (BetriebsKonto bk : getChildren()) {
                // Each child adds entries under its own qualified names; when two nodes produce
                // the same qualified name, the later putAll wins.
                result.putAll(bk.getValues());
            }
        }
        return result;
    }

    /**
     * Baut den (Unter) Namen aus der übergebenen Variablenbezeichnung und dem Namen der Position zusammen.
     *
     * @param varName
     * @return
     */
    public String createVarName(String varName) {
        StringBuilder sb = new StringBuilder();
        sb.append(varName);
        // ausweis takes precedence over konto, and with neither the marker "_?" is used. A null
        // betrieb is appended as the text "null".
        if (ausweis != null) {
            sb.append("_A").append(kontenArt.getPrefix()).append(ausweis);
        } else if (konto != null) {
            sb.append("_K").append(konto);
        } else {
            sb.append("_?");
        }
        sb.append("_B").append(betrieb);
        return sb.toString();
    }

    /**
     * Dump des Kontos und seiner Kinder.
     */
    public void dump(final StringBuilder sb) {
        // Each line holds lfdNr, one tab per ancestor, then ausweis, konto, poskonto and the own
        // values, ending with CRLF; null fields print as "null". Children follow their parent
        // depth first, and the depth is recomputed for every node by walking up the parent chain.
        sb.append(getLfdNr());
        for (int i = 0; i < getGliederungsebene(); i++) {
            sb.append("\t");
        }
        sb.append(getAusweis())
                .append("\t").append(getKonto())
                .append("\t").append(getPoskonto())
                .append("\t").append(dumpValue())
                .append("\r\n");

        // getChildren yields an empty list when there are no children, so leaves need no null
        // check.
        for (BetriebsKonto child : getChildren()) {
            child.dump(sb);
        }
    }

    public String dumpValue() {
        StringBuilder sb = new StringBuilder();

        if (valueMap != null) {
            // Each entry is written as " | key=>value<" in key order; the children's values are
            // not included.
            for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
                sb.append(" | ").append(entry.getKey()).append("=>").append(entry.getValue()).append("<");
            }
        }

        return sb.toString();
    }

    // ==========================================================================
    // Kinder, Kids, Children und so...
    // ==========================================================================

    /**
     * Parent
     *
     * @return
     */
    public BetriebsKonto getParent() {
        return parent;
    }

    /**
     * Parent
     *
     * @param parent
     */
    public void setParent(BetriebsKonto parent) {
        this.parent = parent;
    }

    /**
     * Entfernt alle Kinder und löst die Verbindung zum Parent.
     */
    public void reset() {
        if (children != null) {
            // Iterates over a copy, because removeChild changes children and sets it to null once
            // the last child is gone. Only direct children lose their parent link; grandchildren
            // stay attached to them.
            new ArrayList<>(children).forEach(bk -> removeChild(bk));
        }

        parent = null;
    }

    /**
     * Fügt ein Kind hinzu. Das Kind übernimmt Mandant, Betrieb und Konsolidierungsjahr vom Parent.
     *
     * @param child
     */
    public BetriebsKonto addChild(BetriebsKonto child) {
        // children stays null until the first child arrives; getChildren, hasChildren and
        // getChildCount treat null as empty.
        if (children == null) {
            children = new ArrayList<>();
        }
        // Adding the same instance twice lists it twice. The child is not taken out of a previous
        // parent's list, and its own descendants keep their mandant, betrieb and
        // konsolidierungsJahr.
        children.add(child);

        child.setParent(this);
        child.setMandant(mandant);
        child.setBetrieb(betrieb);
        child.setKonsolidierungsJahr(konsolidierungsJahr);

        return child;
    }

    /**
     * Entfernt das spezielle Kind und meldet, ob es entfernt wurde.
     *
     * @param child
     */
    public boolean removeChild(BetriebsKonto child) {
        if (children != null) {
            // List.remove compares with equals, so the first child with equal mandant, betrieb,
            // konsolidierungsJahr, kontenArt and lfdNr is removed, even if it is a different
            // instance. The parent link is then cleared on the argument.
            if (children.remove(child)) {
                child.setParent(null);

                if (children.isEmpty()) {
                    // Keeps the rule that an empty child list is stored as null.
                    children = null;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Liefert alle Kinder mit Ausweis.
     *
     * @return
     */
    public List<BetriebsKonto> getChildrenMitAusweis() {
        if (children == null) {
            return Collections.unmodifiableList(new ArrayList<>());
        }

        // A filtered copy, so later changes to the children do not show up in it.
        return Collections.unmodifiableList(children.stream().filter(c -> c.ausweis != null).collect(Collectors.toList()));
    }

    /**
     * Liefert die Kinder dieses Kontos.
     *
     * @return
     */
    public List<BetriebsKonto> getChildren() {
        if (children == null) {
            return Collections.unmodifiableList(new ArrayList<>());
        }

        // A read-only view of the live list, not a copy. Children added later via addChild appear
        // in it, but a view taken before the list was dropped to null does not see children added
        // afterwards.
        return Collections.unmodifiableList(children);
    }

    /**
     * Wie viele Kinder hat das Konto?
     *
     * @return
     */
    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * Bereinigt eine evtl. Liste von Unterausweisen.
     */
    public void removeChildren() {
        // Unlike reset, this drops the list without clearing the children's parent references, so
        // each former child still reports this node as its parent and keeps its Gliederungsebene.
        children = null;
    }

    /**
     * Existiert mindestens ein Kind mit Ausweis?
     *
     * @return
     */
    public boolean hasChildrenMitAusweis() {
        return children != null && children.stream().anyMatch(c -> c.ausweis != null);
    }

    /**
     * Existiert mindestens ein Kind?
     *
     * @return
     */
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Ermittelt alle Nachkommen dieses Kontos.
     *
     * @return
     */
    public List<BetriebsKonto> getAllChildren() {
        List<BetriebsKonto> result = new ArrayList<>();
        if (hasChildren()) {
            result.addAll(children);
            // Direct children come first, then the descendants of each child in turn. For A with
            // children B and C, where B has child D, the result is B, C, D.
            children.forEach(bk -> result.addAll(bk.getAllChildren()));
        }
        return result;
    }

    /**
     * Liefert die Ebene, in der das Konto angezeigt werden soll, also die Anzahl der übergeordneten Konten.
     *
     * @return
     */
    public int getGliederungsebene() {
        int result = 0;

        // Counts ancestors by following parent links: a root gives 0, a child of a root gives 1.
        for (BetriebsKonto bk = getParent(); bk != null; bk = bk.getParent()) {
            result++;
        }

        return result;
    }

    // ==========================================================================
    // Ausweis2 und SummeIn2
    // ==========================================================================
    private String ausweis2;

    private String summeIn2;

    public String getAusweis2() {
        return ausweis2;
    }

    public void setAusweis2(String ausweis2) {
        this.ausweis2 = ausweis2;
    }

    public String getSummeIn2() {
        return summeIn2;
    }

    public void setSummeIn2(String summeIn2) {
        this.summeIn2 = summeIn2;
    }

    // ==========================================================================
    // equals, hashCode, toString und so
    // ==========================================================================

    @Override
    public int hashCode() {
        // Uses the same five key fields as equals, so nodes that are equal by key share a hash
        // code. Values, children and descriptive fields are ignored, so a node with a different
        // ausweis or different values still counts as equal.
        return Objects.hash(betrieb, konsolidierungsJahr, kontenArt, lfdNr, mandant);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BetriebsKonto other = (BetriebsKonto) obj;
        // kontenArt is compared with ==, since enum constants compare by identity.
        return Objects.equals(betrieb, other.betrieb) && Objects.equals(konsolidierungsJahr, other.konsolidierungsJahr)
                && kontenArt == other.kontenArt && Objects.equals(lfdNr, other.lfdNr)
                && Objects.equals(mandant, other.mandant);
    }

    /**
     * Compares the key fields plus ausweis, bezeichnung, kontenUnterart, konto, operator, kz,
     * poskonto and summeIn, with null equal only to null. bezOfPos, ausweis2, summeIn2, values,
     * parent and children are not compared. It does not override equals, so collections still use
     * the key-only equals.
     */
    public boolean completeEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BetriebsKonto other = (BetriebsKonto) obj;
        if (ausweis == null) {
            if (other.ausweis != null)
                return false;
        } else if (!ausweis.equals(other.ausweis))
            return false;
        if (betrieb == null) {
            if (other.betrieb != null)
                return false;
        } else if (!betrieb.equals(other.betrieb))
            return false;
        if (bezeichnung == null) {
            if (other.bezeichnung != null)
                return false;
        } else if (!bezeichnung.equals(other.bezeichnung))
            return false;
        if (konsolidierungsJahr == null) {
            if (other.konsolidierungsJahr != null)
                return false;
        } else if (!konsolidierungsJahr.equals(other.konsolidierungsJahr))
            return false;
        if (kontenArt != other.kontenArt)
            return false;
        if (kontenUnterart != other.kontenUnterart)
            return false;
        if (konto == null) {
            if (other.konto != null)
                return false;
        } else if (!konto.equals(other.konto))
            return false;
        if (lfdNr == null) {
            if (other.lfdNr != null)
                return false;
        } else if (!lfdNr.equals(other.lfdNr))
            return false;
        if (mandant == null) {
            if (other.mandant != null)
                return false;
        } else if (!mandant.equals(other.mandant))
            return false;
        if (operator == null) {
            if (other.operator != null)
                return false;
        } else if (!operator.equals(other.operator))
            return false;
        if (kz == null) {
            if (other.kz != null)
                return false;
        } else if (!kz.equals(other.kz))
            return false;
        if (poskonto == null) {
            if (other.poskonto != null)
                return false;
        } else if (!poskonto.equals(other.poskonto))
            return false;
        if (summeIn == null) {
            if (other.summeIn != null)
                return false;
        } else if (!summeIn.equals(other.summeIn))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints key and descriptive fields but not lfdNr, values or children, so two nodes that
        // differ only in lfdNr print alike.
        return "BetriebsKonto [mandant=" + mandant + ", betrieb=" + betrieb + ", konsolidierungsJahr="
                + konsolidierungsJahr + ", kontenArt=" + kontenArt + ", ausweis=" + ausweis + ", konto=" + konto
                + ", bezeichnung=" + bezeichnung + "]";
    }

}
