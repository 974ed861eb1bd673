/*
 * Tests the cloud setting screen. A saved cloud code is trimmed and lowercased, and the database,
 * cloud URL and the user's cloud entry follow it. A blank code is refused. Once the device is
 * registered, the field is disabled and only a back button remains.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;

public class ConfigurazioneCliniconlineTest extends AppTestBase {

	@Test
	public void savedCloudChangesTheSettingsAndTheUser() {
		firstUser("Mario", "PAZ001", "clinica1");
		ConfigurazioneCliniconline screen = open(ConfigurazioneCliniconline.class);
		assertEquals("clinica1", shown(screen, R.id.editCliniconline2));
		// "Clinica2 " with its trailing space is stored as clinica2, with database db_clinica2 and
		// a URL ending /cloud/clinica2.
		type(screen, R.id.editCliniconline2, "Clinica2 ");
		screen.salva(null);
		next(Configurazione.class);
		assertEquals("clinica2", Utils.getCliniconline(screen));
		assertEquals("db_clinica2", Utils.getDatabase(screen));
		assertEquals(server.vendorUrl().replace("/service/", "/cloud/clinica2"), Utils.getUrl(screen));
		// Index 2 of the cloud servers list holds the saved cloud code.
		assertEquals("clinica2", Utils.getCloudServersPlus(screen)[2]);
	}

	@Test
	public void emptyCodeIsRefusedAndARegisteredCloudIsLocked() {
		firstUser("Mario", "PAZ001", "clinica1");
		ConfigurazioneCliniconline screen = open(ConfigurazioneCliniconline.class);
		type(screen, R.id.editCliniconline2, " ");
		screen.salva(null);
		assertEquals(text(R.string.cloud_not_inserted), toast());
		assertNull(nextIntent());

		Utils.setRegistered("1", screen);
		screen = open(ConfigurazioneCliniconline.class);
		assertFalse(screen.findViewById(R.id.editCliniconline2).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.salva).getVisibility());
		assertEquals(text(R.string.back), shown(screen, R.id.annulla));
	}
}
