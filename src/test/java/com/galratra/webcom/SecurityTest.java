/*
 * Tests the Security screen. It updates user metadata from the cloud, stores the notification
 * switches, and must not block when the server never answers. security() opens the screen with
 * pre=configurazione, and PinTest reuses it to reach ChoosePin.
 */
package com.galratra.webcom;

import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;

public class SecurityTest extends AppTestBase {

	static Security security() {
		return open(Security.class, new Intent(app(), Security.class).putExtra("pre", "configurazione"));
	}

	@Test
	public void updateUserMetadataTakesTheCloudsNewAnswer() {
		firstUser("Mario", "PAZ001", "clinica1");
		Security screen = security();
		// Fresh metadata gives the already-updated toast. After the website is overwritten with
		// old.example, the update restores the cloud's value and reports it as updated.
		screen.updateUserMetadata(null);
		assertEquals(text(R.string.metadata_already_updated), toast());
		String website = Utils.getUrlWebsite(screen);
		Utils.setUrlWebsite("old.example", screen);
		screen.updateUserMetadata(null);
		assertEquals(text(R.string.metadata_updated), toast());
		assertEquals(website, Utils.getUrlWebsite(screen));
	}

	@Test
	public void switchesStoreTheirValues() {
		activatedDevice();
		Security screen = security();
		Switch sound = screen.findViewById(R.id.switch2);
		Switch connectionError = screen.findViewById(R.id.switch_notification_connection_error);
		// The sound switch starts on and connection-error notices start off. After the switches
		// are flipped and the looper has idled, a new screen and Utils both show the stored values
		// "0" and "1".
		assertTrue(sound.isChecked());
		assertFalse(connectionError.isChecked());
		sound.setChecked(false);
		connectionError.setChecked(true);
		idle(1);
		screen = security();
		assertFalse(((Switch) screen.findViewById(R.id.switch2)).isChecked());
		assertTrue(((Switch) screen.findViewById(R.id.switch_notification_connection_error)).isChecked());
		assertEquals("0", Utils.getNotificationSound(screen));
		assertEquals("1", Utils.getNotificationConnectionError(screen));
	}

	@Test
	public void slowServerDoesNotHoldTheMetadataUpdate() throws Exception {
		firstUser("Mario", "PAZ001", "clinica1");
		ServerSocket silent = silentServer();
		Utils.setGalratraUrl(url(silent), app());
		doesNotWait(silent, () -> security().updateUserMetadata(null));
		assertEquals(text(R.string.no_internet_connection), toast());
	}
}
