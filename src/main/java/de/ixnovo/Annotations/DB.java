package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Spalte eines Feldes: Typ aus java.sql.Types, Länge und Name, wo er vom Feld abweicht.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DB {
    int len() default 0;

    /**
     * Expected to be one of the int constants of java.sql.Types, such as Types.VARCHAR.
     */
    int jdbcType();

    String name() default "";
}
