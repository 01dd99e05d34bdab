/*
 * Wires the server's service layer to one AbstractSql in a fixed order. First the schema check
 * runs, then each implementation is created, some get a back reference to this provider, and each
 * is wrapped. Each proxy call resolves the implementation's method by reflection, and the
 * transaction begins, commits or rolls back on that same sql. The getters only return the proxies
 * built in the constructor, so all callers share one instance per service and one database access.
 */
package de.ixnovo.kondad2.server;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.kondad2.server.services.ableitungService.AbleitungService;
import de.ixnovo.kondad2.server.services.ableitungService.AbleitungServiceImpl;
import de.ixnovo.kondad2.server.services.anteileService.AnteileService;
import de.ixnovo.kondad2.server.services.anteileService.AnteileServiceImpl;
import de.ixnovo.kondad2.server.services.belegService.BelegService;
import de.ixnovo.kondad2.server.services.belegService.BelegServiceImpl;
import de.ixnovo.kondad2.server.services.berechnungService.BerechnungService;
import de.ixnovo.kondad2.server.services.berechnungService.BerechnungServiceImpl;
import de.ixnovo.kondad2.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.kondad2.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.kondad2.server.services.betriebService.BetriebService;
import de.ixnovo.kondad2.server.services.betriebService.BetriebServiceImpl;
import de.ixnovo.kondad2.server.services.beziehungenService.BeziehungenService;
import de.ixnovo.kondad2.server.services.beziehungenService.BeziehungenServiceImpl;
import de.ixnovo.kondad2.server.services.leistungszahlenService.LeistungszahlenService;
import de.ixnovo.kondad2.server.services.leistungszahlenService.LeistungszahlenServiceImpl;
import de.ixnovo.kondad2.server.services.lizenzService.LizenzService;
import de.ixnovo.kondad2.server.services.lizenzService.LizenzServiceImpl;
import de.ixnovo.kondad2.server.services.numberKeyValueService.NumberKeyValueService;
import de.ixnovo.kondad2.server.services.numberKeyValueService.NumberKeyValueServiceImpl;
import de.ixnovo.kondad2.server.services.periodenService.PeriodenService;
import de.ixnovo.kondad2.server.services.periodenService.PeriodenServiceImpl;
import de.ixnovo.kondad2.server.services.personenGremienFunktionenService.PersonenGremienFunktionenService;
import de.ixnovo.kondad2.server.services.personenGremienFunktionenService.PersonenGremienFunktionenServiceImpl;
import de.ixnovo.kondad2.server.services.personenRegisterService.PersonenRegisterService;
import de.ixnovo.kondad2.server.services.personenRegisterService.PersonenRegisterServiceImpl;
import de.ixnovo.kondad2.server.services.planwerkService.PlanwerkService;
import de.ixnovo.kondad2.server.services.planwerkService.PlanwerkServiceImpl;
import de.ixnovo.kondad2.server.services.transformationsRegelService.TransformationsRegelService;
import de.ixnovo.kondad2.server.services.transformationsRegelService.TransformationsRegelServiceImpl;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

/**
 * Holds one instance of each service, built once with the database access. Each service is handed out
 * behind a proxy of its interface that runs the methods marked @Transactional in a transaction: commit
 * at the end, rollback on an exception. A database without tables gets the schema (resource schema.sql).
 */
public class ServiceProvider {
	/**
	 * The one database access used by createSchema, by every implementation (set in proxy) and by
	 * every transaction the proxies open.
	 */
	private final AbstractSql sql;

	private final AbleitungService ableitungService;
	private final AnteileService anteileService;
	private final BelegService belegService;
	private final BerechnungService berechnungService;
	private final BerechtigungsService berechtigungsService;
	private final BetriebService betriebService;
	private final BeziehungenService beziehungenService;
	private final LeistungszahlenService leistungszahlenService;
	private final LizenzService lizenzService;
	private final NumberKeyValueService numberKeyValueService;
	private final PeriodenService periodenService;
	private final PersonenGremienFunktionenService personenGremienFunktionenService;
	private final PersonenRegisterService personenRegisterService;
	private final PlanwerkService planwerkService;
	private final TransformationsRegelService transformationsRegelService;

	public ServiceProvider(AbstractSql sql) {
		this.sql = sql;
		// Runs before any service is built, so a constructor that returns always leaves a database
		// in which table mandanten exists.
		createSchema();
		AbleitungServiceImpl ableitungServiceImpl = new AbleitungServiceImpl();
		// Hands this provider out while later fields are still unassigned. The implementation may
		// fetch other services only after the constructor returns, because a getter for a field
		// assigned later would still give null.
		ableitungServiceImpl.setServiceProvider(this);
		ableitungService = proxy(AbleitungService.class, ableitungServiceImpl);
		anteileService = proxy(AnteileService.class, new AnteileServiceImpl());
		belegService = proxy(BelegService.class, new BelegServiceImpl());
		berechnungService = proxy(BerechnungService.class, new BerechnungServiceImpl());
		berechtigungsService = proxy(BerechtigungsService.class, new BerechtigungsServiceImpl());
		betriebService = proxy(BetriebService.class, new BetriebServiceImpl());
		BeziehungenServiceImpl beziehungenServiceImpl = new BeziehungenServiceImpl();
		beziehungenServiceImpl.setServiceProvider(this);
		beziehungenService = proxy(BeziehungenService.class, beziehungenServiceImpl);
		LeistungszahlenServiceImpl leistungszahlenServiceImpl = new LeistungszahlenServiceImpl();
		leistungszahlenServiceImpl.setServiceProvider(this);
		leistungszahlenService = proxy(LeistungszahlenService.class, leistungszahlenServiceImpl);
		lizenzService = proxy(LizenzService.class, new LizenzServiceImpl());
		numberKeyValueService = proxy(NumberKeyValueService.class, new NumberKeyValueServiceImpl());
		periodenService = proxy(PeriodenService.class, new PeriodenServiceImpl());
		PersonenGremienFunktionenServiceImpl personenGremienFunktionenServiceImpl = new PersonenGremienFunktionenServiceImpl();
		personenGremienFunktionenServiceImpl.setServiceProvider(this);
		personenGremienFunktionenService = proxy(PersonenGremienFunktionenService.class, personenGremienFunktionenServiceImpl);
		PersonenRegisterServiceImpl personenRegisterServiceImpl = new PersonenRegisterServiceImpl();
		personenRegisterServiceImpl.setServiceProvider(this);
		personenRegisterService = proxy(PersonenRegisterService.class, personenRegisterServiceImpl);
		planwerkService = proxy(PlanwerkService.class, new PlanwerkServiceImpl());
		transformationsRegelService = proxy(TransformationsRegelService.class, new TransformationsRegelServiceImpl());
	}

