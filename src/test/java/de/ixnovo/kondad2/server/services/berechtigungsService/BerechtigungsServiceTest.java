/*
 * Checks that permissions come only from rows stored for a user and client. With no rows, the
 * first check is false. Each granted right then allows exactly its own action, and the rights of
 * client 0001 and client 0002 stay apart.
 */
package de.ixnovo.kondad2.server.services.berechtigungsService;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceTestBase;

import org.junit.jupiter.api.Test;

class BerechtigungsServiceTest extends ServiceTestBase {

	@Test
	void nurGespeicherteRechteGelten() throws Exception {
		BerechtigungsService service = sp.getBerechtigungsService();
		assertFalse(service.darfKonzernAnzeigen(user, mandant));

		exec("insert into berechtigungen (mandant, userid, recht) values ('0001', 'anna', 'KONZERN_ANZEIGEN'),"
				+ " ('0001', 'anna', 'GRUNDDATEN_VERWALTEN'), ('0001', 'anna', 'BELEG_K1'), ('0002', 'anna', 'KONZERN_VERWALTEN')");
		assertTrue(service.darfKonzernAnzeigen(user, mandant));
		assertFalse(service.darfKonzernVerwalten(user, mandant));
		assertTrue(service.darfGrunddatenVerwalten(user, mandant));
		// A stored right to manage master data does not also grant viewing it.
		assertFalse(service.darfGrunddatenAnzeigen(user, mandant));
		// BELEG_K1 allows K1 documents; with no right stored for C2, the C2 document with a
		// counter-business is refused.
		assertTrue(service.darfBelegBearbeiten(user, mandant, "10000", "K1", null));
		assertFalse(service.darfBelegBearbeiten(user, mandant, "10000", "C2", "20000"));

		Mandant andererMandant = new Mandant();
		andererMandant.setMandant("0002");
		// The KONZERN_VERWALTEN right stored for client 0002 applies only there, and the display
		// right of client 0001 does not carry over.
		assertTrue(service.darfKonzernVerwalten(user, andererMandant));
		assertFalse(service.darfKonzernAnzeigen(user, andererMandant));
	}
}
