package de.ixnovo.kondad2.server;

import de.ixnovo.halloServer.AbstractSql;

/**
 * Base of the service implementations: hands out the database access that the ServiceProvider sets.
 */
public abstract class AbstractKondadServiceImpl {
	private AbstractSql sql;

	/**
	 * Package-private, so only classes in this package can set it, such as ServiceProvider.proxy.
	 * getSql returns null until then.
	 */
	void setSql(AbstractSql sql) {
		this.sql = sql;
	}

	public AbstractSql getSql() {
		return sql;
	}
}
