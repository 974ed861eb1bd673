/*
 * Tests the PIN choice on a new device's ChooseRemotePin screen. Two matching five-digit PINs
 * activate the device through the test server and open MainActivity. A short PIN or two different
 * PINs reopen the screen. A dead or silent server leaves the device unactivated and shows a
 * failed-attempt toast.
 */
package com.galratra.webcom;

import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.junit.Test;

public class ChooseRemotePinTest extends AppTestBase {

	@Test
	public void pinChosenTwiceActivatesTheDevice() {
		ChooseRemotePin screen = startNewDevice();
		activate(screen, PIN, PIN);
		assertEquals(text(R.string.activation_in_progress), shown(screen, R.id.textView1));
		next(MainActivity.class);
		// Status "1" marks an activated device. The failing tests below still read "0".
		assertEquals("1", Utils.getDeviceStatus(screen));
		assertEquals(4, Utils.getDeviceNumber(screen).length());
		// After activation the application object holds a 32-character y and the chosen PIN.
		assertEquals(32, myApp().getY().length());
		assertEquals(PIN, myApp().getPin());
	}

	@Test
	public void shortOrDifferentPinsStartOver() {
		ChooseRemotePin screen = startNewDevice();
		ViewGroup keys = screen.findViewById(R.id.keyboard);
		// Four digits are one short of the five required, so the first OK already refuses them.
		pressDigits(keys, "1234");
		press(keys, "OK");
		assertEquals(text(R.string.pin_must_be_at_least_5_characters), toast());
		next(ChooseRemotePin.class);

		// These two PINs have the right length but differ, so the second OK refuses them.
		activate(screen = open(ChooseRemotePin.class), "12345", "54321");
		assertEquals(text(R.string.pins_do_not_match), toast());
		next(ChooseRemotePin.class);
		assertEquals("0", Utils.getDeviceStatus(screen));
	}

	@Test
	public void failedActivationIsTriedAgainEveryTenSeconds() throws Exception {
		ChooseRemotePin screen = startNewDevice();
		// Nothing listens at this address, so each activation attempt fails.
		screen.url_webcom_galratra = deadUrl();
		activate(screen, PIN, PIN);
		assertEquals(text(R.string.tentativo_numero) + " 1 " + text(R.string.failed), toast());
		// After nine seconds count is already 2, but the second failure's toast only shows one
		// second later, ten seconds after the first.
		idle(9);
		assertEquals(2, screen.count);
		idle(1);
		assertEquals(text(R.string.tentativo_numero) + " 2 " + text(R.string.failed), toast());
		// Neither failure starts a screen, and the device keeps status "0".
		assertNull(nextIntent());
		assertEquals("0", Utils.getDeviceStatus(screen));
	}

	@Test
	public void slowActivationDoesNotHoldTheScreen() throws Exception {
		ChooseRemotePin screen = startNewDevice();
		ServerSocket silent = silentServer();
		screen.url_webcom_galratra = url(silent);
		doesNotWait(silent, () -> activate(screen, PIN, PIN));
		assertEquals(text(R.string.tentativo_numero) + " 1 " + text(R.string.failed), toast());
	}
}
