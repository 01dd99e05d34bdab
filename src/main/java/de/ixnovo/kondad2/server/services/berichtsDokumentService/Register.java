/*
 * Chainable accumulator whose value starts as null and holds either a BigDecimal sum or a String
 * built by appending. Adding a String to a number turns the value into text: 5 plus "x" gives
 * "5x", and adding 2 to "a" gives "a2".
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import java.math.BigDecimal;

public class Register {

	private Object value = null;

	public Register inc() {
		return add(BigDecimal.ONE);
	}

	public Register dec() {
		return sub(BigDecimal.ONE);
	}

	/**
	 * Arguments other than String or BigDecimal are ignored. A null value is first seeded with ""
	 * or zero to match the argument, so inc() on a fresh register gives 1.
	 */
	public Register add(Object augend) {
		if (augend instanceof String) {
			if (value == null) {
				value = "";
			}
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).toPlainString() + augend;
			} else if (value instanceof String) {
				value = value + (String) augend;
			}
		} else if (augend instanceof BigDecimal) {
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).add((BigDecimal) augend);
			} else if (value instanceof String) {
				value = value + ((BigDecimal) augend).toPlainString();
			}
		}

		return this;
	}

	/**
	 * Only numeric subtraction is done; a String value is left unchanged.
	 */
	public Register sub(Object subtrahend) {
		if (subtrahend instanceof BigDecimal) {
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).subtract((BigDecimal) subtrahend);
			}
		}
		return this;
	}

	public Register set(Object newValue) {
		value = newValue;
		return this;
	}

	public Object get() {
		return value;
	}

	@Override
	public String toString() {
		// toPlainString avoids exponent notation; when no value was set this returns null.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else {
			return (String) value;
		}
	}
}
