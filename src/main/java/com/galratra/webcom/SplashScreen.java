/*
 * A startup screen that routes to device activation or to the PIN prompt. It first stores a fixed
 * service URL. With no stored device ID, it creates one along with an activation date and status
 * "0", then opens DeviceActivation. With status "0", it renews the activation date and opens
 * DeviceActivation. Otherwise it fills empty registration and auto-update flags with "0", resets
 * the XML status, and after the splash delay locks the app and opens InsertPin, unless back was
 * pressed in the meantime.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;

public class SplashScreen extends Activity {

	/**
	 * Delay in milliseconds before the PIN prompt opens.
	 */
	private static final int SPLASH_DURATION = 400;
	private final String GALRATRA_URL = "https://www.vendor.example/service/";
	/**
	 * Set in onBackPressed and read by the delayed runnable.
	 */
	private boolean mIsBackButtonPressed;
	final Activity activity = this;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final int height = Utils.getRealHeight(this);
		final int width = Utils.getRealWidth(this);		
		if(height<1024 && width<1024)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
			TelephonyManager manager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
			// The phone type only decides the log line; a phone type of NONE is logged as a
			// tablet.
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			System.out.println("LOG: TABLET");
		else
			System.out.println("LOG: MOBILE");
		
		setContentView(R.layout.activity_splash_screen);
		    
		Utils.setGalratraUrl(GALRATRA_URL,this);
		
		if (Utils.getDeviceID(this).equals("")) {
			Utils.createDeviceID(this);
			Utils.createActivationDate(this);
			Utils.setDeviceStatus("0",this);
			Intent intent = new Intent(this, DeviceActivation.class);			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			
		} else {
			if (Utils.getDeviceStatus(this).equals("0")) {
				Utils.createActivationDate(this);
				Intent intent = new Intent(this, DeviceActivation.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);				

			} else {

				// Empty stored flags get "0" defaults, so later code reading them finds a value.
				if(Utils.verificaRegistrazione(this).equals(""))
				{
					Utils.setRegistered("0",this);	
				}
				if(Utils.checkAutoUpdate(this).equals(""))
				{
					Utils.setAutoUpdate("0",this);	
				}
				Utils.setXmlStatus("0",this);
		        
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Finishes even when back was pressed, so the splash screen never stays in
						// the back stack.
						finish();
						if (!mIsBackButtonPressed) {
							// The app is marked locked before InsertPin opens.
							Utils.setLocked(getApplicationContext());
					    	Intent intent = new Intent(SplashScreen.this, InsertPin.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
						}				}					
					
				}, SPLASH_DURATION);
				
			}
		}	
		
	}

	@Override
	public void onBackPressed() {
		// The flag is set before super finishes the activity, so the still-pending runnable skips
		// opening InsertPin.
		mIsBackButtonPressed = true;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash_screen, menu);
		return true;
	}
                                                                           

}
