/*
 * Tests WebcomService, the background alert check. service() registers a user and starts the
 * service from the intent saved in the alarm that registration scheduled. The tests raise or clear
 * alerts on the server and call startCommand in sequence. They then read the notification with id
 * 0, its channel, and the screen its content intent opens. They also read the service's counters
 * and error flag.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WebcomServiceTest extends AppTestBase {

	/** The alert service as the alarm that Collegati scheduled starts it, for a registered user. */
	static ServiceController<WebcomService> service(String userCode) {
		CollegatiTest.registeredPage(userCode, "clinica1");
		nextIntent();
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The service gets the same intent the scheduled alarm's PendingIntent would deliver.
		Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		return Robolectric.buildService(WebcomService.class, start).create();
	}

	static Notification notification() {
		// Every check in these tests reads the notification with id 0, so a newer alert replaces
		// the earlier one.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	static String opens(Notification notification) {
		// Names the activity the notification would open, taken from its PendingIntent's saved
		// intent.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void pendingAlertMarksTheUserAndNotifies() {
		ServiceController<WebcomService> service = service("PAZ001");
		// The alert is raised only around the first start. The notification uses channel 0, the
		// user is flagged "1", and it opens MainActivity. Once the app is locked, the next alert
		// uses channel 1 and opens InsertPin.
		server.raiseAlert("clinica1", "PAZ001");
		service.startCommand(0, 1);
		server.clearAlert("clinica1", "PAZ001");
		Notification alert = notification();
		assertEquals("webcom_channel_id_0", alert.getChannelId());
		assertEquals(text(R.string.title_notification), alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1", Utils.checkNotification("1", Robolectric.buildActivity(ElencoUtenti.class).get()));
		assertEquals(MainActivity.class.getName(), opens(alert));

		Utils.setLocked(app());
		server.raiseAlert("clinica1", "PAZ001");
		service.startCommand(0, 2);
		assertEquals("webcom_channel_id_1", notification().getChannelId());
		assertEquals(InsertPin.class.getName(), opens(notification()));
	}

	@Test
	public void slowCloudDoesNotHoldTheService() throws Exception {
		ServiceController<WebcomService> service = service("PAZ001");
		// The activity is built only as a Context for Utils. Saving user 1 stores the unanswering
		// URL in that user's record, which the service then checks.
		ElencoUtenti screen = Robolectric.buildActivity(ElencoUtenti.class).get();
		ServerSocket silent = silentServer();
		Utils.setUrl(url(silent), screen);
		Utils.saveUser("1", screen);
		doesNotWait(silent, () -> {
			service.startCommand(0, 1);
			LockSupport.parkNanos(500000000L); // the check reaches the silent server
			assertEquals(1, Utils.countUsers(app()));
		});
		// The check against the unanswering URL leaves network_error set on the service.
		assertEquals(true, service.get().network_error);
	}

	@Test
	public void withSeveralUsersTheAlertOpensTheUserList() {
		ServiceController<WebcomService> service = service("PAZ002");
		// With a second user on clinica2, the alert opens the user list, and once the app is
		// locked it opens InsertPinM instead.
		UtentiTest.add(open(InserimentoUtente.class), "Anna", "PAZ100", "clinica2");
		server.raiseAlert("clinica1", "PAZ002");
		service.startCommand(0, 1);
		assertEquals(ElencoUtenti.class.getName(), opens(notification()));

		Utils.setLocked(app());
		service.startCommand(0, 2);
		server.clearAlert("clinica1", "PAZ002");
		assertEquals(InsertPinM.class.getName(), opens(notification()));
	}

	@Test
	public void withoutAlertsTheChecksBackOff() {
		ServiceController<WebcomService> service = service("PAZ003");
		int[] checkedAt = new int[8];
		int checks = 0;
		// step is list_counter before each start. A start counts as a check when counter is back
		// at 1 and list_counter has moved, or when step is 6, where list_counter no longer moves.
		// The expected starts give gaps of 1, 2, 3, 5, 8, 13 and 13, so the interval grows and
		// then holds at 13.
		for (int start = 1; start <= 46 && checks < 8; start++) {
			int step = service.get().list_counter;
			service.startCommand(0, start);
			if (service.get().counter == 1 && (service.get().list_counter != step || step == 6))
				checkedAt[checks++] = start;
		}
		assertEquals("[1, 2, 4, 7, 12, 20, 33, 46]", java.util.Arrays.toString(checkedAt));
		assertNull(notification());
	}

	@Test
	public void failedChecksRetryFastAndPastTenNotifyWhenAsked() {
		ServiceController<WebcomService> service = service("PAZ003");
		ElencoUtenti screen = Robolectric.buildActivity(ElencoUtenti.class).get();
		// The suffix makes every check fail. Eleven starts give an error count of 11 and a
		// notification status of -1, with no notice until connection-error notices are switched
		// on. The twelfth start then posts the failed title.
		Utils.setUrl(Utils.getUrl(screen) + "-chiuso", screen);
		Utils.saveUser("1", screen);
		for (int start = 1; start <= 11; start++)
			service.startCommand(0, start);
		assertEquals(true, service.get().network_error);
		assertEquals("11", Utils.getNotificationErrorCount(app()));
		assertEquals("-1", Utils.checkNotification("1", screen));
		assertNull(notification());

		Utils.setNotificationConnectionError("1", app());
		service.startCommand(0, 12);
		assertEquals(text(R.string.title_notification_failed), notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void startWithoutTheSignatureKeepsTheServiceUp() {
		service("PAZ001");
		// The start intent lacks the service's usual extras; the test passes if startCommand
		// throws nothing.
		Intent start = new Intent(app(), WebcomService.class).putExtra("other", "1");
		Robolectric.buildService(WebcomService.class, start).create().startCommand(0, 1);
	}
}
