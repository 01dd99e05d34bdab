package de.ixnovo.kondad2.pojo;

import de.ixnovo.kondad2.shared.comparator.BeziehungsplanZeilenComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pojomatic.annotations.AutoProperty;

/**
 * Der Beziehungsplan eines Konsolidierungsjahres: die Zeilen nach Beziehungsnummer geschachtelt
 * ("1" vor "1.1"), Zeilen ohne Nummer unter der letzten nummerierten. Die Wurzel trägt Mandant
 * und Jahr und dient als Suchobjekt.
 */
@AutoProperty
public class BeziehungsplanZeilenTree implements Serializable {

    private final Beziehungsplanzeile root;

    public BeziehungsplanZeilenTree(Konsolidierungsjahr konsolidierungsjahr) {
        root = new Beziehungsplanzeile();
        root.setMandant(konsolidierungsjahr.getMandant());
        root.setKonsolidierungsJahr(konsolidierungsjahr.getKonsolidierungsJahr());
        root.setLfdNr(0);
    }

    public Beziehungsplanzeile getRoot() {
        return root;
    }

    /**
     * Lädt Kopien der Zeilen unter parent. Die Kopien übernehmen Mandant und Jahr der Wurzel; eine
     * fehlende lfdNr wird fortlaufend nach der höchsten des Baums vergeben. Nach lfdNr sortiert,
     * hängt jede Zeile unter der letzten Zeile höherer Ebene.
     *
     * @return Meldungen zu ungültigen Zeilen (sie werden trotzdem übernommen)
     */
    public List<String> loadBeziehungsplanZeilen(Beziehungsplanzeile parent, List<Beziehungsplanzeile> bzSourceList) {
        List<String> result = new ArrayList<>();

        // Starts from the highest lfdNr already in the tree and in the incoming list, so generated
        // numbers collide with neither. Example: tree holds 3, source holds 7 and two lines
        // without lfdNr; those get 8 and 9.
        int maxLfdNr = root.getAllChildren().stream().filter(bz -> bz.getLfdNr() != null).mapToInt(Beziehungsplanzeile::getLfdNr).max().orElse(0);
        for (Beziehungsplanzeile bzSource : bzSourceList) {
            if (bzSource.getLfdNr() != null)
                maxLfdNr = Math.max(maxLfdNr, bzSource.getLfdNr());
        }

        List<Beziehungsplanzeile> bzList = new ArrayList<>();
        for (Beziehungsplanzeile bzSource : bzSourceList) {
            // The message is only collected. The line is still copied and placed in the tree.
            if (bzSource.getBeznum() == null && bzSource.getBetrieb() == null)
                result.add("Beziehungsnummer oder Betrieb erforderlich. (" + bzSource.getBezeichnung() + ")");

            Beziehungsplanzeile bz = new Beziehungsplanzeile();
            bz.setMandant(root.getMandant());
            bz.setKonsolidierungsJahr(root.getKonsolidierungsJahr());
            bz.setLfdNr(bzSource.getLfdNr() != null ? bzSource.getLfdNr() : ++maxLfdNr);
            bz.setBeznum(bzSource.getBeznum());
            bz.setBezeichnung(bzSource.getBezeichnung());
            bz.setBetrieb(bzSource.getBetrieb());
            bz.setGegenbetrieb(bzSource.getGegenbetrieb());
            bzList.add(bz);
        }

        // The nesting loop below depends on this order, so the sort must follow numbering and
        // precede placement.
        Collections.sort(bzList, BeziehungsplanZeilenComparator.getInstance());

        Beziehungsplanzeile node = parent;
        for (Beziehungsplanzeile bz : bzList) {
            // Climbs until node is shallower than bz, but never above parent. An unnumbered line
            // (level MAX_VALUE) climbs out of an unnumbered predecessor and lands under the last
            // numbered line.
            while (node != parent && level(node) >= level(bz))
                node = node.getParent();
            // addChild returns the child, so the next line starts its search from the one just
            // added.
            node = node.addChild(bz);
        }

        return result;
    }

    /**
     * Ebene einer Zeile: Anzahl der Teile der Beziehungsnummer ("1.2" ist Ebene 2); ohne Nummer
     * die tiefste.
     */
    private static int level(Beziehungsplanzeile bz) {
        // Splits on a dot or whitespace. Limit -1 keeps trailing empty parts, so "1.2" is 2 and
        // "1." is also 2.
        return bz.getBeznum() == null ? Integer.MAX_VALUE : bz.getBeznum().split("(\\.|\\s)", -1).length;
    }

    /**
     * Alle Zeilen außer der Wurzel in Baumreihenfolge.
     */
    public List<Beziehungsplanzeile> getAllChildren() {
        return root.getAllChildren();
    }

    public void clear() {
        // Iterates a copy because removeChild changes the live list behind getChildren's view.
        new ArrayList<>(root.getChildren()).forEach(root::removeChild);
    }
}
