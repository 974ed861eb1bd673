/*
 * Walks the app from its launcher intent and prints what each screen shows. Each started activity
 * is built from its intent and set up. After the first screen's setup, the service URL is pointed
 * at the server. The visible texts are then collected, one second of looper time runs, and the
 * next started activity is followed. The walk ends when no activity was started in that second.
 */
package com.galratra.webcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start: the host's part. Runs the app from its manifest's launcher activity against the
 * stand-in server, and prints each screen's name and the texts it shows, following the screens
 * that the app opens by itself until one waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class WebComStart {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		boolean first = true;
		// The loop stops on a missing intent, or one without a component whose class could be
		// loaded.
		while (intent != null && intent.getComponent() != null) {
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			if (first)
				Utils.setGalratraUrl(server.vendorUrl(), screen);
			first = false;
			StringBuilder texts = new StringBuilder();
			collect(screen.getWindow().getDecorView(), texts);
			System.out.println("\n=== " + screen.getClass().getSimpleName() + " ===" + texts);
			// One second of looper time lets delayed starts happen. A screen that starts nothing
			// in that second ends the walk.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("\n(the screen waits for the user)");
		server.stop();
	}

	/**
	 * Depth-first over the view tree. An invisible view is skipped along with all its children. An
	 * empty EditText is listed by its hint in brackets, and other empty texts are left out.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0 && view instanceof EditText)
				text = "[" + ((EditText) view).getHint() + "]";
			if (text != null && text.length() > 0)
				texts.append("\n  ").append(text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
