package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Drives the app's screens as a user would, against the stand-in server: the helpers at the end
 * take a new device through activation, unlocking, the first user and its registration with the
 * app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public abstract class AppTestBase {

	static StandInServer server;
	static final String PIN = "24680";

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null)
			server = StandInServer.start();
	}

	/** Background tasks run at once, and their results reach the screens as the main looper idles. */
	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static MyApplication myApp() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app(), screen));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen that the app started, opened as the system would; fails on another one. */
	static <T extends Activity> T next(Class<T> screen) {
		Intent intent = nextIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	/** The next screen that the app started, once the results of its background tasks are in. */
	static Intent nextIntent() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int resource) {
		return app().getString(resource);
	}

	static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen's options menu, as the action bar has it once prepared. */
	static Menu menu(Activity screen) {
		Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static PostRecordingWebView web(Activity screen, int id) {
		return Shadow.extract(screen.findViewById(id));
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Presses each key, by its label, in the view group that holds it. */
	static void press(ViewGroup keys, String... labels) {
		for (String label : labels)
			for (int i = 0; i < keys.getChildCount(); i++) {
				View key = keys.getChildAt(i);
				if (key instanceof Button && ((Button) key).getText().toString().equals(label)) {
					key.performClick();
					break;
				}
			}
	}

	/** An address where nothing answers. */
	static String deadUrl() throws java.io.IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return "https://localhost:" + socket.getLocalPort() + "/service/";
		}
	}

	/** A loopback port that takes connections and answers none until it is closed. */
	static ServerSocket silentServer() throws IOException {
		return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	static String url(ServerSocket server) {
		return "https://localhost:" + server.getLocalPort() + "/service/";
	}

	/**
	 * Takes the step with the background tasks on Android's own executors while the silent server
	 * holds their requests, and fails if the step waited for them. The server closes after three
	 * seconds at the latest; the failed requests' results then reach the screen.
	 */
	static void doesNotWait(ServerSocket silent, Runnable step) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(null);
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					silent.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}, 3000);
		long start = System.currentTimeMillis();
		step.run();
		long took = System.currentTimeMillis() - start;
		silent.close();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do
			Thread.sleep(200);
		while (pool.getActiveCount() > 0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the screen waited " + took + " ms for the server", took < 2000);
	}

	/** Fills the name, user code and cloud of a user form. */
	static void fillUser(Activity form, String name, String userCode, String cloud) {
		type(form, R.id.nome, name);
		type(form, R.id.codice_utente, userCode);
		type(form, R.id.cloud, cloud);
	}

	static void pressDigits(ViewGroup keys, String digits) {
		for (char digit : digits.toCharArray())
			press(keys, String.valueOf(digit));
	}

	// ----- A device taken through the app's own screens -----

	/** SplashScreen on a new device, pointed at the stand-in, then DeviceActivation and ChooseRemotePin. */
	static ChooseRemotePin startNewDevice() {
		SplashScreen splash = open(SplashScreen.class);
		Utils.setGalratraUrl(server.vendorUrl(), splash);
		next(DeviceActivation.class).chooseRemotePin(null);
		return next(ChooseRemotePin.class);
	}

	/** Chooses the PIN twice and waits for the remote activation. */
	static void activate(ChooseRemotePin screen, String first, String second) {
		ViewGroup keys = screen.findViewById(R.id.keyboard);
		pressDigits(keys, first);
		press(keys, "OK");
		pressDigits(keys, second);
		press(keys, "OK");
		idle(1);
	}

	/** A new device activated with PIN: MainActivity, which finds no user and opens InsertFirstUser. */
	static Intent activatedDevice() {
		activate(startNewDevice(), PIN, PIN);
		next(MainActivity.class);
		return nextIntent();
	}

	/** The app started again, as a new process: SplashScreen locks it and opens InsertPin. */
	static InsertPin restarted() {
		myApp().pin = null;
		myApp().y = null;
		SplashScreen splash = open(SplashScreen.class);
		Utils.setGalratraUrl(server.vendorUrl(), splash);
		idle(1);
		return next(InsertPin.class);
	}

	static void unlock(InsertPin screen, String pin) {
		ViewGroup keys = screen.findViewById(R.id.keyboard2);
		pressDigits(keys, pin);
		press(keys, "OK");
	}

	/** A device with a first user of the cloud, configured but not registered, on Configurazione. */
	static Configurazione firstUser(String name, String userCode, String cloud) {
		InsertFirstUser form = open(InsertFirstUser.class, activatedDevice());
		fillUser(form, name, userCode, cloud);
		form.salva_utente(null);
		return next(Configurazione.class);
	}

	/** The active user registered through preregistration and the 10-second register retry. */
	static void registeredUser() {
		open(Configurazione.class).conferma_registrazione_dispositivo(null);
		next(ConfermaRegistrazioneDispositivo.class).registrazioneDispositivo(null);
		next(RegistrazioneDispositivoActivity.class);
		idle(10);
		next(RegistrazioneAvvenuta.class);
		idle(1);
	}
}
