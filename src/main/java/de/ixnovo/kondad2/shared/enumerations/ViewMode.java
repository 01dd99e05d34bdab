package de.ixnovo.kondad2.shared.enumerations;

/**
 * Der ViewMode beschreibt, in welcher Reihenfolge Betrieb, Gremium
 * und Person angezeigt werden.
 */
public enum ViewMode {
    BGP, PBG;

    @Override
    public String toString() {
        switch (this) {
            case BGP: return "Betrieb-Gremium-Person";
            case PBG: return "Person-Betrieb-Gremium";
        }
        // Fallback text for any constant added later without its own case.
        return "?";
    }
}
