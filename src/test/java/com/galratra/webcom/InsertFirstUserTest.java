/*
 * Tests InsertFirstUser. A saved user is trimmed and takes its cloud's settings from the server.
 * An empty name, an unknown cloud, a user code already used on that cloud, and a device the server
 * no longer authorises are each refused with their own toast.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InsertFirstUserTest extends AppTestBase {

	@Test
	public void savedUserTakesTheCloudSettings() {
		// Spaces are removed from the code, the cloud is trimmed and lowercased, and the new user
		// becomes active user "1".
		Configurazione settings = firstUser("Mario Rossi", "PAZ 001", " Clinica1");
		assertEquals("Mario Rossi", Utils.getNome(settings));
		assertEquals("PAZ001", Utils.getPaziente(settings));
		assertEquals("clinica1", Utils.getCliniconline(settings));
		assertEquals("db_clinica1", Utils.getDatabase(settings));
		assertEquals(server.vendorUrl().replace("/service/", "/cloud/clinica1"), Utils.getUrl(settings));
		assertEquals("1", Utils.getActiveUserId(settings));
		assertEquals(1, Utils.countUsers(settings));
	}

	@Test
	public void refusedEntries() {
		InsertFirstUser form = open(InsertFirstUser.class, activatedDevice());
		save(form, "", "PAZ001", "clinica1");
		assertEquals(text(R.string.name_not_inserted), toast());
		save(form, "Mario", "PAZ001", "nessuna");
		assertEquals(text(R.string.cloud_server_not_found), toast());
		save(form, "Mario", "PAZ001", "clinica1");
		next(Configurazione.class);
		save(form, "Luigi", "PAZ001", "clinica1");
		assertEquals(text(R.string.user_code_cloud_already_used), toast());
		// A new device ID makes the server answer unauthorised, so only the first user stays
		// stored.
		Utils.createDeviceID(form);
		save(form, "Luigi", "PAZ002", "clinica1");
		assertEquals(text(R.string.webcom_unauthorized), toast());
		assertNull(nextIntent());
		assertEquals(1, Utils.countUsers(form));
	}

	private static void save(InsertFirstUser form, String name, String userCode, String cloud) {
		fillUser(form, name, userCode, cloud);
		form.salva_utente(null);
	}
}
