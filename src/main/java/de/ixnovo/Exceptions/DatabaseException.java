/*
 * Signals a database access failure; the two-argument constructor attaches the cause with
 * initCause because ServiceException accepts only a message.
 */
package de.ixnovo.Exceptions;

/**
 * Fehler beim Zugriff auf die Datenbank.
 */
public class DatabaseException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
