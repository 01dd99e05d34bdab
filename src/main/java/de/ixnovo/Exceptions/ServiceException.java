package de.ixnovo.Exceptions;

/**
 * Fehler eines Service; Oberklasse von DatabaseException und ServiceValidationException.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only; DatabaseException attaches its cause via initCause.
     */
    public ServiceException(String message) {
        super(message);
    }
}
