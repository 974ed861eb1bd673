/*
 * Tests unlocking after a restart. The right PIN opens the first user form, or MainActivity once a
 * user exists, keeps y and sets the unlocked flag. A wrong PIN, an unreachable server or a silent
 * one keeps the device locked.
 */
package com.galratra.webcom;

import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InsertPinTest extends AppTestBase {

	@Test
	public void rightPinUnlocksToTheFirstUserForm() {
		activatedDevice();
		String signature = myApp().getY();
		InsertPin screen = restarted();
		unlock(screen, PIN);
		next(InsertFirstUser.class);
		assertEquals(signature, myApp().getY());
		assertEquals("1", Utils.checkUnlocked(app()));
	}

	@Test
	public void withAUserItUnlocksToMainActivity() {
		firstUser("Mario", "PAZ001", "clinica1");
		unlock(restarted(), PIN);
		next(MainActivity.class);
	}

	@Test
	public void wrongPinOrNoConnectionKeepTheScreenLocked() throws Exception {
		activatedDevice();
		InsertPin screen = restarted();
		unlock(screen, "13579");
		assertEquals(text(R.string.wrong_pin), toast());
		// After a wrong PIN, tv2 is left empty.
		assertEquals("", screen.tv2.getText().toString());
		screen.url_webcom_galratra = deadUrl();
		unlock(screen, PIN);
		assertEquals(text(R.string.no_internet_connection), toast());
		assertNull(nextIntent());
		assertEquals("0", Utils.checkUnlocked(app()));
	}

	@Test
	public void slowServerDoesNotHoldTheKeypad() throws Exception {
		activatedDevice();
		InsertPin screen = restarted();
		ServerSocket silent = silentServer();
		screen.url_webcom_galratra = url(silent);
		// The silent server must not block the keypad, and its failure later shows the
		// no-connection toast.
		doesNotWait(silent, () -> unlock(screen, PIN));
		assertEquals(text(R.string.no_internet_connection), toast());
	}
}
