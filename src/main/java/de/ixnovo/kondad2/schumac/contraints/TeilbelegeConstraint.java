/*
 * Fixes a constraint definition to "KONDAD", the name "Sicht" given twice, String values, the
 * LISTE content type, null and true; @AutoProperty hands every property to Pojomatic.
 */
package de.ixnovo.kondad2.schumac.contraints;

import de.ixnovo.schumac.constraint.AbstractConstraintDefinition;
import de.ixnovo.schumac.constraint.ConstraintTyp_Inhalt_Enum;

import java.io.Serializable;

import org.pojomatic.annotations.AutoProperty;

@AutoProperty
public class TeilbelegeConstraint extends AbstractConstraintDefinition implements Serializable {
    public TeilbelegeConstraint() {
        super("KONDAD", "Sicht", "Sicht", String.class, ConstraintTyp_Inhalt_Enum.LISTE, null, true);
    }
}
