/*
 * Tests the home screen. With a reachable cloud it shows the Collegati button, then opens
 * Configurazione for an unregistered user or Collegati for a registered one. A down cloud, an
 * empty cloud URL, a dead main server or no network each show the orange layout with their own
 * button and notice. The menu and buttons open their screens, a missing PIN leads only to
 * InsertPin, and a silent server must not hold the start.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertNull;
import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Menu;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void readyHomeRoutesByRegistration() {
		firstUser("Mario", "PAZ001", "clinica1");
		MainActivity home = open(MainActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.Collegati).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.orange).getVisibility());
		assertEquals("PAZ001", shown(home, R.id.utente_codice));
		// Opening home has already started Configurazione, because the user is not registered.
		next(Configurazione.class);

		registeredUser();
		open(MainActivity.class);
		// After registration, home goes on to Collegati.
		next(Collegati.class);
	}

	@Test
	public void unreachableOrUnconfiguredServersShowTheOrangeLayout() throws Exception {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		// The -chiuso suffix makes the cloud down, so the refresh button and the
		// no-cloud-connection notice appear.
		Utils.setUrl(Utils.getUrl(settings) + "-chiuso", settings);
		assertOrange(open(MainActivity.class), R.id.aggiorna_main, R.id.no_cliniconline_connection);

		// With no cloud URL, the cloud settings button shows in place of refresh.
		Utils.setUrl("", settings);
		assertOrange(open(MainActivity.class), R.id.button_configurazione_cliniconline, R.id.utente_codice);

		// A dead main server address shows refresh with the no-internet notice.
		Utils.setGalratraUrl(deadUrl(), settings);
		assertOrange(open(MainActivity.class), R.id.aggiorna_main, R.id.no_internet_connection);

		// With no active network, home also starts the Wi-Fi settings screen.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertOrange(open(MainActivity.class), R.id.aggiorna_main, R.id.utente_codice);
		assertEquals("android.settings.WIFI_SETTINGS", nextIntent().getAction());
	}

	/**
	 * Each orange case hides Collegati and still shows the cloud code.
	 */
	private static void assertOrange(MainActivity home, int button, int notice) {
		assertEquals(View.GONE, home.findViewById(R.id.Collegati).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.orange).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(button).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(notice).getVisibility());
		assertEquals("clinica1", shown(home, R.id.cliniconline));
	}

	@Test
	public void menuAndButtonsOpenTheirScreens() {
		firstUser("Mario", "PAZ001", "clinica1");
		MainActivity home = open(MainActivity.class);
		// Takes the Configurazione start caused by opening home, so the later checks see only the
		// screens the menu and buttons start.
		nextIntent();
		Menu menu = menu(home);
		home.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		next(Configurazione.class);
		home.onOptionsItemSelected(menu.findItem(R.id.utenti));
		assertEquals(ElencoUtenti.class.getName(), nextIntent().getComponent().getClassName());
		home.onOptionsItemSelected(menu.findItem(R.id.version));
		assertEquals("configurazione", next(Version.class).pre);
		// For an unregistered user, the Collegati button opens Configurazione.
		home.findViewById(R.id.Collegati).performClick();
		assertEquals(Configurazione.class.getName(), nextIntent().getComponent().getClassName());
		home.findViewById(R.id.button_configurazione_cliniconline).performClick();
		assertEquals(ConfigurazioneCliniconline.class.getName(), nextIntent().getComponent().getClassName());
		home.findViewById(R.id.aggiorna_main).performClick();
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void withoutThePinOnlyInsertPinOpens() {
		firstUser("Mario", "PAZ001", "clinica1");
		registeredUser();
		// Clearing the PIN leaves the app locked: home starts InsertPin and nothing else.
		myApp().pin = null;
		open(MainActivity.class);
		next(InsertPin.class);
		assertNull(nextIntent());
	}

	@Test
	public void slowServerDoesNotHoldTheStart() throws Exception {
		firstUser("Mario", "PAZ001", "clinica1");
		ServerSocket silent = silentServer();
		Utils.setGalratraUrl(url(silent), app());
		// A one-slot array lets the lambda hand back the screen it opened.
		MainActivity[] home = new MainActivity[1];
		doesNotWait(silent, () -> home[0] = open(MainActivity.class));
		assertOrange(home[0], R.id.aggiorna_main, R.id.no_internet_connection);
	}
}
