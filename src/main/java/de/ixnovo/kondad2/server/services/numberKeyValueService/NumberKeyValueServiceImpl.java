/*
 * Hands out numbers per table and key from table numberkeyvalues, where a row holds the last
 * number given. updateNextNumber reads that row, adds the step and writes it back, and inserts the
 * row on first use.
 */
package de.ixnovo.kondad2.server.services.numberKeyValueService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

/**
 * Implementation des NumberKeyValueService: eine Zeile in numberkeyvalues je Tabelle und Schlüssel,
 * die die zuletzt vergebene Nummer hält.
 */
public class NumberKeyValueServiceImpl extends AbstractKondadServiceImpl implements NumberKeyValueService {

	@Override
	public NumberKeyValue getLastNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException {
		return SQLHelper.select(getSql(), numberKeyValue);
	}

	@Override
	@Transactional
	public NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException {
		return updateNextNumber(numberKeyValue, 1);
	}

	@Override
	@Transactional
	public NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue, long schritt) throws DatabaseException, ServiceValidationException {
		// Der gespeicherte Stand zählt, nicht die Nummer im übergebenen Objekt.
		NumberKeyValue result = SQLHelper.select(getSql(), numberKeyValue);
		// On first use a copy of the key object is stored with the step itself as its number, so
		// step 1 gives 1.
		if (result == null) {
			result = PojoHelper.createPojoClone(numberKeyValue);
			result.setNumberValue(schritt);
			SQLHelper.insert(getSql(), result);
		} else {
			// A stored null number counts as 0; a stored 41 with step 5 becomes 46.
			result.setNumberValue((result.getNumberValue() == null ? 0 : result.getNumberValue()) + schritt);
			SQLHelper.updatePrimaryKey(getSql(), result);
		}
		return result;
	}
}
