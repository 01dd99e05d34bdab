package de.ixnovo.kondad2.shared.exception;

/**
 * Fehler beim Umsetzen einer Importdatei nach einer Transformationsregel; die Meldung und die
 * Ursache zeigt der Fehlerdialog an.
 */
public class TransformatorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransformatorException(String message)
	{
		super(message);
	}

	public TransformatorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
