package de.ixnovo.kondad2.server.services.numberKeyValueService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class NumberKeyValueServiceImpl extends AbstractKondadServiceImpl implements NumberKeyValueService {
	@Override
	public NumberKeyValue getLastNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public NumberKeyValue updateNextNumber(NumberKeyValue numberKeyValue, long number) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
