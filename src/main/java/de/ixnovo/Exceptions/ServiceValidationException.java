/*
 * Carries a validation message plus the names of the invalid attributes.
 */
package de.ixnovo.Exceptions;

import java.util.Arrays;
import java.util.List;

/**
 * Ungültige Eingabe; hält die Namen der fehlerhaften Attribute.
 */
public class ServiceValidationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    private final List<String> errorAttributes;

    public ServiceValidationException(String message, String... errorAttributes) {
        super(message);
        // Arrays.asList gives a fixed-size list over the varargs array; with no names passed, the
        // list is empty.
        this.errorAttributes = Arrays.asList(errorAttributes);
    }

    public List<String> getErrorAttributes() {
        return errorAttributes;
    }
}
