/*
 * Shows the app's version name and the device number. It locks small screens to portrait and sends
 * the Home button back to the screen named by the "pre" extra. The settings item opens
 * Configurazione, and the back key is swallowed.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class Version extends Activity {
	public String y = "";
	public String pre = "";
	public Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		setupActionBar();

		// Portrait only when both real dimensions are below 1024. For example, 720x1280 is not
		// locked, because the height fails the test.
		if (Utils.getRealHeight(this) < 1024 && Utils.getRealWidth(this) < 1024) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		y = ((MyApplication) this.getApplication()).getY();
		// The "pre" extra must be present; "collegati" or "configurazione" selects where Home
		// leads.
		pre = (String) getIntent().getExtras().get("pre");
		
		// Version
		TextView tv_version = (TextView) findViewById(R.id.version);
		try {
			// The label is the version_title string, ": ", then the package's versionName. If the
			// package lookup fails, the view keeps its layout text.
			String version = getResources().getString(R.string.version_title) + ": " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tv_version.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Number
		String number = Utils.getDeviceNumber(this);
		
		TextView tv = (TextView) findViewById(R.id.webcom_number);
		tv.setText(number);
		
		// Screen sizes and website address are only logged.
		System.out.println("LOG REAL WIDTH: " + Utils.getRealWidth(this));
		System.out.println("LOG REAL HEIGHT:" + Utils.getRealHeight(this));
		System.out.println("LOG WIDTH: " + Utils.getWidth(this));
		System.out.println("LOG HEIGHT:" + Utils.getHeight(this));
		
		System.out.println("LOG: " + Utils.getUrlWebsite(this));
	}
	
	// Show Action Bar Navigation Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.version, menu);
		return true;
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		// getActionBar is only available from Honeycomb on, hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		// Handle item selection
		switch (item.getItemId()) {
		// Left Menu: Settings Button
		case R.id.action_settings:
			intent = new Intent(this, Configurazione.class);
			// With CLEAR_TOP, if Configurazione is already in the task, the activities above it
			// are finished and do not pile up.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear back stack
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		// Right Menu: Home button
		case android.R.id.home:
			intent = null;
			// Home returns to whichever screen opened this one, as given by pre.
			if (pre.equals("collegati")) {
				intent = new Intent(this, Collegati.class);
			} else if (pre.equals("configurazione")) {
				intent = new Intent(this, Configurazione.class);
			}
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear back stack
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// back key pressed: consumed, nothing happens
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed; any other key is reported as unhandled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return false;
		}
}
