package de.ixnovo.kondad2.shared.exception;

/**
 * Ein Datensatz ist von einem anderen Benutzer gesperrt.
 */
public class LockException extends Exception
{
	/**
	 * A fixed value keeps serialized instances readable after changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public LockException(String message)
	{
		super(message);
	}
}
