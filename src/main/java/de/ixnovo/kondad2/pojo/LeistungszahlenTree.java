package de.ixnovo.kondad2.pojo;

import de.ixnovo.kondad2.shared.comparator.LeistungszahlComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.pojomatic.annotations.AutoProperty;

/**
 * Der Leistungszahlenplan eines BetriebJahres: unter der Wurzel die Themen, unter jedem Thema
 * seine Leistungszahlen, nach Ausweis geschachtelt ("1" vor "1.1"). Die Wurzel trägt Mandant,
 * Betrieb und Konsolidierungsjahr und dient als Suchobjekt.
 */
@AutoProperty
public class LeistungszahlenTree implements Serializable {

    private final Leistungszahl root;

    /**
     * The root gets lfdNr 0 and no thema, so it never counts as a Thema.
     */
    public LeistungszahlenTree(BetriebJahr betriebJahr) {
        root = new Leistungszahl();
        root.setMandant(betriebJahr.getMandant());
        root.setBetrieb(betriebJahr.getBetrieb());
        root.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        root.setLfdNr(0);
    }

    public Leistungszahl getRoot() {
        return root;
    }

    /**
     * Lädt Kopien der Leistungszahlen unter parent (die Wurzel oder ein Thema). Die Kopien
     * übernehmen Mandant, Betrieb und Jahr der Wurzel; eine fehlende lfdNr wird fortlaufend nach
     * der höchsten des Baums vergeben. Nach lfdNr sortiert, beginnt jede Zeile mit Thema ein neues
     * Thema unter parent; die übrigen Zeilen hängen unter der letzten Zeile höherer Ebene.
     * Zeilen aus Betrieb "-----" werden als global gekennzeichnet.
     *
     * @return Meldungen zu ungültigen Zeilen (sie werden trotzdem übernommen)
     */
    public List<String> loadLeistungszahlen(Leistungszahl parent, List<Leistungszahl> lzSourceList) {
        List<String> result = new ArrayList<>();

        // Starts from the highest lfdNr in the tree and in the source list. Example: tree holds 4,
        // source holds 10 and one line without lfdNr; that line gets 11.
        int maxLfdNr = root.getAllChildren().stream().filter(lz -> lz.getLfdNr() != null).mapToInt(Leistungszahl::getLfdNr).max().orElse(0);
        for (Leistungszahl lzSource : lzSourceList) {
            if (lzSource.getLfdNr() != null)
                maxLfdNr = Math.max(maxLfdNr, lzSource.getLfdNr());
        }

        List<Leistungszahl> lzList = new ArrayList<>();
        for (Leistungszahl lzSource : lzSourceList) {
            // Thema lines need no Ausweis. The message is only collected, and the line is still
            // placed in the tree.
            if (lzSource.getThema() == null && lzSource.getAusweis() == null)
                result.add("Ausweis erforderlich. (" + lzSource.getBezeichnung() + ")");

            Leistungszahl lz = new Leistungszahl();
            lz.setMandant(root.getMandant());
            lz.setBetrieb(root.getBetrieb());
            lz.setKonsolidierungsJahr(root.getKonsolidierungsJahr());
            lz.setLfdNr(lzSource.getLfdNr() != null ? lzSource.getLfdNr() : ++maxLfdNr);
            lz.setThema(lzSource.getThema());
            lz.setAusweis(lzSource.getAusweis());
            lz.setBezeichnung(lzSource.getBezeichnung());
            lz.setDatentyp(lzSource.getDatentyp());
            lz.setFormat(lzSource.getFormat());
            lz.setEinheit(lzSource.getEinheit());
            // The copy always takes the root's betrieb. Only this flag records that the source
            // came from "-----" or was already global.
            lz.setGlobal(lzSource.isGlobal() || "-----".equals(lzSource.getBetrieb()));
            lzList.add(lz);
        }

        // The placement loop below depends on this order.
        Collections.sort(lzList, LeistungszahlComparator.getInstance());

        Leistungszahl node = parent;
        for (Leistungszahl lz : lzList) {
            // A Thema always hangs directly under parent and becomes the starting point for the
            // lines that follow.
            if (lz.getThema() != null) {
                node = parent.addChild(lz);
                continue;
            }
            // The climb stops at a Thema, so a Leistungszahl never leaves its Thema. Lines before
            // any Thema climb at most to parent.
            while (node != parent && node.getThema() == null && level(node) >= level(lz))
                node = node.getParent();
            node = node.addChild(lz);
        }

        return result;
    }

    /**
     * Ebene einer Leistungszahl: Anzahl der Teile des Ausweises ("1.2 A" ist Ebene 3); ohne
     * Ausweis die tiefste.
     */
    private static int level(Leistungszahl lz) {
        // Splits on a dot or whitespace. Limit -1 keeps trailing empty parts, so "1.2 A" is 3 and
        // "1." is 2.
        return lz.getAusweis() == null ? Integer.MAX_VALUE : lz.getAusweis().split("(\\.|\\s)", -1).length;
    }

    public Leistungszahl findThema(String thema) {
        // Searches only the direct children of the root. A null thema always returns null.
        for (Leistungszahl lz : root.getChildren())
            if (thema != null && thema.equals(lz.getThema()))
                return lz;
        return null;
    }

    public List<Leistungszahl> getThemenList() {
        // Root children without thema, such as lines loaded before any Thema, are left out.
        return root.getChildren().stream().filter(lz -> lz.getThema() != null).collect(Collectors.toList());
    }

    /**
     * Alle Zeilen außer der Wurzel in Baumreihenfolge (Thema, dann seine Leistungszahlen).
     */
    public List<Leistungszahl> getAllChildren() {
        return root.getAllChildren();
    }

    public void clear() {
        // Iterates a copy because removeChild changes the live list behind getChildren's view.
        new ArrayList<>(root.getChildren()).forEach(root::removeChild);
    }
}
