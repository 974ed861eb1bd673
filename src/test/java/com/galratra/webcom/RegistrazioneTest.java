/*
 * Tests device registration from Configurazione. ConfermaRegistrazioneDispositivo fills the cloud
 * settings and preregisters, storing a 32-character keycode and opening
 * RegistrazioneDispositivoActivity. That screen retries every ten idle units until the cloud
 * confirms, or registers at once by its button, and then shows RegistrazioneAvvenuta and
 * MainActivity. The tests cover an unknown user code, retries stopping while the screen is away,
 * and three calls that must not block when the cloud never answers.
 */
package com.galratra.webcom;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;

public class RegistrazioneTest extends AppTestBase {

	@Test
	public void preregistrationStoresTheCloudAndOpensTheRegistrationScreen() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		Utils.setUrl("", settings);
		// With the URL blank, the confirm screen fills database db_clinica1 and XML status 1 and
		// shows clinica1. Preregistration then stores a 32-character keycode.
		settings.conferma_registrazione_dispositivo(null);
		ConfermaRegistrazioneDispositivo confirm = next(ConfermaRegistrazioneDispositivo.class);
		assertEquals("db_clinica1", Utils.getDatabase(confirm));
		assertEquals("1", Utils.checkXmlStatus(confirm));
		assertEquals("clinica1", shown(confirm, R.id.tv_cloud_ccp_value));
		confirm.registrazioneDispositivo(null);
		assertEquals(32, Utils.getKeycode(confirm).length());
		next(RegistrazioneDispositivoActivity.class);
	}

	@Test
	public void unknownUserCodeFailsThePreregistration() {
		// PAZ999 is unknown to the cloud, so preregistration fails with a toast and opens nothing.
		firstUser("Mario", "PAZ999", "clinica1").conferma_registrazione_dispositivo(null);
		next(ConfermaRegistrazioneDispositivo.class).registrazioneDispositivo(null);
		assertEquals(text(R.string.preregistration_failed), toast());
		assertNull(nextIntent());
	}

	@Test
	public void retryRegistersTheDeviceAndSavesTheUser() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		settings.conferma_registrazione_dispositivo(null);
		next(ConfermaRegistrazioneDispositivo.class).registrazioneDispositivo(null);
		RegistrazioneDispositivoActivity screen = next(RegistrazioneDispositivoActivity.class);
		assertEquals("WEBCOM ID", shown(screen, R.id.title_keycode_hash));
		String hash = Utils.md5(Utils.getKeycode(screen));
		// The hash shown is the MD5 of the keycode, split into four lines at characters 8, 16 and
		// 24.
		assertEquals(hash.substring(0, 8) + "\n" + hash.substring(8, 16) + "\n" + hash.substring(16, 24) + "\n"
				+ hash.substring(24), shown(screen, R.id.keycode_hash));
		// After nine idle units nothing has opened, and one more unit brings success, so a retry
		// fires at ten.
		idle(9);
		assertNull(nextIntent());
		idle(1);
		next(RegistrazioneAvvenuta.class).ok(null);
		idle(1);
		next(MainActivity.class);
		assertEquals("1", Utils.verificaRegistrazione(screen));
		// Clearing the registered flag and reloading user 1 restores "1" and the 32-character
		// keycode, so both are read back from the saved user record.
		Utils.setRegistered("0", screen);
		Utils.loadUser("1", screen);
		assertEquals("1", Utils.verificaRegistrazione(screen));
		assertEquals(32, Utils.getKeycode(screen).length());
	}

	@Test
	public void buttonRegistersTooAndRetriesStopAfterEighteen() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		settings.conferma_registrazione_dispositivo(null);
		ConfermaRegistrazioneDispositivo confirm = next(ConfermaRegistrazioneDispositivo.class);
		confirm.registrazioneDispositivo(null);
		next(RegistrazioneDispositivoActivity.class).registraDispositivo(null);
		next(RegistrazioneAvvenuta.class);

		RegistrazioneDispositivoActivity again = open(RegistrazioneDispositivoActivity.class);
		Utils.setRegistered("0", again);
		again = open(RegistrazioneDispositivoActivity.class);
		// Once the flag is cleared on a device already registered, the button fails with a toast.
		// 190 idle units span nineteen ten-unit periods with nothing opened, after which the
		// button is shown and not1 is hidden.
		again.registraDispositivo(null);
		assertEquals(text(R.string.registration_failed), toast());
		idle(10 * 19);
		assertNull(nextIntent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.button_registra_dispositivo).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.not1).getVisibility());
	}

	@Test
	public void retriesPauseWhileTheScreenIsAway() {
		firstUser("Mario", "PAZ001", "clinica1").conferma_registrazione_dispositivo(null);
		next(ConfermaRegistrazioneDispositivo.class).registrazioneDispositivo(null);
		ActivityController<RegistrazioneDispositivoActivity> screen = Robolectric
				.buildActivity(RegistrazioneDispositivoActivity.class, nextIntent()).setup();
		// Leaving for Configurazione and stopping the screen stops the retries: 30 idle units open
		// nothing. After a restart, 10 units are enough to reach RegistrazioneAvvenuta.
		screen.get().configurazione(null);
		next(Configurazione.class);
		screen.pause().stop();
		idle(30);
		assertNull(nextIntent());
		screen.restart().start().resume();
		idle(10);
		next(RegistrazioneAvvenuta.class);
	}

	@Test
	public void slowCloudDoesNotHoldRegistration() throws Exception {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		settings.conferma_registrazione_dispositivo(null);
		ConfermaRegistrazioneDispositivo confirm = next(ConfermaRegistrazioneDispositivo.class);
		String cloud = Utils.getUrl(settings);
		ServerSocket silent = silentServer();
		// Three paths must return while the cloud never answers: preregistration, the timed retry
		// and the button. The real URL is restored in between so that preregistration can reach
		// the registration screen.
		Utils.setUrl(url(silent), settings);
		doesNotWait(silent, () -> confirm.registrazioneDispositivo(null));
		assertEquals(text(R.string.cloud_server_non_risponde), toast());

		Utils.setUrl(cloud, settings);
		confirm.registrazioneDispositivo(null);
		RegistrazioneDispositivoActivity screen = next(RegistrazioneDispositivoActivity.class);
		Utils.setUrl(url(silent = silentServer()), settings);
		doesNotWait(silent, () -> idle(10));
		assertEquals(text(R.string.cloud_server_non_risponde), toast());
		ServerSocket button = silentServer();
		Utils.setUrl(url(button), settings);
		doesNotWait(button, () -> screen.registraDispositivo(null));
		assertEquals(text(R.string.cloud_server_non_risponde), toast());
	}
}
