/*
 * Tests Collegati, the page a registered user reaches. Each test builds a registered first user on
 * a cloud of the test server. It then checks the form posted into the web view, the repeating
 * alert alarm, reloads, the video call and website menu items, and the measurement button. A
 * silent cloud must not hold the page. The clinica2 cloud has no video calls and hides that item.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class CollegatiTest extends AppTestBase {

	/**
	 * Builds a configured first user, registers it, and only then opens Collegati, so the page
	 * sees a registered active user.
	 */
	static Collegati registeredPage(String userCode, String cloud) {
		firstUser("Mario", userCode, cloud);
		registeredUser();
		return open(Collegati.class);
	}

	@Test
	public void pagePostsTheCredentialsAndSchedulesTheAlertService() {
		Collegati page = registeredPage("PAZ001", "clinica1");
		PostRecordingWebView web = web(page, R.id.webView1);
		assertEquals(Utils.getUrl(page), web.postedUrl);
		// The posted keypass is the MD5 of the stored keypass followed by the application's y, so
		// a change to either one changes it.
		String keypass = Utils.md5(Utils.getKeypass(page) + myApp().getY());
		// Only the prefix up to client_width= is compared, because the posted data after it is not
		// fixed by this test.
		assertTrue(web.postedData, web.postedData.startsWith("user_code=PAZ001&database=db_clinica1&device_number="
				+ Utils.getDeviceNumber(page) + "&keycode=" + Utils.getKeycode(page) + "&keypass=" + keypass + "&client_width="));
		assertTrue(menu(page).findItem(R.id.webrtc_access_top).isVisible());

		// Opening the page schedules a repeating alarm every 60,000 ms. Its pending intent starts
		// WebcomService and carries y as an extra.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.interval);
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WebcomService.class.getName(), service.getComponent().getClassName());
		assertEquals(myApp().getY(), service.getStringExtra("y"));
		assertEquals("1", Utils.checkAutoUpdate(page));
	}

	@Test
	public void slowCloudDoesNotHoldThePage() throws Exception {
		Collegati page = registeredPage("PAZ001", "clinica1");
		ServerSocket silent = silentServer();
		Utils.setUrl(url(silent), page);
		// Reopening the page against a silent cloud must return within two seconds. Once the
		// server closes, the failed request starts MainActivity.
		doesNotWait(silent, () -> open(Collegati.class));
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void reloadPostsAgainUnlessTheCloudIsDown() {
		Collegati page = registeredPage("PAZ001", "clinica1");
		PostRecordingWebView web = web(page, R.id.webView1);
		String posted = web.postedData;
		web.postedData = null;
		page.onOptionsItemSelected(menu(page).findItem(R.id.aggiorna2));
		assertEquals(posted, web.postedData);
		web.postedData = null;
		page.aggiorna(null);
		assertEquals(posted, web.postedData);

		web.postedData = null;
		// The -chiuso suffix makes the test server treat the cloud as down. Neither reload posts
		// again, and the menu reload shows the no-connection toast.
		Utils.setUrl(Utils.getUrl(page) + "-chiuso", page);
		page.onOptionsItemSelected(menu(page).findItem(R.id.aggiorna2));
		assertEquals(text(R.string.no_internet_connection), toast());
		page.aggiorna(null);
		assertNull(web.postedData);
	}

	@Test
	public void videoCallOpensTheAddressTheCloudGave() {
		Collegati page = registeredPage("PAZ001", "clinica1");
		page.onOptionsItemSelected(menu(page).findItem(R.id.webrtc_access_top));
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The video call address comes from the cloud's answer: the test server's base URL with
		// /service/ replaced by /videocall/.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.vendorUrl().replace("/service/", "/videocall/")));
	}

	@Test
	public void cloudWithoutVideoCallsHidesTheMenuAndGivesAnError() {
		// This cloud offers no video calls. The item is hidden, but selecting it is still handled:
		// it shows an error toast and opens no browser.
		Collegati page = registeredPage("PAZ100", "clinica2");
		Menu menu = menu(page);
		assertFalse(menu.findItem(R.id.webrtc_access_top).isVisible());
		page.onOptionsItemSelected(menu.findItem(R.id.webrtc_access_top));
		assertEquals(text(R.string.webrtc_error), toast());
		assertNull(nextIntent());
	}

	@Test
	public void websiteOpensWithAOneTimeCode() {
		Collegati page = registeredPage("PAZ001", "clinica1");
		// Both website items open this address followed by a 16-character otp and the user_id.
		String website = "https://" + Utils.getUrlWebsite(page) + "?database=db_clinica1&webcomto=1";
		for (int item : new int[] { R.id.website_access, R.id.website_access_top }) {
			page.onOptionsItemSelected(menu(page).findItem(item));
			Uri address = nextIntent().getData();
			assertTrue(address.toString(), address.toString().startsWith(website + "&otp="));
			assertEquals(16, address.getQueryParameter("otp").length());
			assertEquals("PAZ001", address.getQueryParameter("user_id"));
		}
		// After the stored keypass is changed, no one-time code comes back and the bare address
		// opens.
		Utils.setKeypass("altro", page);
		page.onOptionsItemSelected(menu(page).findItem(R.id.website_access));
		assertEquals(website, nextIntent().getDataString());
	}

	@Test
	public void measurementOpensMisurazione() {
		Collegati page = registeredPage("PAZ001", "clinica1");
		page.misurazione(null);
		next(Misurazione.class);
	}
}
