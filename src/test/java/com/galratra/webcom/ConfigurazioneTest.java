/*
 * Tests the Configurazione screen. Its buttons show the user, cloud and registration on a default,
 * red or green background. Its menu hides user deletion while only one user exists, and opens the
 * security, version, user list and home screens. updateUserMetadata takes the cloud URL and
 * database from the server. A new device ID makes it fail with an authentication error and keep
 * the old URL.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Button;

import org.junit.Test;

public class ConfigurazioneTest extends AppTestBase {

	@Test
	public void buttonsShowTheUserCloudAndRegistration() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		assertButton(settings, R.id.utente_modifica, "Mario  (PAZ001)", R.drawable.custom_button);
		assertButton(settings, R.id.cliniconline_modifica, "clinica1", R.drawable.custom_button);
		assertButton(settings, R.id.keycode_modifica, text(R.string.webcom_not_registered), R.drawable.custom_button_red);

		Utils.setUrl("", settings);
		assertButton(open(Configurazione.class), R.id.cliniconline_modifica, "clinica1", R.drawable.custom_button_red);

		Utils.setUrl("https://", settings);
		// Registered "1" turns the registration button green and gives it the registered label.
		Utils.setRegistered("1", settings);
		settings = open(Configurazione.class);
		assertButton(settings, R.id.cliniconline_modifica, "clinica1", R.drawable.custom_button_red);
		assertButton(settings, R.id.keycode_modifica, text(R.string.webcom_registered), R.drawable.custom_button_green);
	}

	/**
	 * Compares the label and the drawable resource that the button's background was created from.
	 */
	private static void assertButton(Configurazione settings, int id, String label, int background) {
		Button button = settings.findViewById(id);
		assertEquals(label, button.getText().toString());
		assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void menuHidesDeleteForTheLastUserAndOpensItsScreens() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		Menu menu = menu(settings);
		assertFalse(menu.findItem(R.id.elimina_utente).isVisible());

		settings.onOptionsItemSelected(menu.findItem(R.id.security));
		// Security and Version are both opened with pre set to "configurazione".
		assertEquals("configurazione", next(Security.class).pre);
		settings.onOptionsItemSelected(menu.findItem(R.id.version));
		assertEquals("configurazione", next(Version.class).pre);
		settings.onOptionsItemSelected(menu.findItem(R.id.utenti));
		assertEquals(ElencoUtenti.class.getName(), nextIntent().getComponent().getClassName());
		settings.home(null);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

		// A second user, added through InserimentoUtente, makes the delete item visible, and that
		// item opens ConfermaRimozioneUtente.
		UtentiTest.add(open(InserimentoUtente.class), "Luigi", "PAZ002", "clinica1");
		settings = next(Configurazione.class);
		menu = menu(settings);
		assertTrue(menu.findItem(R.id.elimina_utente).isVisible());
		settings.onOptionsItemSelected(menu.findItem(R.id.elimina_utente));
		Intent delete = nextIntent();
		assertEquals(ConfermaRimozioneUtente.class.getName(), delete.getComponent().getClassName());
	}

	@Test
	public void updateUserMetadataTakesTheCloudsNewAnswer() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		String url = Utils.getUrl(settings);
		// The stored URL and database already match the server's answer, so the update reports
		// that nothing changed.
		settings.updateUserMetadata(null);
		assertEquals(text(R.string.metadata_already_updated), toast());

		// The stale URL and database are replaced by the server's values: the original URL and
		// db_clinica1.
		Utils.setUrl("https://old.example/cloud", settings);
		Utils.setDatabase("db_old", settings);
		settings.updateUserMetadata(null);
		assertEquals(text(R.string.metadata_updated), toast());
		assertEquals(url, Utils.getUrl(settings));
		assertEquals("db_clinica1", Utils.getDatabase(settings));

		Utils.setUrl("https://old.example/cloud", settings);
		// A new device ID makes the server refuse the update, so the authentication error shows
		// and the stale URL stays.
		Utils.createDeviceID(settings);
		settings.updateUserMetadata(null);
		assertEquals(text(R.string.errore_autenticazione_aggiornamento_metadati), toast());
		assertEquals("https://old.example/cloud", Utils.getUrl(settings));
	}
}
