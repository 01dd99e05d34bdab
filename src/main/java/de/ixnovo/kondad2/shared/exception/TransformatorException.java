package de.ixnovo.kondad2.shared.exception;

/**
 * Fehler beim Umsetzen einer Importdatei nach einer Transformationsregel; die Meldung zeigt der
 * Fehlerdialog an.
 */
public class TransformatorException extends Exception
{
	/**
	 * A fixed value keeps serialized instances readable after changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public TransformatorException(String message)
	{
		super(message);
	}
}
