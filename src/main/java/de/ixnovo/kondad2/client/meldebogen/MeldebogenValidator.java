/*
 * Checks one edited Meldebogen row and stops at the first rule it breaks, throwing a
 * ServiceException that carries a German message and the names of the input fields to flag. The
 * public validate collects shared lookups from the context and the ServiceProvider (the Spiegel
 * column sets, the period status and the valid consolidation years). It then picks a private
 * overload by the row's runtime type. The K1 "1" and "2" variants are copied into their general
 * correction type and checked by one shared overload, which receives the original row as a
 * reference to decide which amount checks apply. All members are static helpers with no shared
 * state, so calls need no particular order.
 */
package de.ixnovo.kondad2.client.meldebogen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.kondad2.pojo.AbstractDefaultMeldebogenKey;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.CashFlow21PlanZeile;
import de.ixnovo.kondad2.pojo.CashFlowPlanZeile;
import de.ixnovo.kondad2.pojo.IBelegKopf;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.KonzernInterneVerrechnung;
import de.ixnovo.kondad2.pojo.MeldebogenC1;
import de.ixnovo.kondad2.pojo.MeldebogenC21;
import de.ixnovo.kondad2.pojo.MeldebogenC2K;
import de.ixnovo.kondad2.pojo.MeldebogenC2L;
import de.ixnovo.kondad2.pojo.MeldebogenC2X;
import de.ixnovo.kondad2.pojo.MeldebogenCFK;
import de.ixnovo.kondad2.pojo.MeldebogenK1Asp;
import de.ixnovo.kondad2.pojo.MeldebogenK1Asp1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Asp2;
import de.ixnovo.kondad2.pojo.MeldebogenK1Esp;
import de.ixnovo.kondad2.pojo.MeldebogenK1Esp1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Esp2;
import de.ixnovo.kondad2.pojo.MeldebogenK1Fvsp;
import de.ixnovo.kondad2.pojo.MeldebogenK1Fvsp1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Fvsp2;
import de.ixnovo.kondad2.pojo.MeldebogenK1Kor;
import de.ixnovo.kondad2.pojo.MeldebogenK1Pos1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Pos2;
import de.ixnovo.kondad2.pojo.MeldebogenK1Rsp;
import de.ixnovo.kondad2.pojo.MeldebogenK1Rsp1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Rsp2;
import de.ixnovo.kondad2.pojo.MeldebogenKa;
import de.ixnovo.kondad2.pojo.MeldebogenKu;
import de.ixnovo.kondad2.pojo.MeldebogenKurz;
import de.ixnovo.kondad2.pojo.MeldebogenKurzK;
import de.ixnovo.kondad2.pojo.MeldebogenL1;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.server.services.berechnungService.SymbKonten;
import de.ixnovo.kondad2.shared.comparator.KonsolidierungsjahrComparator;
import de.ixnovo.kondad2.shared.enumerations.AppMode;
import de.ixnovo.kondad2.shared.stringConverter.DefaultStringConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Prüft die Eingabe einer Meldebogenzeile
 */
public class MeldebogenValidator {
    
    /**
     * Field identifiers for error reporting: throwE passes each constant's name() to the
     * ServiceException, so renaming a constant changes the field name the caller receives.
     */
    private enum EA {
        konto,
        sh,
        vz,
        betrag,
        kontenSaldo,
        kzGegenbetrieb,
        bemerkung,
        poskonto,
        anlagenKonto,
        gegenKonto,
        afaKonto,
        spiegel,
        zeile,
        ursprungsjahr,
        
        /**
         * Fields of the MeldebogenKa asset row, flagged by the AfA and Buchwert checks.
         */
        afabeginn,
        nutzungsdauerJahr,
        nutzungsdauerMonat,
        buchwert,
        
        /**
         * Amount columns of the asset Spiegel rows (K1Asp and C2L), reported together when all of
         * them are zero.
         */
        AHK,
        AHP,
        VZU,
        VAB,
        VUM,
        KFA,
        KFP,
        ABS,
        ZUS,
        AAB,
        AUM,
        
        /**
         * Amount columns of the Rückstellung rows, all reported together by the
         * at-least-one-amount check.
         */
        RVJ,
        RVP,
        RZU,
        RIA,
        RAB,
        RZN,

        /**
         * Amount columns of the equity rows, all reported together by the at-least-one-amount
         * check.
         */
        SVJ,
        SVP,
        GV,
        RUE,
        AUS,
        JE,
        KAK,
        KAM,
        EAN,
        SON,

        /**
         * The three maturity columns used by both the Fvsp rows and the F side of the C2L transfer
         * sum.
         */
        kurzfristigeForderungen,
        mittelfristigeForderungen,
        langfristigeForderungen,

        /**
         * Account and position fields of the A and F sides of a C2L row, resolved separately by
         * positionAusBetriebsKonto.
         */
        akonto,
        aposkonto,
        fkonto,
        fposkonto;

    };

    /**
     * Prüft, ob eine Meldebogenzeile korrekt ist
     * @param sp {@link ServiceProvider}
     * @param context {@link ContextMeldebogenZeile}
     * @throws ServiceException wenn eine Fehler
     */
    public static void validate(ServiceProvider sp, ContextMeldebogenZeile context) throws ServiceException {
        // Notwendige Maps:
        // Spiegelkonten
        Map<String, Collection<String>> spiegelMap = new HashMap<>();
        // Keys are single letters for the Spiegel kinds, and values are the key sets of the
        // matching context maps, which are the allowed column codes. The overloads below look up
        // "E", "R", "F" and "V" to check a row's Spiegelspalte.
        spiegelMap.put("A", context.anlagenSpiegelMap.keySet());
        spiegelMap.put("F", context.forderungsSpiegelMap.keySet());
        spiegelMap.put("V", context.verbindlichkeitenSpiegelMap.keySet());
        spiegelMap.put("E", context.eigenkapitalSpiegelMap.keySet());
        spiegelMap.put("R", context.rueckstellungsSpiegelMap.keySet());

        // Perioden-Status
        PeriodenStatus periode = sp.getPeriodenService().getPeriodenStatus(context.mandant, context.editValue.getKonsolidierungsJahr(), context.editValue.getPeriode());

        // Bei Kon. interne Verrechnung
        // - Gegenbetrieb
        // - gültige Jahre
        String gegenBetrieb = null;
        // Only an intercompany voucher has a partner business. For any other voucher, null is
        // passed to the year lookup.
        if (context.belegKopf instanceof KonzernInterneVerrechnung)
            gegenBetrieb = ((KonzernInterneVerrechnung) context.belegKopf).getGegenBetrieb();
        // The comparator fixes the order of the set, so first() is the first year in that order.
        // The Spiegel checks use it to skip the column requirement for that year. If the service
        // returns no years, first() throws NoSuchElementException wherever it is reached.
        TreeSet<Konsolidierungsjahr> validJahre = new TreeSet<>(KonsolidierungsjahrComparator.getInstance());
        // Only the key set of the returned map is used. The other arguments load all ownership
        // shares, business years and consolidation years of the client for the service to
        // evaluate.
        validJahre.addAll(sp.getBerechnungService().getJahreFuerBetrieb(context.mandant,
            context.belegKopf.getBetrieb(),
            context.belegKopf.getBelegart(),
            gegenBetrieb,
            true,
            sp.getAnteileService().getAllEigentumsAnteile(context.mandant),
            sp.getBetriebService().getAllBetriebJahre(context.mandant),
            sp.getPeriodenService().getAllKonsolidierungsJahre(context.mandant)).keySet()
        );

        // From here on exactly one overload runs, chosen by the first instanceof test that
        // matches. If any type here were a subtype of one tested earlier, its own branch would
        // never be reached, so keep that in mind when reordering or adding cases.
        AbstractDefaultMeldebogenKey mb = context.editValue;

        // Row types without their own branch fall through to the final throwE, so every new
        // Meldebogen type needs a case here.
        if (mb instanceof MeldebogenL1)
            validate((MeldebogenL1)mb);
        else if (mb instanceof MeldebogenKurz)
            validate((MeldebogenKurz)mb);
        else if (mb instanceof MeldebogenKurzK)
            validate((MeldebogenKurzK)mb);
        else if (mb instanceof MeldebogenK1Pos1) {
            // In KR mode a K1Pos1 row only needs a valid Soll/Haben indicator. Otherwise it goes
            // through the full position lookup against the group chart of accounts.
            if (context.mandant.getAppmode() == AppMode.KR)
                validateKR((MeldebogenK1Pos1) mb, context.bkTree, context.mbPositionen);
            else
                validate((MeldebogenK1Pos1)mb, context.bkTree, context.konzernKontenMap);
        }
        else if (mb instanceof MeldebogenK1Pos2)
            validate((MeldebogenK1Pos2)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Kor)
            validate((MeldebogenK1Kor)mb, mb, context.bkTree, context.konzernKontenMap, context.mandant.getAppmode() != AppMode.KR);
        else if (mb instanceof MeldebogenK1Asp1)
            validate((MeldebogenK1Asp1)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Asp2)
            validate((MeldebogenK1Asp2)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Asp)
            validate((MeldebogenK1Asp)mb, mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Rsp1)
            validate((MeldebogenK1Rsp1)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Rsp2)
            validate((MeldebogenK1Rsp2)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Rsp)
            validate((MeldebogenK1Rsp)mb, mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Esp1)
            validate((MeldebogenK1Esp1)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Esp2)
            validate((MeldebogenK1Esp2)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Esp)
            validate((MeldebogenK1Esp)mb, mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Fvsp1)
            validate((MeldebogenK1Fvsp1) mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Fvsp2)
            validate((MeldebogenK1Fvsp2)mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenK1Fvsp)
            validate((MeldebogenK1Fvsp)mb, mb, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenKu)
            validate((MeldebogenKu) mb, context.belegKopf, context.konsJahr, validJahre, context.bkTree, context.konzernKontenMap, spiegelMap);
        else if (mb instanceof MeldebogenKa)
            validate(sp,(MeldebogenKa) mb, context.belegKopf, periode, context.konsJahr, validJahre, context.bkTree, context.anlagenKontenMap, context.gegenKontenMap, context.afaKontenMap,
                    spiegelMap);
        else if (mb instanceof MeldebogenC1)
            validate((MeldebogenC1) mb);
        else if (mb instanceof MeldebogenC21)
            validate((MeldebogenC21) mb, context.belegKopf, context.konsJahr, validJahre, context.bkTree, context.konzernKontenMap, spiegelMap);
        else if (mb instanceof MeldebogenC2X)
            validate(sp,(MeldebogenC2X) mb, periode, context.bkTree, context.konzernKontenMap);
        else if (mb instanceof MeldebogenC2K)
            validate(sp,(MeldebogenC2K) mb, context.belegKopf, periode, context.konsJahr, validJahre, context.bkTree, context.konzernKontenMap, spiegelMap);
        else if (mb instanceof MeldebogenC2L)
            validate((MeldebogenC2L) mb, context.bkTree, context.anlagenKontenMap, context.forderungsKontenMap);
        else if (mb instanceof MeldebogenCFK)
            validate((MeldebogenCFK) mb, context.cashFlowPlanZeilenMap, context.cashFlow21PlanZeilenMap);
        else
            throwE("Klasse ist nicht implementiert.");
    }

