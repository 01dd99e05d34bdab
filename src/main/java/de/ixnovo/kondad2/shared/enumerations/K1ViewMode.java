package de.ixnovo.kondad2.shared.enumerations;

/**
 * Modus für die verschiedenen Sichten in K1:
 * die betriebliche Sicht und die Konzernsicht.
 */
public enum K1ViewMode {
    BETRIEB, KONZERN;

    /**
     * liefert den Anzeigetext der Sicht
     */
    @Override
    public String toString() {
        // Display text only; name() stays BETRIEB or KONZERN for stored keys.
        switch (this) {
            case BETRIEB: return "Betriebliche Sicht";
            case KONZERN: return "Konzernsicht";
        }
        // Fallback for any constant added later without its own case.
        return "?";
    }
}
