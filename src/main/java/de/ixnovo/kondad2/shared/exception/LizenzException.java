package de.ixnovo.kondad2.shared.exception;

/**
 * Ein Feature ist für den Mandanten nicht lizensiert.
 */
public class LizenzException extends Exception
{
	/**
	 * A fixed value keeps serialized instances readable after changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public LizenzException(String message)
	{
		super(message);
	}
}