    /**
     * Überprüfung ob Meldebogen L1 in Ordnung ist
     * @param mb {@link MeldebogenL1}
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenL1 mb) throws ServiceException {
        // keine Prüfung
    }

    /**
     * Überprüfung ob Meldebogen KURZ in Ordnung ist
     * @param mb {@link MeldebogenKurz}
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenKurz mb) throws ServiceException {
        // A null or empty short account is rejected. A blank string of spaces passes this test
        // because isEmpty does not trim.
        if (mb.getKurzKonto() == null || mb.getKurzKonto().isEmpty()) {
            throwE("Kurzkonto erforderlich.", EA.konto);
        }
    }

    /**
     * Überprüfung ob Meldebogen KURZ Konzern-KR in Ordnung ist
     * @param mb {@link MeldebogenKurzK}
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenKurzK mb) throws ServiceException {
        if (mb.getKurzKonto() == null || mb.getKurzKonto().isEmpty()) {
            throwE("Kurzkonto erforderlich.", EA.konto);
        }
        // The indicator must be non-blank and must occur in "S;H".
        checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
        // compareTo ignores scale, so 0.00 also counts as missing. A null amount would throw
        // NullPointerException here rather than a ServiceException.
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0) {
            throwE("Betrag erforderlich.", EA.betrag);
        }
    }

    private static void validateKR(MeldebogenK1Pos1 mb, BetriebsKontenTree bkTree, List<AbstractDefaultMeldebogenKey> admkList) throws ServiceException {
        // Only the Soll/Haben indicator is checked in this mode. The tree and position list
        // parameters are not consulted.
        checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
    }

    /**
     * Überprüfung ob Meldebogen Saldenliste K1 in Ordnung
     * @param mb {@link MeldebogenK1Pos1}
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap {@link PositionenplanKonto}-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Pos1 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap) throws ServiceException {
        // The balance-list row is copied into a correction row so the shared correction overload
        // can run the position check. Passing mb as the reference means the amount-must-be-nonzero
        // rule does not apply, so a zero balance is accepted.
        MeldebogenK1Kor mk = new MeldebogenK1Kor();
        mk.setPm("+");
        mk.setKonto(mb.getKonto());
        mk.setPoskonto("");
        mk.setBuchungstext("");
        mk.setSh(mb.getSh());
        // The account balance stands in for the booking amount. It is not checked here because the
        // reference is a Pos1 row, not a correction.
        mk.setBetrag(mb.getKontenSaldo());
        validate(mk, mb, bkTree, konzernKontenMap, true);
    }

    /**
     * Überprüfung ob Meldebogen Saldenliste K2 in Ordnung
     * @param mb {@link MeldebogenK1Pos2}
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap {@link PositionenplanKonto}-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Pos2 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap) throws ServiceException {
        MeldebogenK1Kor mk = new MeldebogenK1Kor();
        mk.setPm("+");
        mk.setKonto("");
        mk.setPoskonto(mb.getPoskonto());
        mk.setBuchungstext("");
        // No Soll/Haben indicator is copied. That is consistent because a Pos2 reference skips the
        // S/H check in the shared overload, which would otherwise reject null.
        mk.setSh(null);
        mk.setBetrag(mb.getKontenSaldo());
        validate(mk, mb, bkTree, konzernKontenMap, true);
    }

    /**
     * Überprüfung ob Meldebogen Saldenliste Korrektur in Ordnung
     * @param mb {@link MeldebogenK1Kor}
     * @param mref Referenz-Meldebogen
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap {@link PositionenplanKonto}-Map
     * @param checkPosKonto wenn Kontonummer geprüft werden soll
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Kor mb, AbstractDefaultMeldebogenKey mref, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap, boolean checkPosKonto) throws ServiceException {
        // The position check is skipped only when the caller passes false, which happens for
        // correction rows in KR mode. positionAusBetriebsKonto returns null when neither an
        // account nor a position is given, which leads to "Position erforderlich".
        if (checkPosKonto) {
            String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
            // A resolved position that is not a key of the group chart is treated like a missing
            // one. The message then shows the typed position if there is one.
            PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
            if (ppk == null) {
                if (mb.getPoskonto() != null && !mb.getPoskonto().isEmpty()) {
                    throwE("Position \"" + mb.getPoskonto() + "\" ungültig.", EA.poskonto);
                } else {
                    throwE("Position erforderlich.", EA.poskonto);
                }
            }
        }
        // Rows from Pos1 or from a correction need S/H. Pos2 rows are exempt, which matches the
        // null S/H set by the Pos2 wrapper.
        if (mref instanceof MeldebogenK1Pos1 || mref instanceof MeldebogenK1Kor) {
            checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
        }
        // Only a real correction row must have a nonzero amount. Balance-list rows may carry zero.
        if (mref instanceof MeldebogenK1Kor) {
            if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0) {
                throwE("Betrag erforderlich.", EA.betrag);
            }
        }
    }

    /**
     * Überprüfung ob Meldebogen Anlage K1 in Ordnung
     * @param mb {@link MeldebogenK1Asp1}
     * @param bkTree {@link BetriebsKontenTree}
     * @param anlagenKontenMap Anlagenkonten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Asp1 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> anlagenKontenMap) throws ServiceException {
        // Both the konto-based and the position-based asset rows are copied into a K1Asp
        // correction with every amount column, so one overload does the checks. mref keeps the
        // original type to decide whether amounts are required.
        MeldebogenK1Asp mk = new MeldebogenK1Asp();
        mk.setPm("+");
        mk.setKonto(mb.getKonto());
        mk.setPoskonto("");
        mk.setAHK(mb.getAHK());
        mk.setAHP(mb.getAHP());
        mk.setVZU(mb.getVZU());
        mk.setVAB(mb.getVAB());
        mk.setVUM(mb.getVUM());
        mk.setKFA(mb.getKFA());
        mk.setKFP(mb.getKFP());
        mk.setABS(mb.getABS());
        mk.setZUS(mb.getZUS());
        mk.setAAB(mb.getAAB());
        mk.setAUM(mb.getAUM());
        mk.setTeilbeleg(mb.getTeilbeleg());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, anlagenKontenMap);
    }

    /**
     * Überprüfung ob Meldebogen Anlage K2 in Ordnung
     * @param mb {@link MeldebogenK1Asp2}
     * @param bkTree {@link BetriebsKontenTree}
     * @param anlagenKontenMap Anlagenkonten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Asp2 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> anlagenKontenMap) throws ServiceException {
        MeldebogenK1Asp mk = new MeldebogenK1Asp();
        mk.setPm("+");
        mk.setKonto("");
        mk.setPoskonto(mb.getPoskonto());
        mk.setAHK(mb.getAHK());
        mk.setAHP(mb.getAHP());
        mk.setVZU(mb.getVZU());
        mk.setVAB(mb.getVAB());
        mk.setVUM(mb.getVUM());
        mk.setKFA(mb.getKFA());
        mk.setKFP(mb.getKFP());
        mk.setABS(mb.getABS());
        mk.setZUS(mb.getZUS());
        mk.setAAB(mb.getAAB());
        mk.setAUM(mb.getAUM());
        mk.setTeilbeleg(mb.getTeilbeleg());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, anlagenKontenMap);
    }

    /**
     * Überprüfung ob Meldebogen Anlage Korrektur in Ordnung
     * @param mb {@link MeldebogenK1Asp}
     * @param mref Referenz-{@link MeldebogenK1Asp}
     * @param bkTree {@link BetriebsKontenTree}
     * @param anlagenKontenMap Anlagenkonten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Asp mb, AbstractDefaultMeldebogenKey mref, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> anlagenKontenMap) throws ServiceException {
        // Whichever of konto or position is given is resolved to a position. The result must be an
        // asset position in the asset chart, or the position field is flagged.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : anlagenKontenMap.get(position);
        if (ppk == null || !ppk.isAnlage()) {
            throwE("Anlagenposition erforderlich.", EA.poskonto);
        }
        // Asp1 and correction rows need at least one nonzero column among the eleven. Asp2 rows
        // may be all zero. When all are zero, every amount column is flagged at once.
        if (mref instanceof MeldebogenK1Asp1 || mref instanceof MeldebogenK1Asp) {
            if (mb.getAHK().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getAHP().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getVZU().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getVAB().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getVUM().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getKFA().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getKFP().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getABS().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getZUS().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getAAB().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getAUM().compareTo(BigDecimal.ZERO) == 0)
                throwE("Betrag erforderlich.", EA.AHK, EA.AHP, EA.VZU, EA.VAB, EA.VUM, EA.KFA, EA.KFP, EA.ABS, EA.ZUS, EA.AAB, EA.AUM);
        }
    }

    /**
     * Überprüfung ob Meldebogen Rückstellungen K1 in Ordnung
     * @param mb {@link MeldebogenK1Rsp1}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Rsp1 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        // Same copy pattern as the asset case: the Rückstellung columns and either konto or
        // position are moved into a K1Rsp correction row for the shared overload.
        MeldebogenK1Rsp mk = new MeldebogenK1Rsp();
        mk.setPm("+");
        mk.setKonto(mb.getKonto());
        mk.setPoskonto("");
        mk.setRVJ(mb.getRVJ());
        mk.setRVP(mb.getRVP());
        mk.setRZU(mb.getRZU());
        mk.setRIA(mb.getRIA());
        mk.setRAB(mb.getRAB());
        mk.setRZN(mb.getRZN());
        mk.setBuchungstext("");
        validate(mk,mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Rückstellungen K2 in Ordnung
     * @param mb {@link MeldebogenK1Rsp2}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Rsp2 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        MeldebogenK1Rsp mk = new MeldebogenK1Rsp();
        mk.setPm("+");
        mk.setKonto("");
        mk.setPoskonto(mb.getPoskonto());
        mk.setRVJ(mb.getRVJ());
        mk.setRVP(mb.getRVP());
        mk.setRZU(mb.getRZU());
        mk.setRIA(mb.getRIA());
        mk.setRAB(mb.getRAB());
        mk.setRZN(mb.getRZN());
        mk.setBuchungstext("");
        validate(mk,mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Rückstellungen Korrektur in Ordnung
     * @param mb {@link MeldebogenK1Rsp}
     * @param mref Referenz-{@link MeldebogenK1Rsp}
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Rsp mb, AbstractDefaultMeldebogenKey mref, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap) throws ServiceException {
        // The resolved position must exist in the passed map and be a Rückstellung position. A
        // null position and a non-provision position give the same message.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
        if (ppk == null || !ppk.isRueckstellung()) {
            throwE("Rückstellungsposition erforderlich.", EA.poskonto);
        }
        // Rsp1 and correction rows need at least one nonzero of the six provision columns. Rsp2
        // rows skip this rule.
        if (mref instanceof MeldebogenK1Rsp1 || mref instanceof MeldebogenK1Rsp) {
            if (mb.getRVJ().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRVP().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRZU().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRIA().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRAB().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRZN().compareTo(BigDecimal.ZERO) == 0)
                throwE("Betrag erforderlich.", EA.RVJ, EA.RVP, EA.RZU, EA.RIA, EA.RAB, EA.RZN);
        }
    }

    /**
     * Überprüfung ob Meldebogen Eigenkapital K1 in Ordnung
     * @param mb {@link MeldebogenK1Esp1}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Esp1 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        // Copies the ten equity columns and the account into a K1Esp correction row so the equity
        // overload checks konto-based and position-based rows the same way.
        MeldebogenK1Esp mk = new MeldebogenK1Esp();
        mk.setPm("+");
        mk.setKonto(mb.getKonto());
        mk.setPoskonto("");
        mk.setSVJ(mb.getSVJ());
        mk.setSVP(mb.getSVP());
        mk.setGV(mb.getGV());
        mk.setRUE(mb.getRUE());
        mk.setAUS(mb.getAUS());
        mk.setJE(mb.getJE());
        mk.setKAK(mb.getKAK());
        mk.setKAM(mb.getKAM());
        mk.setEAN(mb.getEAN());
        mk.setSON(mb.getSON());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Eigenkapital K2 in Ordnung
     * @param mb {@link MeldebogenK1Esp2}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Esp2 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        MeldebogenK1Esp mk = new MeldebogenK1Esp();
        mk.setPm("+");
        mk.setKonto("");
        mk.setPoskonto(mb.getPoskonto());
        mk.setSVJ(mb.getSVJ());
        mk.setSVP(mb.getSVP());
        mk.setGV(mb.getGV());
        mk.setRUE(mb.getRUE());
        mk.setAUS(mb.getAUS());
        mk.setJE(mb.getJE());
        mk.setKAK(mb.getKAK());
        mk.setKAM(mb.getKAM());
        mk.setEAN(mb.getEAN());
        mk.setSON(mb.getSON());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Eigenkapital Korrektur in Ordnung
     * @param mb {@link MeldebogenK1Esp}
     * @param mref Referenz-{@link MeldebogenK1Esp}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Esp mb, AbstractDefaultMeldebogenKey mref, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        // The position must resolve, exist in the map and be an equity position. Otherwise the
        // position field is flagged.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : kontoMap.get(position);
        if (ppk == null || !ppk.isEigenkapital()) {
            throwE("Eigenkapitalposition erforderlich.", EA.poskonto);
        }
        // Esp1 and correction rows need at least one nonzero equity column. For example, all ten
        // columns at 0 raise "Betrag erforderlich" on all ten fields, while SVJ = 5 alone is
        // enough.
        if (mref instanceof MeldebogenK1Esp1 || mref instanceof MeldebogenK1Esp) {
            if (mb.getSVJ().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getSVP().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getGV().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getRUE().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getAUS().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getJE().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getKAK().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getKAM().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getEAN().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getSON().compareTo(BigDecimal.ZERO) == 0)
                throwE("Betrag erforderlich.", EA.SVJ, EA.SVP, EA.GV, EA.RUE, EA.AUS, EA.JE, EA.KAK, EA.KAM, EA.EAN, EA.SON);
        }
    }

    /**
     * Überprüfung ob Meldebogen Forderungen und Verbindlichkeiten K1 in Ordnung
     * @param mb {@link MeldebogenK1Fvsp1}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Fvsp1 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        // Only the three maturity columns are copied, with the account and an empty position, so
        // the Fvsp overload resolves the account through the tree.
        MeldebogenK1Fvsp mk = new MeldebogenK1Fvsp();
        mk.setPm("+");
        mk.setKonto(mb.getKonto());
        mk.setPoskonto("");
        mk.setKurzfristigeForderungen(mb.getKurzfristigeForderungen());
        mk.setMittelfristigeForderungen(mb.getMittelfristigeForderungen());
        mk.setLangfristigeForderungen(mb.getLangfristigeForderungen());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Forderungen und Verbindlichkeiten K2 in Ordnung
     * @param mb {@link MeldebogenK1Fvsp2}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Fvsp2 mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        MeldebogenK1Fvsp mk = new MeldebogenK1Fvsp();
        mk.setPm("+");
        mk.setKonto("");
        mk.setPoskonto(mb.getPoskonto());
        mk.setKurzfristigeForderungen(mb.getKurzfristigeForderungen());
        mk.setMittelfristigeForderungen(mb.getMittelfristigeForderungen());
        mk.setLangfristigeForderungen(mb.getLangfristigeForderungen());
        mk.setBuchungstext("");
        validate(mk, mb, bkTree, kontoMap);
    }

    /**
     * Überprüfung ob Meldebogen Forderungen und Verbindlichkeiten Korrektur in Ordnung
     * @param mb {@link MeldebogenK1Fvsp}
     * @param mref Referenz-{@link MeldebogenK1Fvsp}
     * @param bkTree {@link BetriebsKontenTree}
     * @param kontoMap Konten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenK1Fvsp mb, AbstractDefaultMeldebogenKey mref, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> kontoMap) throws ServiceException {
        // A position that is either a Forderung or a Verbindlichkeit is accepted. Anything else,
        // or an unknown position, is rejected.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : kontoMap.get(position);
        if (ppk == null || (!ppk.isForderung() && !ppk.isVerbindlichkeit())) {
            throwE("Forderungs- bzw. Verbindlichkeitenposition erforderlich.", EA.poskonto);
        }
        if (mref instanceof MeldebogenK1Fvsp1 || mref instanceof MeldebogenK1Fvsp) {
            // Fvsp1 and correction rows need at least one nonzero maturity column. Fvsp2 rows skip
            // this rule.
            if (mb.getKurzfristigeForderungen().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getMittelfristigeForderungen().compareTo(BigDecimal.ZERO) == 0 &&
                    mb.getLangfristigeForderungen().compareTo(BigDecimal.ZERO) == 0)
                throwE("Betrag erforderlich.", EA.kurzfristigeForderungen, EA.mittelfristigeForderungen, EA.langfristigeForderungen);
        }
    }

    /**
     * Überprüfung ob Meldebogen Summe in Ordnung
     * @param mb {@link MeldebogenKu}
     * @param belegKopf {@link IBelegKopf}
     * @param jahr {@link Konsolidierungsjahr}
     * @param validJahre {@link TreeSet} der gültigen Jahre (Bei KiV)
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap Konzern-Kontenplan
     * @param spiegelMap SpiegelMap
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenKu mb, IBelegKopf belegKopf, Konsolidierungsjahr jahr, TreeSet<Konsolidierungsjahr> validJahre, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap, Map<String, Collection<String>> spiegelMap) throws ServiceException {
        // The row may name a company account, a group position, or both (which must agree). The
        // resolved position must exist in the group chart.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
        if (ppk == null) {
            if (mb.getPoskonto() != null && !mb.getPoskonto().isEmpty()) {
                throwE("Position \"" + mb.getPoskonto() + "\" ungültig.", EA.poskonto);
            } else {
                throwE("Position erforderlich.", EA.poskonto);
            }
        }
        // A position without a Soll/Haben type cannot be booked. This is tested after the null
        // check above, which relies on throwE always throwing.
        if (ppk.getShkz() == null)
            throwE("Unbekannte Positionen-Art: " + position, EA.poskonto);
        // A substring test on the semicolon list, so the Teilbeleg "C8AU" or "C8BU" matches. For
        // those, a position whose cfart is "JA" is refused.
        if (";C8AU;C8BU;".contains(mb.getTeilbeleg()) && ppk.getCfart().equals("JA"))
            throwE("Position \"" + position + "\" nicht manuell bebuchbar.", EA.poskonto);
        // Positions whose calculation rule is a key of symb_JE_GVOR are computed, not booked, so
        // they are refused here. The same test recurs in most overloads.
        if (SymbKonten.symb_JE_GVOR.keySet().contains(ppk.getRechenvorschrift()))
            throwE("Position \"" + position + "\" nicht manuell bebuchbar.", EA.poskonto);
        // Asset positions have their own data sheet (MeldebogenKa), so they are rejected in a sum
        // row.
        if (ppk.isAnlage())
            throwE("Für Anlagen bitte Anlagendatenblatt verwenden.", EA.poskonto);

        // The Spiegel column is only demanded when the row's year is not the first valid year.
        // Each kind is checked independently, so a position with several kinds must have one
        // column code that is valid in every required set.
        if (!validJahre.first().getKonsolidierungsJahr().equals(mb.getKonsolidierungsJahr())) {
            // The column is required only when the position has the kind and the consolidation
            // year has the matching Spiegel flag set. The code must then be a key of the matching
            // Spiegel map.
            if (ppk.isEigenkapital() && jahr.isKzEigenkapitalspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty())
                    throwE("Eigenkapitalspiegel erforderlich.", EA.spiegel);
                Collection<String> eSpiegel = spiegelMap.get("E");
                if (!eSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Eigenkapitalspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isRueckstellung() && jahr.isKzRueckstellungsspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty())
                    throwE("Rückstellungsspiegel erforderlich.", EA.spiegel);
                Collection<String> rSpiegel = spiegelMap.get("R");
                if (!rSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Rückstellungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isForderung() && jahr.isKzForderungsspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty())
                    throwE("Forderungsspiegel erforderlich.", EA.spiegel);
                Collection<String> fSpiegel = spiegelMap.get("F");
                if (!fSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Forderungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isVerbindlichkeit() && jahr.isKzVerbindlichkeitenspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty())
                    throwE("Verbindlichkeitenspiegel erforderlich.", EA.spiegel);
                Collection<String> vSpiegel = spiegelMap.get("V");
                if (!vSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Verbindlichkeitenspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
        }
        // Sign, amount and origin-year checks run only after the position and Spiegel checks have
        // passed, so a row with several faults reports the position error first.
        checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0)
            throwE("Betrag erforderlich.", EA.betrag);
        // Only the K3U Teilbeleg has an origin year to check. It may be empty, but if given it
        // must be numeric and not after the row's year.
        if (mb.getTeilbeleg().equals("K3U"))
            checkUrsprungsJahr(mb.getUrsprungsjahr(), mb.getKonsolidierungsJahr());
    }

    /**
     * Überprüfung ob Meldebogen Anlage in Ordnung
     * @param sp {@link ServiceProvider}
     * @param mb {@link MeldebogenKa}
     * @param belegKopf {@link IBelegKopf}
     * @param periode aktueller {@link PeriodenStatus}
     * @param jahr {@link Konsolidierungsjahr}
     * @param validJahre {@link TreeSet} der gültigen Jahre (Bei KiV)
     * @param bkTree {@link BetriebsKontenTree}
     * @param anlagenKontenMap Anlagenkonten-Map
     * @param gegenKontenMap Gegenkonten-Map
     * @param afaKontenMap AfA-Konten-Map
     * @param spiegelMap SpiegelMap
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(ServiceProvider sp, MeldebogenKa mb, IBelegKopf belegKopf, PeriodenStatus periode, Konsolidierungsjahr jahr, TreeSet<Konsolidierungsjahr> validJahre, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> anlagenKontenMap, Map<String, PositionenplanKonto> gegenKontenMap, Map<String, PositionenplanKonto> afaKontenMap, Map<String, Collection<String>> spiegelMap) throws ServiceException {
        // Unlike the sum row, the asset row carries an explicit sign that must be + or -.
        checkPresent(mb.getPm(), "Vorzeichen", "+;-", EA.vz);

        PositionenplanKonto ppkanl;
        // The asset position is looked up directly in the asset map with no company account. An
        // empty field leaves ppkanl null.
        if (mb.getAnlagenKonto() != null && !mb.getAnlagenKonto().isEmpty()) {
            ppkanl = anlagenKontenMap.get(mb.getAnlagenKonto());
        } else {
            ppkanl = null;
        }

        // Distinguishes a typed but unknown position from an empty field, so the message either
        // quotes the entry or says it is required.
        if (ppkanl == null)
            if (mb.getAnlagenKonto() != null && !mb.getAnlagenKonto().isEmpty()) {
                throwE("Anlagenposition \"" + mb.getAnlagenKonto() + "\" ungültig.", EA.anlagenKonto);
            } else
                throwE("Anlagenposition erforderlich.", EA.anlagenKonto);
        PositionenplanKonto ppkgeg = null;
        // Same substring and cfart rule as the sum row, but for the C8AA and C8BA Teilbelege.
        if (";C8AA;C8BA;".contains(mb.getTeilbeleg()) && ppkanl.getCfart().equals("JA"))
            throwE("Anlagenposition \"" + mb.getAnlagenKonto() + "\" nicht manuell bebuchbar.", EA.anlagenKonto);
        if (SymbKonten.symb_JE_GVOR.keySet().contains(ppkanl.getRechenvorschrift()))
            throwE("Anlagenposition \"" + mb.getAnlagenKonto() + "\" nicht manuell bebuchbar.", EA.anlagenKonto);
        // Chooses rules by the position's kind. Assets refuse the Vorgang codes X, A and B.
        // Receivables and payables, and equity and provisions, depend on the calculation version.
        // Anything else must at least be a balance-sheet position.
        if (ppkanl.isAnlage()) {
            // Vorgang X, A oder B ist bei Anlagen nicht zulässig
            if (mb.getVorgang() != null && !mb.getVorgang().trim().isEmpty() && ";X;A;B;".contains(mb.getVorgang()))
                throwE("Falscher Vorgang für Anlage.", EA.anlagenKonto);
        } else if (ppkanl.isForderung() || ppkanl.isVerbindlichkeit()) {
            // defaulted replaces a period version of 0 with the service's current version. From
            // version 120 on, receivable and payable positions are refused here. For example,
            // version 119 passes and 120 fails.
            if (defaulted(sp, periode.getBerechnungsversion()) >= 120)
                throwE("Hier keine Forderungen und Verbindlichkeiten.", EA.anlagenKonto);
        } else if (ppkanl.isEigenkapital() || ppkanl.isRueckstellung()) {
            // Equity and provision positions stay allowed up to version 160 and are refused from
            // 161 on. Note the strict comparison, unlike the 120 threshold above.
            if (defaulted(sp, periode.getBerechnungsversion()) > 160)
                throwE("Hier keine Eigenkapital- oder Rückstellungskonten.", EA.anlagenKonto);
        } else if (!ppkanl.isBilanz()) {
            throwE("Keine zulässige Bilanzposition.", EA.anlagenKonto);
        }

        // The offsetting position is optional. When given, it must exist in the Gegenkonten map
        // and be manually bookable, and it may trigger the same Spiegel rules as the sum row.
        if (mb.getAktivierungsGegenKonto() != null && !mb.getAktivierungsGegenKonto().isEmpty()) {
            ppkgeg = gegenKontenMap.get(mb.getAktivierungsGegenKonto());
            if (ppkgeg == null) {
                throwE("Gegenposition \"" + mb.getAktivierungsGegenKonto() + "\" ungültig.", EA.gegenKonto);
            }
            if (";C8AA;C8BA;".contains(mb.getTeilbeleg()) && ppkgeg.getCfart().equals("JA"))
                throwE("Gegenposition \"" + mb.getAktivierungsGegenKonto() + "\" ungültig.", EA.gegenKonto);
            if (SymbKonten.symb_JE_GVOR.keySet().contains(ppkgeg.getRechenvorschrift()))
                throwE("Gegenposition \"" + mb.getAktivierungsGegenKonto() + "\" nicht manuell bebuchbar.", EA.gegenKonto);

            // Skipped in the first valid year, as in the sum row. Here the kind of the offsetting
            // position, not the asset position, decides which Spiegel column is required.
            if (!validJahre.first().getKonsolidierungsJahr().equals(mb.getKonsolidierungsJahr())) {
                if (ppkgeg.isEigenkapital() && jahr.isKzEigenkapitalspiegel()) {
                    if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().length() == 0) {
                        throwE("Eigenkapitalspiegel erforderlich.", EA.spiegel);
                    }
                    Collection<String> eSpiegel = spiegelMap.get("E");
                    if (!eSpiegel.contains(mb.getSpiegelSpalte())) {
                        throwE("Eigenkapitalspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
                    }
                }
                if (ppkgeg.isRueckstellung() && jahr.isKzRueckstellungsspiegel()) {
                    if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                        throwE("Rückstellungsspiegel erforderlich.", EA.spiegel);
                    }
                    Collection<String> rSpiegel = spiegelMap.get("R");
                    if (!rSpiegel.contains(mb.getSpiegelSpalte())) {
                        throwE("Rückstellungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
                    }
                }
                if (ppkgeg.isForderung() && jahr.isKzForderungsspiegel()) {
                    if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                        throwE("Forderungsspiegel erforderlich.", EA.spiegel);
                    }
                    Collection<String> fSpiegel = spiegelMap.get("F");
                    if (!fSpiegel.contains(mb.getSpiegelSpalte())) {
                        throwE("Forderungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
                    }
                }
                if (ppkgeg.isVerbindlichkeit() && jahr.isKzVerbindlichkeitenspiegel()) {
                    if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                        throwE("Verbindlichkeitenspiegel erforderlich.", EA.spiegel);
                    }
                    Collection<String> vSpiegel = spiegelMap.get("V");
                    if (!vSpiegel.contains(mb.getSpiegelSpalte())) {
                        throwE("Verbindlichkeitenspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
                    }
                } else if (ppkgeg.isAnlage()) {
                    // An asset offsetting position is refused only in this else branch, which is
                    // reached when the position is not a Verbindlichkeit with the payables Spiegel
                    // flag set.
                    throwE("Gegenposition kann keine Anlagenpostion sein.", EA.gegenKonto);
                }
            }
        }

        // The partner indicator is only checked for Teilbelege starting with "C2" and only when an
        // offsetting position was given.
        if (ppkgeg != null) {
            String kzGeg;
            // Nur bei Teilbelegen C2...
            if (mb.getTeilbeleg().startsWith("C2")) {
                // Derives the expected partner side. Capitalized own work expects "V", a C2A
                // Teilbeleg expects "B", and C2B expects "A". Any other C2 Teilbeleg gives "-",
                // which leaves only the general check.
                if (ppkgeg.isAktivierteEigenleistung()) {
                    kzGeg = "V";
                } else if (mb.getTeilbeleg().startsWith("C2A")) {
                    kzGeg = "B";
                } else if (mb.getTeilbeleg().startsWith("C2B")) {
                    kzGeg = "A";
                } else {
                    kzGeg = "-";
                }

                // First the indicator must be non-blank and one of A, B, X, V or ü. The branches
                // below narrow that set according to the position kind and the expected side.
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;B;X;V;ü", EA.kzGegenbetrieb); // hier kein Leerzeichen ' '
                // Worked case: Teilbeleg "C2A…" with a receivable offset gives kzGeg "B", so only
                // B, X or ü pass. An Aufwand offset would instead allow B, X or V.
                if (isPartnerFaehigeBilanzPosition(ppkgeg)) {
                    // Kennzeichen muss 'A', 'X' oder 'ü' sein
                    if (kzGeg.equals("A")) {
                        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;X;ü", EA.kzGegenbetrieb);
                    }
                    // Kennzeichen muss 'B', 'X' oder 'ü' sein
                    else if (kzGeg.equals("B")) {
                        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "B;X;ü", EA.kzGegenbetrieb);
                    }
                } else if (ppkgeg.isAufwand() || ppkgeg.isErtrag()) {
                    // Kennzeichen muss 'V' oder 'X' sein
                    if (kzGeg.equals("V")) {
                        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "V;X", EA.kzGegenbetrieb);
                    }
                    // Kennzeichen muss 'A', 'X' oder 'V' sein
                    else if (kzGeg.equals("A")) {
                        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;X;V", EA.kzGegenbetrieb);

                    }
                    // Kennzeichen muss 'B', 'X' oder 'V' sein
                    else if (kzGeg.equals("B")) {
                        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "B;X;V", EA.kzGegenbetrieb);
                    }
                } else {
                    // An offsetting position that is neither partner-capable nor Aufwand/Ertrag
                    // allows only X, whatever kzGeg was derived.
                    checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "X", EA.kzGegenbetrieb);
                }
            }
        }

        // The AfA position is optional. If given, it must exist, be manually bookable and be an
        // expense or income position. Only then are the depreciation start and useful life
        // required.
        if (mb.getAfaKonto() != null && !mb.getAfaKonto().isEmpty()) {
            PositionenplanKonto ppkafa = afaKontenMap.get(mb.getAfaKonto());
            if (ppkafa == null) {
                throwE("Afa-Position\"" + mb.getAfaKonto() + "\" ungültig.", EA.afaKonto);
            } else {
                if (";C8AA;C8BA;".contains(mb.getTeilbeleg()) && ppkafa.getCfart().equals("JA"))
                    throwE("AfA-Position nicht manuell bebuchbar", EA.afaKonto);
                else if (SymbKonten.symb_JE_GVOR.keySet().contains(ppkafa.getRechenvorschrift()))
                    throwE("AfA-Position nicht manuell bebuchbar", EA.afaKonto);
                if (!ppkafa.isAufwand() && !ppkafa.isErtrag())
                    throwE("AfA-Postion muss Aufwands- oder Ertragsposition sein.", EA.afaKonto);
                else {
                    if (mb.getAfaBeginn() == null) {
                        throwE("AfA-Beginn erforderlich.", EA.afabeginn);
                    }
                    // Useful life is counted in months. For example, 2 years and 6 months gives
                    // 2*12+6 = 30, which passes, while 0 and 0 fails and flags both fields.
                    if (mb.getNutzungsdauerJahr().intValue() * 12 + mb.getNutzungsdauerMonat().intValue() <= 0) {
                        throwE("Nutzungsdauer erforderlich.", EA.nutzungsdauerJahr, EA.nutzungsdauerMonat);
                    }
                }
            }
        }

        // Every asset row needs a nonzero AHK or book value, whether or not an AfA position is
        // set.
        if (mb.getBuchwert().compareTo(BigDecimal.ZERO) == 0)
            throwE("AHK- bzw. Buchwert erforderlich.", EA.buchwert);

        // Only the K3A Teilbeleg carries an origin year to check.
        if (mb.getTeilbeleg().equals("K3A"))
            checkUrsprungsJahr(mb.getUrsprungsjahr(), mb.getKonsolidierungsJahr());
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow-Verprobung in Ordnung
     * @param mb {@link MeldebogenC1}
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenC1 mb) throws ServiceException {
        // keine Prüfung
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow in Ordnung
     * @param mb {@link MeldebogenC21}
     * @param belegKopf {@link IBelegKopf}
     * @param jahr {@link Konsolidierungsjahr}
     * @param validJahre {@link TreeSet} der gültigen Jahre (Bei KiV)
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap Konzern-Kontenplan
     * @param spiegelMap SpiegelMap
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenC21 mb, IBelegKopf belegKopf, Konsolidierungsjahr jahr, TreeSet<Konsolidierungsjahr> validJahre, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap, Map<String, Collection<String>> spiegelMap) throws ServiceException {
        // Resolves and looks up the position as in the sum row. Afterwards ppk is non-null because
        // throwE always throws.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
        if (ppk == null)
            if (mb.getPoskonto() != null && !mb.getPoskonto().isEmpty())
                throwE("Position \"" + mb.getPoskonto() + "\" ungültig.", EA.poskonto);
            else
                throwE("Position erforderlich.", EA.poskonto);

        if (SymbKonten.symb_JE_GVOR.keySet().contains(ppk.getRechenvorschrift()))
            throwE("Position \"" + position + "\" nicht manuell bebuchbar.", EA.poskonto);
        // The fourth character of the Teilbeleg selects the rule: "F" needs a partner-capable
        // balance position, and "A" needs an expense, income or accrual position. Any other letter
        // adds no kind check. A Teilbeleg shorter than four characters makes substring throw
        // StringIndexOutOfBoundsException.
        if (mb.getTeilbeleg().substring(3, 4).equals("F")) {
            if (!isPartnerFaehigeBilanzPosition(ppk))
                throwE("Position \"" + position + "\" ist keine zulässige Bilanzposition.", EA.poskonto);
        } else if (mb.getTeilbeleg().substring(3, 4).equals("A")) {
            // All four kinds count, so a position that is only an ARA passes just like an expense
            // position.
            if (!ppk.isAufwand() && !ppk.isARA() && !ppk.isErtrag() && !ppk.isPRA())
                throwE("Position \"" + position + "\" ist keine Aufwands-/Ertrags- oder RAP-Position.", EA.poskonto);
        }
        checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0)
            throwE("Betrag erforderlich.", EA.betrag);
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow Liquide Mittel in Ordnung
     * @param sp {@link ServiceProvider}
     * @param mb {@link MeldebogenC2X}
     * @param periode {@link PeriodenStatus}
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap Konzern-Kontenplan
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(ServiceProvider sp, MeldebogenC2X mb, PeriodenStatus periode, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap) throws ServiceException {
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
        if (ppk == null)
            if (mb.getPoskonto() != null && !mb.getPoskonto().isEmpty())
                throwE("Position \"" + mb.getPoskonto() + "\" ungültig.", EA.poskonto);
            else
                throwE("Position erforderlich.", EA.poskonto);

        if (SymbKonten.symb_JE_GVOR.keySet().contains(ppk.getRechenvorschrift()))
            throwE("Position \"" + position + "\" nicht manuell bebuchbar.", EA.poskonto);
        // Accepts assets and Sonderposten. Inventory is also accepted from calculation version 210
        // on. For example, an inventory position passes at version 210 but fails at 200, and the
        // message then includes client, year, period and effective version.
        if (!ppk.isAnlage() && !ppk.isSonderposten())
            if (defaulted(sp, periode.getBerechnungsversion()) < 210 || !ppk.isVorrat())
                throwE("Position \"" + position + "\" ist keine Vermögensposition." + "(" + periode.getMandant() + "/" + periode.getKonsolidierungsJahr() + "/" + periode.getPeriode() + "/" + defaulted(sp, periode.getBerechnungsversion()) + ")", EA.poskonto);

        // This row type keeps its S/H indicator in getSollHabenKz rather than getSh.
        checkPresent(mb.getSollHabenKz(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0)
            throwE("Betrag erforderlich.", EA.betrag);
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow Korrektur in Ordnung
     * @param sp {@link ServiceProvider}
     * @param mb {@link MeldebogenC2K}
     * @param belegKopf {@link IBelegKopf}
     * @param periode {@link PeriodenStatus}
     * @param jahr {@link Konsolidierungsjahr}
     * @param validJahre {@link TreeSet} der gültigen Jahre (Bei KiV)
     * @param bkTree {@link BetriebsKontenTree}
     * @param konzernKontenMap Konzern-Kontenplan
     * @param spiegelMap SpiegelMap
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(ServiceProvider sp, MeldebogenC2K mb, IBelegKopf belegKopf, PeriodenStatus periode, Konsolidierungsjahr jahr, TreeSet<Konsolidierungsjahr> validJahre, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> konzernKontenMap, Map<String, Collection<String>> spiegelMap) throws ServiceException {
        // Position resolution, bookability, the asset exclusion and the Spiegel rules are the same
        // as for the sum row. The partner indicator rules then follow.
        String position = positionAusBetriebsKonto(mb.getKonto(), EA.konto, mb.getPoskonto(), EA.poskonto, bkTree);
        PositionenplanKonto ppk = position == null ? null : konzernKontenMap.get(position);
        if (ppk == null)
            if (mb.getPoskonto() != null && !mb.getPoskonto().isEmpty())
                throwE("Position \"" + mb.getPoskonto() + "\" ungültig.", EA.poskonto);
            else
                throwE("Position erforderlich.", EA.poskonto);

        if (SymbKonten.symb_JE_GVOR.keySet().contains(ppk.getRechenvorschrift()))
            throwE("Position \"" + position + "\" nicht manuell bebuchbar.", EA.poskonto);
        if (ppk.isAnlage())
            throwE("Für Anlagen bitte Anlagendatenblatt verwenden.", EA.poskonto);

        // Spiegel columns are required only outside the first valid year, one check per applicable
        // kind, against the matching set in spiegelMap.
        if (!validJahre.first().getKonsolidierungsJahr().equals(mb.getKonsolidierungsJahr())) {
            if (ppk.isEigenkapital() && jahr.isKzEigenkapitalspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty())
                    throwE("Eigenkapitalspiegel erforderlich.", EA.spiegel);
                Collection<String> eSpiegel = spiegelMap.get("E");
                if (!eSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Eigenkapitalspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isRueckstellung() && jahr.isKzRueckstellungsspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                    throwE("Rückstellungsspiegel erforderlich.", EA.spiegel);
                }
                Collection<String> rSpiegel = spiegelMap.get("R");
                if (!rSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Rückstellungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isForderung() && jahr.isKzForderungsspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                    throwE("Forderungsspiegel erforderlich.", EA.spiegel);
                }
                Collection<String> fSpiegel = spiegelMap.get("F");
                if (!fSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Forderungsspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
            if (ppk.isVerbindlichkeit() && jahr.isKzVerbindlichkeitenspiegel()) {
                if (mb.getSpiegelSpalte() == null || mb.getSpiegelSpalte().isEmpty()) {
                    throwE("Verbindlichkeitenspiegel erforderlich.", EA.spiegel);
                }
                Collection<String> vSpiegel = spiegelMap.get("V");
                if (!vSpiegel.contains(mb.getSpiegelSpalte()))
                    throwE("Verbindlichkeitenspiegel \"" + mb.getSpiegelSpalte() + "\" ungültig.", EA.spiegel);
            }
        }

        // Derives the expected partner side. Capitalized own work expects "V". From version 210,
        // inventory also expects "V". Otherwise the third Teilbeleg character "A" expects "B" and
        // "B" expects "A", and any other character gives "-".
        String kzGegenBetrieb;
        if (ppk.isAktivierteEigenleistung()) {
            kzGegenBetrieb = "V";
        } else if (defaulted(sp, periode.getBerechnungsversion()) >= 210 && ppk.isVorrat()) {
            kzGegenBetrieb = "V";
        } else if (mb.getTeilbeleg().substring(2, 3).equals("A")) {
            kzGegenBetrieb = "B";
        } else if (mb.getTeilbeleg().substring(2, 3).equals("B")) {
            kzGegenBetrieb = "A";
        } else {
            kzGegenBetrieb = "-";
        }

        // The broad check on the partner indicator comes before the sign and amount checks. The
        // narrowed check by position kind runs only after all three have passed.
        checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;B;X;V;ü", EA.kzGegenbetrieb); // hier kein Leerzeichen ' '
        checkPresent(mb.getPm(), "Vorzeichen", "+;-", EA.vz);
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0)
            throwE("Betrag erforderlich.", EA.betrag);

        // Partner-capable positions restrict only the A and B cases. With "V" or "-" the broad
        // list from above is all that applies.
        if (isPartnerFaehigeBilanzPosition(ppk)) {
            // Kennzeichen muss 'A', 'X' oder 'ü' sein
            if (kzGegenBetrieb.equals("A")) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;X;ü", EA.kzGegenbetrieb);
            }
            // Kennzeichen muss 'B', 'X' oder 'ü' sein
            else if (kzGegenBetrieb.equals("B")) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "B;X;ü", EA.kzGegenbetrieb);
            }
        } else if (ppk.isAufwand() || ppk.isErtrag()) {
            // Kennzeichen muss 'V' oder 'X' sein
            if (kzGegenBetrieb.equals("V")) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "V;X", EA.kzGegenbetrieb);
            }
            // Kennzeichen muss 'A', 'X' oder 'V' sein
            else if (kzGegenBetrieb.equals("A")) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "A;X;V", EA.kzGegenbetrieb);

            }
            // Kennzeichen muss 'B', 'X' oder 'V' sein
            else if (kzGegenBetrieb.equals("B")) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "B;X;V", EA.kzGegenbetrieb);
            }
        } else {
            // Positions that are neither partner-capable nor Aufwand/Ertrag allow V or X when they
            // are inventory from version 210 on, and otherwise only X.
            if (defaulted(sp, periode.getBerechnungsversion()) >= 210 && ppk.isVorrat()) {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "V;X", EA.kzGegenbetrieb);
            } else {
                checkPresent(mb.getKzGegenbetrieb(), "Kennzeichen Gegenbetrieb", "X", EA.kzGegenbetrieb);
            }
        }
        // The S/H indicator is checked last, so any partner-indicator error is reported before a
        // missing S/H.
        checkPresent(mb.getSh(), "Soll-/Haben-Kennzeichen", "S;H", EA.sh);
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow Umbuchung in Ordnung
     * @param mb {@link MeldebogenC2L}
     * @param bkTree {@link BetriebsKontenTree}
     * @param anlagenKontenMap Anlagenkonten-Map
     * @param forderungsKontenMap Forderungskonten-Map
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenC2L mb, BetriebsKontenTree bkTree, Map<String, PositionenplanKonto> anlagenKontenMap, Map<String, PositionenplanKonto> forderungsKontenMap) throws ServiceException {
        // Both sides of the transfer are resolved independently. The A side must be an asset or
        // Sonderposten position from the asset map, and the F side a receivable or payable
        // position from the receivables map.
        String position_a = positionAusBetriebsKonto(mb.getAkonto(), EA.akonto, mb.getAposkonto(), EA.aposkonto, bkTree);
        PositionenplanKonto ppk_a = position_a == null ? null : anlagenKontenMap.get(position_a);
        if (ppk_a == null)
            if (mb.getAposkonto() != null && !mb.getAposkonto().isEmpty())
                throwE("A-Position \"" + mb.getAposkonto() + "\" ungültig.", EA.aposkonto);
            else
                throwE("A-Position erforderlich.", EA.aposkonto);
        if (ppk_a.getShkz() == null)
            throwE("Unbekannte Positionen-Art: " + position_a, EA.aposkonto);
        if (!ppk_a.isAnlage() && !ppk_a.isSonderposten())
            throwE("A-Position \"" + position_a + "\" ist keine Anlagenposition.", EA.aposkonto);

        // Signed sum of nine asset columns: AHK + VZU − VAB + VUM − KFA − ABS + ZUS + AAB − AUM.
        // AHP and KFP are not part of it.
        BigDecimal summe_a = BigDecimal.ZERO;
        summe_a = summe_a.add(mb.getAHK());
        summe_a = summe_a.add(mb.getVZU());
        summe_a = summe_a.add(mb.getVAB().negate());
        summe_a = summe_a.add(mb.getVUM());
        summe_a = summe_a.add(mb.getKFA().negate());
        summe_a = summe_a.add(mb.getABS().negate());
        summe_a = summe_a.add(mb.getZUS());
        summe_a = summe_a.add(mb.getAAB());
        summe_a = summe_a.add(mb.getAUM().negate());

        // The F side is resolved only after the A side has passed, so an A-side error hides any
        // F-side error.
        String position_f = positionAusBetriebsKonto(mb.getFkonto(), EA.fkonto, mb.getFposkonto(), EA.fposkonto, bkTree);
        PositionenplanKonto ppk_f = position_f == null ? null : forderungsKontenMap.get(position_f);
        if (ppk_f == null)
            if (mb.getFposkonto() != null && !mb.getFposkonto().isEmpty())
                throwE("F-Position \"" + mb.getFposkonto() + "\" ungültig.", EA.fposkonto);
            else
                throwE("F-Position erforderlich.", EA.fposkonto);
        if (ppk_f.getShkz() == null)
            throwE("Unbekannte Positionen-Art: " + position_f, EA.fposkonto);
        if (!ppk_f.isForderung() && !ppk_f.isVerbindlichkeit())
            throwE("F-Position \"" + position_f + "\" ist keine Forderungs-/Verbindlichkeitenposition.", EA.fposkonto);

        BigDecimal summe_f = BigDecimal.ZERO;
        summe_f = summe_f.add(mb.getKurzfristigeForderungen());
        summe_f = summe_f.add(mb.getMittelfristigeForderungen());
        summe_f = summe_f.add(mb.getLangfristigeForderungen());

        // The two sums must match. compareTo ignores scale, so 800.0 equals 800.00. For example,
        // AHK 1000 and VAB 200 give 800, which balances short 500 + medium 300 + long 0.
        if (summe_a.compareTo(summe_f) != 0)
            throwE("Umbuchungssumme unterschiedlich.");
    }

    /**
     * Überprüfung ob Meldebogen Cash-Flow Buchung in Ordnung
     * @param mb {@link MeldebogenCFK}
     * @param cfPlan CashFlow-Plan
     * @param cf21Plan CashFlow2.1-Plan
     * @throws ServiceException wenn ein Fehler
     */
    private static void validate(MeldebogenCFK mb, Map<String, CashFlowPlanZeile> cfPlan, Map<String, CashFlow21PlanZeile> cf21Plan) throws ServiceException {
        // Amount and sign are required for every cash-flow booking, before the plan line is
        // checked.
        if (mb.getBetrag().compareTo(BigDecimal.ZERO) == 0)
            throwE("Betrag erforderlich.", EA.betrag);
        checkPresent(mb.getPm(), "Vorzeichen", "+;-", EA.vz);
        // The Teilbeleg picks the plan: "CFK" uses the cash-flow plan and "DFK" uses the 2.1 plan.
        // For any other Teilbeleg the line is not checked.
        if (mb.getTeilbeleg().equals("CFK")) {
            CashFlowPlanZeile cfz = cfPlan.get(mb.getZeile());
            if (cfz == null)
                throwE("Unbekannte Zeile.", EA.zeile);
            if (cfz.isSumme())
                throwE("Auf Summenpositon " + mb.getZeile() + " kann nicht gebucht werden.", EA.zeile);
        } else
            if (mb.getTeilbeleg().equals("DFK")) {
            // The line must exist in the 2.1 plan and must not be a sum line, mirroring the CFK
            // branch.
            CashFlow21PlanZeile cfz = cf21Plan.get(mb.getZeile());
                if (cfz == null)
                    throwE("Unbekannte Zeile.", EA.zeile);
                if (cfz.isSumme())
                    throwE("Auf Summenpositon " + mb.getZeile() + " kann nicht gebucht werden.", EA.zeile);
            }
    }

