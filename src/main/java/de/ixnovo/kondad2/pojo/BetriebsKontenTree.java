/*
 * Builds a tree of BetriebsKonto nodes under a synthetic root for one BetriebJahr, then books
 * amounts into it and numbers the nodes. loadBetriebsKonten copies the source entries, validates
 * them against the PositionenplanKonto map, and places non-GUV entries by Ausweis depth and GUV
 * entries by SummeIn. It then rebuilds the key map that findBetriebsKonto and loadValues depend
 * on, so it must run before any lookup or value loading. loadValues books MeldebogenK1Pos1 and
 * MeldebogenK1Kor amounts onto nodes found through that map and copies values along SummeIn links.
 * Finally it renumbers each top-level subtree through HNumRoutine.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.server.services.berichtsDokumentService.HNumRoutine;
import de.ixnovo.kondad2.shared.comparator.BetriebsKontoComparator;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;
import de.ixnovo.kondad2.shared.stringConverter.DefaultStringConverter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
public class BetriebsKontenTree implements Serializable {
    /**
     * Read once when the class loads; when the parameter is "true" (any case), unknown-account
     * messages in loadValues are reported for every year, not only the tree's own
     * Konsolidierungsjahr.
     */
    private static final transient boolean ERWEITERTE_PRUEFUNG = B2Parameter.getInstance().get("erweitertePruefung", "false").equalsIgnoreCase("true");

    /**
     * Synthetic top node with no Ausweis and lfdNr 0; its Mandant, Betrieb and year are copied
     * onto every loaded account, and it is never put into bkMap or returned by getAllChildren.
     */
    private final BetriebsKonto root;
    /**
     * Null when no list was given, which turns off Poskonto validation in loadBetriebsKonten and
     * the collective-account fallback in loadValues.
     */
    private final Map<String, PositionenplanKonto> pkMap;
    /**
     * Filled only at the end of loadBetriebsKonten, keyed by the DefaultStringConverter key of
     * each node; it stays empty until then.
     */
    private final Map<String, BetriebsKonto> bkMap;

    public BetriebsKontenTree(BetriebJahr betriebJahr, List<PositionenplanKonto> pkList) {
        root = new BetriebsKonto();

        root.setMandant(betriebJahr.getMandant());
        root.setBetrieb(betriebJahr.getBetrieb());
        root.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        root.setAusweis(null);
        root.setLfdNr(0);

        // Blank Poskonto entries are dropped, but the key itself is not trimmed; on duplicate keys
        // the later entry replaces the earlier one, e.g. two entries "100" keep the second.
        pkMap = pkList==null ? null : pkList.stream()
                .filter(pk -> pk.getPoskonto()!=null && !pk.getPoskonto().trim().isEmpty())
                .collect(Collectors.toMap(PositionenplanKonto::getPoskonto, pk -> pk, (pk1, pk2) -> pk2, TreeMap::new));

        bkMap = new TreeMap<>();
    }

    public BetriebsKonto getRoot()  {
        return root;
    }

    /**
     * Exact-key lookup; returns null for unknown keys or before any accounts are loaded.
     */
    public BetriebsKonto findBetriebsKonto(String kontoOrAusweis) {
        return bkMap.get(kontoOrAusweis);
    }


    public List<BetriebsKonto> findBetriebsKontenByKonzernKonto(String konzernKonto) {
        return findBetriebsKontenByKonzernKonto(root, konzernKonto);
    }

    /**
     * Depth-first search with a case-insensitive match; a matching node is returned without
     * searching its subtree, so matches nested below it are not collected. konzernKonto must not
     * be null.
     */
    private List<BetriebsKonto> findBetriebsKontenByKonzernKonto(BetriebsKonto parent, String konzernKonto) {
        List<BetriebsKonto> result = new ArrayList<>();
        if (parent.getPoskonto()!=null && konzernKonto.equalsIgnoreCase(parent.getPoskonto())) {
            result.add(parent);
        }
        else {
            for (BetriebsKonto childNode : parent.getChildren())
                result.addAll(findBetriebsKontenByKonzernKonto(childNode, konzernKonto));
        }
        return result;
    }

    public String findPosKonto(String betriebsKonto) {
        BetriebsKonto bk = findBetriebsKonto(betriebsKonto);
        return findPosKonto(bk);
    }

    /**
     * Walks up the parent chain until a node carries a Poskonto, so accounts inherit the position
     * of their nearest assigned ancestor; returns null when the chain ends without one or the
     * account is unknown.
     */
    private String findPosKonto(BetriebsKonto betriebsKonto) {
        if (betriebsKonto==null)
            return null;
        String result = betriebsKonto.getPoskonto();
        if (result==null)
            result = findPosKonto(betriebsKonto.getParent());

        return result;
    }

    /**
     * Validation problems are only collected as messages; every source entry is still copied and
     * inserted, and the returned list is empty when all entries pass.
     */
    public List<String> loadBetriebsKonten(List<BetriebsKonto> bkSourceList) {
        List<String> result = new ArrayList<>();

        // Für jeden Quelleintrag wird ein neues Objekt angelegt; fehlende lfdNr werden fortlaufend vergeben.
        List<BetriebsKonto> bkList = new ArrayList<>();

        // Prüfung:
        for (BetriebsKonto bkSource : bkSourceList) {
            if (bkSource.getAusweis()==null && bkSource.getKonto()==null)
               result.add("Ausweis oder Konto erforderlich. (" + bkSource.getBezeichnung() + ")");

            if (bkSource.getAusweis()!=null && bkSource.getKonto()!=null)
                result.add("Es kann entweder ein Ausweis (" + bkSource.getAusweis() + ") oder ein Konto (" + bkSource.getKonto() + ") angegeben werden.");

            BetriebsKonto bk = new BetriebsKonto();
            bk.setMandant(getRoot().getMandant());
            bk.setBetrieb(getRoot().getBetrieb());
            bk.setKonsolidierungsJahr(getRoot().getKonsolidierungsJahr());
            bk.setKontenArt(bkSource.getKontenArt());
            // A missing lfdNr becomes the entry's position in the copy list, e.g. the third entry
            // gets 3; this can coincide with an explicit lfdNr given elsewhere.
            if (bkSource.getLfdNr()==null) bk.setLfdNr(bkList.size()+1);
            else bk.setLfdNr(bkSource.getLfdNr());
            bk.setAusweis(bkSource.getAusweis());
            bk.setSummeIn(bkSource.getSummeIn());
            bk.setKonto(bkSource.getKonto());
            bk.setOperator(bkSource.getOperator());
            bk.setKz(bkSource.getKz());
            bk.setPoskonto(bkSource.getPoskonto());
            bk.setKontenUnterart(bkSource.getKontenUnterart());
            bk.setBezeichnung(bkSource.getBezeichnung());

            String bezOfPos = null;

            // Prüfung: Richtiges Konzernkonto?
            if (pkMap!=null && bk.getPoskonto()!=null && !bk.getPoskonto().isEmpty()) {
                PositionenplanKonto pk = pkMap.get(bk.getPoskonto());
                if (pk==null)
                    result.add("Positionenplankonto ungültig: " + bk.getPoskonto());
                else
                    bezOfPos = pk.getBezeichnung();
            }

            bk.setBezOfPos(bezOfPos);


            bkList.add(bk);

        }

        Collections.sort(bkList, BetriebsKontoComparator.getInstance());


        /*
        strategie: bkList ist sortiert. Das bedeutet, dass nacheinander sowohl
        aktiva, als auch guv, als auch passiva mit lfdnr kommt. Und vor allem: dass
        1 aufhört und dann 1.1 kommt.
        */

        // Map für Guv-Eintragungen, die an deren TOP-Node eingehängt werden:
        Map<String, BetriebsKonto> guvBkMap = new LinkedHashMap<>();
        // parentNode follows the last inserted node. For each entry it climbs while the current
        // node is on the same or a deeper level, stopping at root. Example: after "1" comes "1.1",
        // and compareNodeLevel gives 1-2=-1, so it goes under "1". Next comes "2": against "1.1"
        // the result is 1, then 0 against "1", then root without an Ausweis gives 1, so "2" goes
        // under root. Accounts without an Ausweis rank below every Ausweis, so consecutive
        // accounts become siblings under the last Ausweis.
        BetriebsKonto parentNode = root;
        for (BetriebsKonto bk : bkList) {
            // GUV entries bypass the level logic and are collected under "A"+Ausweis or "K"+Konto;
            // an empty Ausweis counts as an account, and a repeated key replaces the earlier
            // entry.
            if (bk.getKontenArt()==KontenArt.GUV) {
                if (bk.getAusweis()!=null && !bk.getAusweis().isEmpty())
                    guvBkMap.put("A"+bk.getAusweis(), bk);
                else guvBkMap.put("K"+bk.getKonto(), bk);
                continue;
            }
            while (compareNodeLevel(parentNode, bk)>=0) {
                if (parentNode.getParent()==null)
                    break;
                parentNode = parentNode.getParent();
            }

            parentNode = parentNode.addChild(bk);
        }

        if (!guvBkMap.isEmpty()) {
            String guvPrefix = KontenArt.GUV + "/";

            // The GUV head is the entry whose Ausweis is "GUV"; it is attached to root and removed
            // from the map so the loop below does not attach it to itself.
            BetriebsKonto guvRoot = guvBkMap.get("AGUV");
            root.addChild(guvRoot);
            guvBkMap.remove("AGUV");
            for (BetriebsKonto bk : guvBkMap.values()) {
                // The SummeIn is stored back without blanks, so loadValues later parses the
                // cleaned form, e.g. "GUV / A 3" becomes "GUV/A3".
                bk.setSummeIn(bk.getSummeIn()==null ? null : bk.getSummeIn().replaceAll("\\s", "")); // Blanks entfernen
                BetriebsKonto guvParent;
                // An empty SummeIn, or one pointing into AKTIVA or PASSIVA, hangs the entry
                // directly under the GUV head.
                if (bk.getSummeIn()==null || bk.getSummeIn().isEmpty() || bk.getSummeIn().startsWith(KontenArt.AKTIVA+"/") || bk.getSummeIn().startsWith(KontenArt.PASSIVA+"/")) guvParent = guvRoot;
                else {
                    // "GUV/A3" strips the prefix and looks up "A3"; any other text such as "3.1"
                    // is taken as an Ausweis and looked up as "A3.1".
                    guvParent = guvBkMap.get(bk.getSummeIn().startsWith(guvPrefix) ? bk.getSummeIn().substring(guvPrefix.length()) : "A" + bk.getSummeIn());
                }
                // An unresolvable parent produces a message and the entry is left out of the tree,
                // so it also never reaches bkMap.
                if (guvParent==null) {
                    result.add("Ungültige Angabe in SummeIn ("+bk.getSummeIn()+") für "+ DefaultStringConverter.getInstance().getKey(bk));
                    continue;
                }
                guvParent.addChild(bk);
            }
        }


        // Rebuilt from the sorted flattened tree; if two nodes share a key, the one later in sort
        // order wins.
        bkMap.clear();
        root.getAllChildren().forEach(bk -> {
            bkMap.put(DefaultStringConverter.getInstance().getKey(bk), bk);
        });


        return result;
    }

    /**
     * Vergleichsfunktion für Einsortierung in Baum.
     */
    private int compareNodeLevel(
            BetriebsKonto bk1,
            BetriebsKonto bk2
    ) {
        // Level is the number of segments split on dots or whitespace, and a KontenArt name counts
        // as level 0. The -1 limit keeps trailing empty segments, so "1." counts 2. An empty
        // Ausweis ranks above a non-empty one, and a null Ausweis ranks below any Ausweis.
        if (bk1.getAusweis()!=null && bk2.getAusweis()!=null) {
            if (bk1.getAusweis().isEmpty() && !bk2.getAusweis().isEmpty())
                return -1;
            else if (!bk1.getAusweis().isEmpty() && bk2.getAusweis().isEmpty())
                return 1;
            String[] a1 = bk1.getAusweis().split("(\\.|\\s)", -1);
            int l1;
            if (KontenArt.has(bk1.getAusweis()))
                l1 = 0; // ausweis of art
            else l1 = a1.length;
            String[] a2 = bk2.getAusweis().split("(\\.|\\s)", -1);
            int l2;
            if (KontenArt.has(bk2.getAusweis()))
                l2 = 0; // ausweis of art
            else l2 = a2.length;
            // negativ --> bk1 höhere ebene
            return l1-l2;
        }
        else if (bk1.getAusweis()!=null && bk2.getAusweis()==null) return -1;
        else if (bk1.getAusweis()==null && bk2.getAusweis()!=null) return 1;

        return 0;
    }

    /**
     * Uses the variable names known at root, so only those names are reset on every node below it.
     */
    public void clearValues() {
        List<BetriebsKonto> bkList = getRoot().getAllChildren();
        for (String varName : getRoot().getVarNames()) {
            for (BetriebsKonto bk : bkList) {
                bk.setValue(varName, null);
            }
        }
    }


    public List<String> loadValues(List<AbstractDefaultMeldebogenKey> admkList, boolean mitPruefung) {
        return loadValues(admkList, null, mitPruefung);
    }

    /**
     * The TreeSet drops duplicate messages and sorts them alphabetically. With abrufJahr set,
     * values are stored under the Teilbeleg plus a year/period suffix, e.g. abrufJahr 2024, record
     * year "2022", period 12 and Teilbeleg T give "T_V2_12"; the same year gives "T_J_12".
     */
    public List<String> loadValues(List<AbstractDefaultMeldebogenKey> admkList, Integer abrufJahr, boolean mitPruefung) {

        Set<String> errors = new TreeSet<>();

        if (!admkList.isEmpty()) {

            admkList.forEach(admk -> {

                if (admk instanceof MeldebogenK1Pos1) {
                    MeldebogenK1Pos1 mb = (MeldebogenK1Pos1) admk;

                // Zero balances are skipped entirely, so they raise no message even without an
                // account.
                if (mb.getKontenSaldo().signum()!=0) {

                    String konto = null;
                    BetriebsKonto bk = null;

                    // Konto vorhanden + vorhanden im Kontenplan?
                    if (mb.getKonto()!=null && !mb.getKonto().isEmpty()) {
                        bk = findBetriebsKonto(konto = mb.getKonto());
                    }

                    if (bk!=null) {
                        StringBuilder suffix = new StringBuilder();
                        if (abrufJahr!=null) {
                            // The record year is a string parsed here; a non-numeric value throws
                            // NumberFormatException.
                            int mbJahr = Integer.valueOf(admk.getKonsolidierungsJahr());
                            int d = abrufJahr - mbJahr;
                            suffix.append(d==0 ? "_J" : "_V"+d).append("_").append(admk.getPeriode());
                        }
                        // An "S" indicator (any case) books the amount negated.
                        bk.addValue(admk.getTeilbeleg()+suffix.toString(), "S".equalsIgnoreCase(mb.getSh()) ? mb.getKontenSaldo().negate() : mb.getKontenSaldo());
                    }
                    else {
                    	// Konto vorhanden?
                    	if (mb.getKonto()==null || mb.getKonto().isEmpty()) {
                    		errors.add("Konto erforderlich.");
                    	}
                    	else {
                    		// Konto nicht im Kontenplan:
                    		// keine Fehlermeldung, wenn ein Plausibilisierungsjahr abgefragt wurde und der Saldo zu einer Zeile aus einem Vorjahresrequest gehört
	                        if (ERWEITERTE_PRUEFUNG || mb.getKonsolidierungsJahr().equals(getRoot().getKonsolidierungsJahr())) {
                                errors.add("Konto " + konto + " nicht im Betriebskontenplan vorhanden.");
	                        }
                    	}
	                }
                }
                } else if (admk instanceof MeldebogenK1Kor) {
                    MeldebogenK1Kor mb = (MeldebogenK1Kor) admk;

                    // Betrag <> 0?
                    if (mb.getBetrag().signum() != 0) {

                        String konto = null;
                        BetriebsKonto bk = null;

                        // Konto vorhanden + vorhanden im Kontenplan?
                        if (mb.getKonto()!=null && !mb.getKonto().isEmpty()) {
                            bk = findBetriebsKonto(konto = mb.getKonto());
                        }
                        // When no direct account matches, the Poskonto is used: exactly one tree
                        // node with that position takes the amount. Otherwise the position plan
                        // chooses the collective key "A$", "P$" or "G$" by side. If the plan entry
                        // fits none of the three, konto keeps the record's own account, whose
                        // lookup already failed.
                        if (bk==null && mb.getPoskonto()!=null && !mb.getPoskonto().isEmpty()) {
                            List<BetriebsKonto> bkList = findBetriebsKontenByKonzernKonto(mb.getPoskonto());
                            // wenn zu dem Positionenplankonto nicht eindeutig 1 Konto im Kontenplan existiert, wird auf eine Sammelposition
                            // (Aktiva, Passiva oder GuV) gebucht

                            if (bkList.size()==1) {
                                bk = bkList.get(0);
                            }
                            else {
                                PositionenplanKonto pk = pkMap==null ? null : pkMap.get(mb.getPoskonto());
                                if (pk != null) {
                                    if (pk.isAktiv()) konto = "A$";
                                    else if (pk.isPassiv()) konto = "P$";
                                    else if (pk.isErgebnisrechnung()) konto = "G$";
                                }
                                if (konto != null) bk = findBetriebsKonto(konto);
                            }
                        }

                        if (bk!=null) {
                            StringBuilder suffix = new StringBuilder();
                            if (abrufJahr!=null) {
                                int mbJahr = Integer.valueOf(admk.getKonsolidierungsJahr());
                                int d = abrufJahr - mbJahr;
                                suffix.append(d==0 ? "_J" : "_V"+d).append("_").append(admk.getPeriode());
                            }
                            bk.addValue(admk.getTeilbeleg()+suffix.toString(), "S".equalsIgnoreCase(mb.getSh()) ? mb.getBetrag().negate() : mb.getBetrag());
                        }
                        else if (mb.getKonto()!=null && !mb.getKonto().isEmpty()) {
                            // Konto nicht im Kontenplan:
                            // keine Fehlermeldung, wenn ein Plausibilisierungsjahr abgefragt wurde und der Saldo zu einer Zeile aus einem Vorjahresrequest gehört
                            if (ERWEITERTE_PRUEFUNG || mb.getKonsolidierungsJahr().equals(getRoot().getKonsolidierungsJahr())) {
                                errors.add("Konto " + mb.getKonto() + " nicht im Betriebskontenplan vorhanden.");
                            }
                        }
                        else if (mb.getPoskonto()!=null && !mb.getPoskonto().isEmpty()) {
                            // Konzernkonto muss im Kontenplan enthalten sein
                            // keine Fehlermeldung, wenn ein Plausibilisierungsjahr abfragt wurde und die Position zu einer Zeile aus einem Vorjahresrequest gehört
                            if (ERWEITERTE_PRUEFUNG || mb.getKonsolidierungsJahr().equals(getRoot().getKonsolidierungsJahr())) {
                                errors.add("Kein Konto zu Position " + mb.getPoskonto() + " im Betriebskontenplan vorhanden.");
                            }
                        }
                        else {
                        	errors.add("Konto oder Position erforderlich.");
                        }
                    }
                }
            });
        }


        // werte der summein-konten nach dem einsortieren in den baum in das summenkonto
        // eintragen...

        Set<String> varNames = getRoot().getVarNames();

        // SummeIn has the form ART/Xrest: ART must be a KontenArt name (valueOf throws otherwise),
        // and X is "A" for an Ausweis (prefixed with ka.getPrefix()) or "K" for an account used as
        // is. Example: "AKTIVA/A1.2" looks up the AKTIVA prefix plus "1.2". Entries without a
        // slash are ignored here.
        List<BetriebsKonto> bkWithSummeInList = getAllChildren();
        bkWithSummeInList.removeIf(bk -> bk.getSummeIn()==null);
        for (BetriebsKonto bk : bkWithSummeInList) {
            String summeIn = bk.getSummeIn();
            int idx = summeIn.indexOf("/");
            if (idx!=-1) {
                KontenArt ka = KontenArt.valueOf(summeIn.substring(0, idx).trim());
                summeIn = summeIn.substring(idx+1).trim();
                if (!summeIn.isEmpty()) {
                    String ausweisOderKonto = summeIn.substring(0, 1);
                    summeIn = summeIn.substring(1);
                    if (ausweisOderKonto.equals("A")) summeIn = ka.getPrefix()+summeIn;
                    else if (!ausweisOderKonto.equals("K"))  {
                        summeIn = null;
                        errors.add("Ungültige Angabe in SummeIn ("+bk.getSummeIn()+") für "+DefaultStringConverter.getInstance().getKey(bk));
                    }
                    if (summeIn!=null) {
                        BetriebsKonto targetBk = findBetriebsKonto(summeIn);
                        if (targetBk!=null) {
                            for (String varName : varNames) {
                                if (varName.startsWith("K1POS") || varName.startsWith("K1KOR")) {
                                    BigDecimal sourceBKValue = bk.getValue(varName);
                                    if (sourceBKValue!=null) {
                                        BigDecimal targetBKValue = targetBk.getValue(varName);
                                        // Only K1POS/K1KOR variables are copied, and the target
                                        // value is overwritten. A mismatch is reported only for
                                        // current-year names, i.e. short names or a 'J' at index
                                        // 6: "K1POS_J_12" is checked, "K1POS_V1_12" is not.
                                        if (mitPruefung && targetBKValue!=null && sourceBKValue.compareTo(targetBKValue) != 0 && (varName.length()<7 || varName.charAt(6)=='J'))
                                            errors.add(
                                                    "Wert in "+DefaultStringConverter.getInstance().getKey(bk) +" ("+Const.DF_BETRAG_SH.format(sourceBKValue)+") ist ungleich Wert in "
                                                    +DefaultStringConverter.getInstance().getKey(targetBk)+" ("+Const.DF_BETRAG_SH.format(targetBKValue)+")."
                                            );
                                        targetBk.setValue(varName, sourceBKValue);
                                        // Marking the target ensures setNummerierung renumbers it
                                        // even if it holds no own values.
                                        targetBk.setAusweis2(targetBk.getAusweis()); // wegen nummerierung
                                        targetBk.setSummeIn2(targetBk.getSummeIn());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Numerierung
        List<String> result = new ArrayList<>(errors);

        // Each top-level child is numbered on its own. The HNumRoutine gets abrufJahr as text
        // ("null" when absent), and its mapping is applied only when it is non-empty; messages
        // from value lookups are appended after the sorted errors.
        getRoot().getChildren().forEach(bk -> {
        	List<String> numList = getNummerierung(bk, varNames, result);
        	Map<String, String> numMap = new HNumRoutine(""+abrufJahr).sort(numList, null);
        	if (!numMap.isEmpty()) setNummerierung(bk, numMap);
        });

        return result;
    }

    /**
     * Alle Ausweise ermitteln, die Werte ungleich 0 enthalten
     */
    private List<String> getNummerierung(BetriebsKonto bk, Set<String> varNames, List<String> messages) {
        List<String> result = new ArrayList<>();
        for (String vn : varNames) {
            BigDecimal v = bk.getValue(vn, messages);
            if (bk.getAusweis()!=null && v!=null && v.signum()!=0) {
                bk.setAusweis2(bk.getAusweis()); // wegen nummerierung
                bk.setSummeIn2(bk.getSummeIn());
                result.add(bk.getAusweis());
            }
        }
        bk.getChildren().forEach(bkc -> {
            result.addAll(getNummerierung(bkc, varNames, messages));
        });
        return result;
    }

    /**
     * Ausweis2 and SummeIn2 are replaced by their mapped numbers; a value missing from the map
     * becomes null.
     */
    private void setNummerierung(BetriebsKonto bk, Map<String, String> numMap) {
        if (bk.getAusweis2()!=null) bk.setAusweis2(numMap.get(bk.getAusweis2()));
        if (bk.getSummeIn2()!=null) bk.setSummeIn2(numMap.get(bk.getSummeIn2()));
        bk.getChildren().forEach(bkc -> {
            setNummerierung(bkc, numMap);
        });
    }

    /**
     * Returns a new sorted list without the root, so callers can filter it without changing the
     * tree.
     */
    public List<BetriebsKonto> getAllChildren() {
        List<BetriebsKonto> result = new ArrayList<>();
        collectAllChildren(root, result);
        Collections.sort(result, BetriebsKontoComparator.getInstance());
        return result;
    }

    public void clear() {
        root.removeChildren();
    }

    private void collectAllChildren(BetriebsKonto node, List<BetriebsKonto> result) {
        if (node!=root) result.add(node);
        for (BetriebsKonto childNode : node.getChildren())
            collectAllChildren(childNode, result);
    }

    /**
     * Reports each KontenArt that has no direct root child of that art, then each account number
     * used more than once. The comparison is case-insensitive after padding to 20, so "abc" and
     * "ABC" collide.
     */
    public List<String> checkTreeStructure() {
        List<String> result = new ArrayList<>();

        // welche sammelkonten sind da?
        List<KontenArt> kontenArten = new ArrayList<>();
        for (BetriebsKonto rootChild : root.getChildren()) {
            if (rootChild.getKontenArt()!=null) kontenArten.add(rootChild.getKontenArt());
        }
        for (KontenArt kontenArt : KontenArt.values()) {
            if (!kontenArten.contains(kontenArt))
                result.add("Ausweis "+kontenArt.name()+" erforderlich.");
        }


        List<BetriebsKonto> bkList = getAllChildren();
        bkList.removeIf(bk -> bk.getKonto()==null);

        Set<String> verwendeteKonten = new TreeSet<>();

        for (BetriebsKonto bk : bkList) {
            if (!verwendeteKonten.add(Methods.padLeft(bk.getKonto(), 20).toUpperCase())) {
                result.add("Konto "+bk.getKonto()+" wird bereits verwendet.");
            }
        }

        return result;
    }

    /**
     * The dump of the whole tree, framed by blank lines.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        root.dump(sb);
        sb.append("\n");
        return sb.toString();
    }

}
