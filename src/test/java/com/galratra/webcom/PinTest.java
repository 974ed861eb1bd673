/*
 * Tests the local PIN screens and the notification unlock. choosePin() reaches ChoosePin from
 * Security on an activated device, and choose() enters a PIN twice in the same field. removePin()
 * stores 1357 that way and then opens RemovePin. The later tests drive InsertPinM's keypad,
 * PostNotification and Version, and check that a server that never answers does not block the
 * unlock.
 */
package com.galratra.webcom;

import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

/** The local PIN (ChoosePin, RemovePin), Version, and the unlock from a notification (InsertPinM, PostNotification). */
public class PinTest extends AppTestBase {

	static ChoosePin choosePin() {
		// changePin(null) on the Security screen must start ChoosePin, which next() opens and
		// returns.
		activatedDevice();
		SecurityTest.security().changePin(null);
		return next(ChoosePin.class);
	}

	static void choose(ChoosePin screen, String first, String second) {
		// Both entries go into editText1: the forward button takes the first, and the confirm
		// button takes the second.
		type(screen, R.id.editText1, first);
		screen.findViewById(R.id.button_forward).performClick();
		type(screen, R.id.editText1, second);
		screen.findViewById(R.id.button_confirm).performClick();
	}

	@Test
	public void equalPinsAreStoredAndLeadBackToSecurity() {
		choose(choosePin(), "1357", "1357");
		assertEquals("configurazione", next(Security.class).pre);
		assertEquals("1357", Utils.getPin(app()));
	}

	@Test
	public void differentPinsStartOver() {
		ChoosePin screen = choosePin();
		// Pressing forward with an empty field gives the pin-not-inserted toast. A mismatched pair
		// restarts ChoosePin with pre=configurazione and leaves the stored PIN as an empty string.
		screen.findViewById(R.id.button_forward).performClick();
		assertEquals(text(R.string.pin_not_inserted), toast());
		choose(screen, "1357", "2468");
		assertEquals(text(R.string.pins_do_not_match), toast());
		Intent again = nextIntent();
		assertEquals(ChoosePin.class.getName(), again.getComponent().getClassName());
		assertEquals("configurazione", again.getStringExtra("pre"));
		assertEquals("", Utils.getPin(app()));
	}

	static RemovePin removePin() {
		choose(choosePin(), "1357", "1357");
		// Consumes the Security intent that a stored PIN leads to, so the tests start from
		// RemovePin alone.
		nextIntent();
		return open(RemovePin.class, new Intent(app(), RemovePin.class).putExtra("pre", "configurazione"));
	}

	static void confirm(RemovePin screen, String pin) {
		type(screen, R.id.editText1, pin);
		screen.findViewById(R.id.button_confirm).performClick();
	}

	@Test
	public void storedPinIsRemoved() {
		RemovePin screen = removePin();
		confirm(screen, "1357");
		assertEquals("configurazione", next(Security.class).pre);
		// A correct PIN clears the stored PIN and sets the unlocked status to "1".
		assertEquals("", Utils.getPin(app()));
		assertEquals("1", Utils.checkUnlocked(app()));
	}

	@Test
	public void threeWrongPinsLeadBackToSecurity() {
		RemovePin screen = removePin();
		// The first wrong PIN shows a toast and the second opens nothing. Only the third returns
		// to Security, and the PIN 1357 is still stored.
		confirm(screen, "1111");
		assertEquals(text(R.string.wrong_pin), toast());
		confirm(screen, "2222");
		assertNull(nextIntent());
		confirm(screen, "3333");
		next(Security.class);
		assertEquals("1357", Utils.getPin(app()));
	}

	@Test
	public void versionShowsTheVersionNameAndTheDeviceNumber() {
		activatedDevice();
		Version version = open(Version.class, new Intent(app(), Version.class).putExtra("pre", "collegati"));
		// The title ends in ": 1.0" and the device number comes from Utils. Because pre=collegati,
		// the home button leads to Collegati.
		assertEquals(text(R.string.version_title) + ": 1.0", shown(version, R.id.version));
		assertEquals(Utils.getDeviceNumber(version), shown(version, R.id.webcom_number));
		version.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(Collegati.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void notificationUnlockOpensTheUserList() {
		firstUser("Mario", "PAZ001", "clinica1");
		myApp().pin = null;
		InsertPinM screen = open(InsertPinM.class);
		ViewGroup keys = screen.findViewById(R.id.keyboard2);
		// 97531 is refused with a toast and no navigation. The PIN constant unlocks and opens
		// ElencoUtenti, with the first user's name active.
		pressDigits(keys, "97531");
		press(keys, "OK");
		assertEquals(text(R.string.wrong_pin), toast());
		assertNull(nextIntent());
		pressDigits(keys, PIN);
		press(keys, "OK");
		next(ElencoUtenti.class);
		assertEquals("Mario", Utils.getNome(screen));

		// Once unlocked, PostNotification goes straight to the user list.
		open(PostNotification.class);
		assertEquals(ElencoUtenti.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void slowServerDoesNotHoldTheNotificationUnlock() throws Exception {
		firstUser("Mario", "PAZ001", "clinica1");
		ServerSocket silent = silentServer();
		// With the unlock's server URL on a server that never answers, pressing OK must return,
		// and the no-internet toast follows.
		Utils.setGalratraUrl(url(silent), app());
		InsertPinM screen = open(InsertPinM.class);
		ViewGroup keys = screen.findViewById(R.id.keyboard2);
		pressDigits(keys, PIN);
		doesNotWait(silent, () -> press(keys, "OK"));
		assertEquals(text(R.string.no_internet_connection), toast());
	}
}