	/**
	 * Runs the statements of schema.sql when the table mandanten is missing.
	 */
	private void createSchema() {
		try {
			// Looks the table up in the SQLite catalog sqlite_master. The presence of mandanten
			// alone stands for the whole schema, so a database holding only some of the tables
			// gets nothing added.
			ResultSet rs = sql.executeQuery("select name from sqlite_master where type='table' and name=?", new Object[] { "mandanten" });
			boolean vorhanden;
			try {
				vorhanden = rs.next();
			} finally {
				// Closed in finally, even when next throws, before any statement of the schema
				// runs.
				sql.close(rs);
			}
			if (vorhanden)
				return;
			String schema;
			// Loaded relative to this class's package. If the resource is absent,
			// getResourceAsStream gives null and readAllBytes throws; the outer catch turns that
			// into the RuntimeException.
			try (InputStream in = ServiceProvider.class.getResourceAsStream("schema.sql")) {
				schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// One transaction around all statements, so a failing statement leads to rollback of
			// the whole batch.
			sql.beginTransaction();
			try {
				// Drops whole lines that start with --, then splits at every semicolon. Example:
				// lines -- Kopf, create table a(x); and create table b(y); give create table a(x),
				// create table b(y) and a blank tail. The file must therefore use semicolons only
				// as statement ends and put comments only on lines of their own.
				for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
					// Skips blank pieces, such as the tail after the last semicolon, and trims the
					// rest before running it.
					if (!statement.isBlank())
						sql.executeUpdate(statement.trim(), null);
				}
				sql.commit();
			} catch (Exception e) {
				sql.rollback();
				// Rethrown after the rollback so that the outer catch wraps it.
				throw e;
			}
		} catch (Exception e) {
			// Any failure, from the catalog query to the last statement, aborts the constructor,
			// so no ServiceProvider is created.
			throw new RuntimeException("Schema kann nicht angelegt werden: " + e.getMessage(), e);
		}
	}

	private <T> T proxy(Class<T> type, AbstractKondadServiceImpl impl) {
		// Every implementation receives the shared sql here, before its proxy can be called.
		impl.setSql(sql);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Resolved on every call by name and parameter types on the implementation class. The
			// annotation is read from the implementation's method, so @Transactional placed only
			// on the interface has no effect.
			Method implMethod = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
			boolean transactional = implMethod.isAnnotationPresent(Transactional.class);
			if (transactional)
				sql.beginTransaction();
			try {
				// Invokes the interface method on the implementation, which implements that
				// interface. An exception thrown inside arrives wrapped in
				// InvocationTargetException.
				Object result = method.invoke(impl, args);
				if (transactional)
					sql.commit();
				return result;
			} catch (InvocationTargetException e) {
				if (transactional)
					sql.rollback();
				// Unwraps the cause so that callers see the original exception, such as a
				// DatabaseException. A non-transactional call that fails passes its exception
				// through with no transaction work.
				throw e.getCause();
			}
		}));
	}

	public AbleitungService getAbleitungService() {
		return ableitungService;
	}

	public AnteileService getAnteileService() {
		return anteileService;
	}

	public BelegService getBelegService() {
		return belegService;
	}

	public BerechnungService getBerechnungService() {
		return berechnungService;
	}

	public BerechtigungsService getBerechtigungsService() {
		return berechtigungsService;
	}

	public BetriebService getBetriebService() {
		return betriebService;
	}

	public BeziehungenService getBeziehungenService() {
		return beziehungenService;
	}

	public LeistungszahlenService getLeistungszahlenService() {
		return leistungszahlenService;
	}

	public LizenzService getLizenzService() {
		return lizenzService;
	}

	public NumberKeyValueService getNumberKeyValueService() {
		return numberKeyValueService;
	}

	public PeriodenService getPeriodenService() {
		return periodenService;
	}

	public PersonenGremienFunktionenService getPersonenGremienFunktionenService() {
		return personenGremienFunktionenService;
	}

	public PersonenRegisterService getPersonenRegisterService() {
		return personenRegisterService;
	}

	public PlanwerkService getPlanwerkService() {
		return planwerkService;
	}

	public TransformationsRegelService getTransformationsRegelService() {
		return transformationsRegelService;
	}
}
