/*
 * Tests SplashScreen. On a first start it stores a 32-character device id, a 15-character
 * activation date, device status 0 and the default service URL, then opens DeviceActivation. On an
 * activated device it opens nothing at once; one idle unit later it locks the app and opens
 * InsertPin.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplashScreenTest extends AppTestBase {

	@Test
	public void firstStartStoresADeviceIdAndOpensDeviceActivation() {
		SplashScreen splash = open(SplashScreen.class);
		assertEquals(32, Utils.getDeviceID(splash).length());
		assertEquals(15, Utils.getActivationDate(splash).length());
		assertEquals("0", Utils.getDeviceStatus(splash));
		assertEquals("https://www.vendor.example/service/", Utils.getGalratraUrl(splash));
		next(DeviceActivation.class);
	}

	@Test
	public void activatedDeviceLocksAndOpensInsertPin() {
		activatedDevice();
		open(SplashScreen.class);
		assertNull(nextIntent());
		idle(1);
		assertEquals("0", Utils.checkUnlocked(app()));
		next(InsertPin.class);
	}
}
