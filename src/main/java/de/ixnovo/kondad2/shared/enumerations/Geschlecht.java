/*
 * Three constants, each turned by toString into a German gender word for display.
 */
package de.ixnovo.kondad2.shared.enumerations;

public enum Geschlecht {
    M, W, D;

    /**
     * der passende Text dazu
     */
    @Override
    public String toString() {
        switch (this) {
            case M: return "männlich";
            case W: return "weiblich";
            case D: return "divers";
        }
        // No constant reaches this; Java requires it because the switch has no default.
        return "?";
    }
}
