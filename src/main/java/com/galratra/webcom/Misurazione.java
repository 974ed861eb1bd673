/*
 * Shows the measurement screen, and locks it to portrait only when both the real height and width
 * are under 1024 pixels.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Schermata della misurazione, aperta da Collegati.misurazione.
 */
public class Misurazione extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misurazione);
		
		// Both sides must be under 1024, so an 800 by 1280 screen is not locked, because 1280
		// fails the height check.
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
