package de.ixnovo.kondad2.server.services.numberKeyValueService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.NumberKeyValue;

/**
 * Numbers per table and keys, kept in table numberkeyvalues.
 */
public interface NumberKeyValueService {
	/**
	 * Returns the last number given for the table and keys, or null if none was given yet.
	 */
	NumberKeyValue getLastNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException;

	/**
	 * Gives the next number for the table and keys and returns it.
	 */
	NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException;

	/**
	 * Advances the last number given for the table and keys by the step and returns the new number.
	 */
	NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue, long schritt) throws DatabaseException, ServiceValidationException;
}
