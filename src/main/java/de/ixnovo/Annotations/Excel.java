package de.ixnovo.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Spalte eines Feldes im Excel-Export und -Import.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Excel {
    String caption();

    /** Reihenfolge der Spalten, als Text verglichen. */
    String sort();

    Class<? extends ExcelDataConverter> converter() default ExcelDataConverter.class;

    /**
     * Used as the Excel cell format for numbers and dates on export, and as the SimpleDateFormat
     * pattern for date text on import.
     */
    String outputFormatString() default "";

    /**
     * Read only on import; primitive fields get the empty value either way.
     */
    boolean nullIfEmpty() default true;

    /** Pojo-Klasse der Werte, die aus einer Map (setMaps) statt des Feldes geschrieben werden. */
    Class<?> mapClass() default Object.class;

    String mapKeyField() default "";

    String mapValueField() default "";

    String mapCaption() default "";

    int mapArrayPosition() default -1;
}