    // *****************************
    // Vergleiche mit Kontenbaum
    // *****************************

    private static String positionAusBetriebsKonto(String bKonto, EA eaKonto, String pPos, EA eaPoskonto, BetriebsKontenTree bkTree) throws ServiceException {
        // Result stays null when no company account is given. If the position is also empty, null
        // is returned, and callers turn that into "Position erforderlich".
        String result = null;
        if (bKonto != null && !bKonto.isEmpty()) {
            // A company account can only be mapped when a company chart tree is present. Without
            // one, the account field is flagged.
            if (bkTree == null) {
                throwE("Betriebskontenplan erforderlich.", eaKonto);
            }

            // Maps the company account to its group position. An unmapped account is reported
            // using the key form produced by DefaultStringConverter.
            result = bkTree.findPosKonto(bKonto);
            if (result == null) {
                throwE("Konto " + DefaultStringConverter.getInstance().getKey(bKonto) + " ist keinem Konzernkonto zugeordnet.", eaKonto);
            }
        }
        // With only a position given, it is returned unchanged. With both given, they must agree.
        // For example, account 4711 mapping to P100 with position P100 returns P100, while
        // position P200 raises the contradiction error on the position field.
        if (pPos != null && !pPos.isEmpty())
            if (bKonto == null || bKonto.isEmpty()) {
                return pPos;
            } else {
                if (result.equals(pPos)) {
                    return result;
                } else {
                    throwE("Widersprüchliche Konten-Angaben: Betriebskonto" + bKonto + "(=" + result + ") vs. Konzernkonto" + pPos, eaPoskonto);
                }
            }
        return result;
    }

    /**
     * Balance positions that can carry a partner business: receivables, payables, provisions,
     * prepaid and deferred items, and Sonderposten.
     */
    private static boolean isPartnerFaehigeBilanzPosition(PositionenplanKonto ppk) {
        return ppk.isForderung() || ppk.isVerbindlichkeit() || ppk.isRueckstellung() || ppk.isARA() || ppk.isPRA() || ppk.isSonderposten();
    }

    // ****************************************
    // *      hilfreiche Kram
    // **************************************
    private static void checkPresent(String s, String caption, String validValues, EA ea) throws ServiceException {
        // Blank means required. Otherwise the value is tested with String.contains on the
        // semicolon list, so "S" passes "S;H". Surrounding spaces are not trimmed for this test,
        // so " S" is refused.
        if (s == null || s.trim().isEmpty())
            throwE(caption + " erforderlich.", ea);
        else
            if (!validValues.contains(s))
            throwE(caption + " ungültig.", ea);
    }

    /**
     * An empty or blank origin year is accepted. Otherwise it must parse as an int, and the parsed
     * value's text must not sort after konsJahr.
     */
    private static void checkUrsprungsJahr(String ursprungsJahr, String konsJahr) throws ServiceException {
        if (ursprungsJahr != null && !ursprungsJahr.trim().isEmpty()) {
            try {
                Integer value = Integer.parseInt(ursprungsJahr);
                // This is a string comparison, which for four-digit years matches numeric order.
                // For example, "2021" against "2022" passes, and "2023" against "2022" fails.
                if (value.toString().compareTo(konsJahr) > 0) {
                    throwE("Ursprungsjahr darf nicht in der Zukunft liegen.", EA.ursprungsjahr);
                }
            } catch (NumberFormatException e) {
                // The ServiceException thrown inside the try is not a NumberFormatException, so
                // the future-year error passes through this catch unchanged.
                throwE("Ursprungsjahr muss numerisch sein.", EA.ursprungsjahr);
            }
        }
    }

    // *****************************************
    //        Exceptions
    // *****************************************

    private static void throwE(String message, EA... eaList) throws ServiceException {
        // The enum names become the field list of the exception. With no EA arguments, as for the
        // C2L sum mismatch, no field is flagged.
        List<String> fieldNames = new ArrayList<>();

        for (EA ea : eaList) fieldNames.add(ea.name());

        // Always throws, so code after a throwE call is reached only when the condition was false.
        // The null checks before dereferences such as ppk.getShkz() rely on this.
        throw new ServiceException(message, fieldNames.toArray(new String[0]));
    }

    // Berechnungsversion der Periode, bei 0 die aktuelle des Berechnungsservice
    private static int defaulted(ServiceProvider sp, int bVersion) {
        // A period version of 0 means no version is stored. The service's current version is then
        // used for every threshold comparison.
        if (bVersion != 0) return bVersion;
        return sp.getBerechnungService().getBerechnungsversion();
    }
}
