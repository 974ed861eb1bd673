/*
 * A settings screen with two notification switches, a PIN change and a refresh of the cloud
 * metadata. onCreate reads the "pre" extra naming the screen that opened it, takes the PIN from
 * the application, and sets each switch from its stored "1"/"0" flag, writing the flag back on
 * every toggle. The up arrow returns to the screen named by "pre", and changePin forwards "pre" to
 * ChoosePin. updateUserMetadata fetches fresh metadata with a ToolSet in the background and saves
 * the new URL, database and website URL only when they differ from the stored ones and the device
 * status is "OK".
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.Toast;

public class Security extends Activity {

	/**
	 * Taken from the application and handed to the ToolSet that fetches the metadata.
	 */
	public String pin;
	final Activity activity = this;
	public String y = "";
	/**
	 * "collegati", "configurazione" or "utenti" select the up target.
	 */
	public String pre = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);
		
		setupActionBar();
		
		final int height = Utils.getRealHeight(this);
		final int width = Utils.getRealWidth(this);		
		if(height<1024 && width<1024)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		y = ((MyApplication)this.getApplication()).getY();
		
		// Every caller must put "pre" in the intent; with no extras at all, getExtras() returns
		// null and this line throws.
		pre = (String) getIntent().getExtras().get("pre");
		
		pin = ((MyApplication)this.getApplication()).getPin();
		
		Switch switch2 = (Switch) findViewById(R.id.switch2);
	
		Switch switch_notification_connection_error = (Switch) findViewById(R.id.switch_notification_connection_error);
		// Any stored value other than "1" shows the switch as off.
		if(Utils.getNotificationSound(this).equals("1"))
		{
			switch2.setChecked(true);
		}
		else {
			switch2.setChecked(false);
		}
		// The listener is attached after setChecked, so setting the initial state does not write
		// the flag back.
		switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					Utils.setNotificationSound("1",getApplicationContext());
				}
				else
				{
					Utils.setNotificationSound("0",getApplicationContext());
				}				
			}
		});

		if(Utils.getNotificationConnectionError(this).equals("1"))
		{
			switch_notification_connection_error.setChecked(true);

		}
		else {
			
			switch_notification_connection_error.setChecked(false);
		}
		switch_notification_connection_error.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{	

					Utils.setNotificationConnectionError("1",getApplicationContext());
					
					System.out.println("NOTIFICATION CONNECTION ERROR: "+Utils.getNotificationConnectionError(getApplicationContext()));
				}
				else
				{

					Utils.setNotificationConnectionError("0",getApplicationContext());
					
					System.out.println("NOTIFICATION CONNECTION ERROR: "+Utils.getNotificationConnectionError(getApplicationContext()));
				}			
			}
		});
		
	}


	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {

		// The up arrow is enabled only on API 11 and later, where getActionBar is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.security, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            Intent intent = null;
            // "collegati" goes to Collegati, "configurazione" to Configurazione and "utenti" to
            // ElencoUtenti.
            if(pre.equals("collegati"))
            	intent = new Intent(this, Collegati.class);
            else if(pre.equals("configurazione"))
            	intent = new Intent(this, Configurazione.class);
            else if(pre.equals("utenti"))
            	intent = new Intent(this, ElencoUtenti.class);
            // CLEAR_TOP reuses the target if it is already in the back stack and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void home(View v)
	 {

		 // Opens MainActivity directly, without the "pre" routing used by the up arrow.
		 Intent intent = new Intent(this, MainActivity.class);
		 startActivity(intent); 
		 overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
     }
	
	
	public void changePin(View v)
	{
		
		Intent intent = new Intent(this, ChoosePin.class);
		 // Forwards the same "pre" value to ChoosePin.
		 intent.putExtra("pre", pre);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	public void updateUserMetadata(View v)
	{
		
		// The stored values are read before the fetch so they can be compared with the fresh ones
		// afterwards.
		String url = Utils.getUrl(this);
		String db = Utils.getDatabase(this);
		String url_website = Utils.getUrlWebsite(this);
		final ToolSet ts = new ToolSet(getApplicationContext(), pin);
		ts.setCloud(Utils.getCliniconline(activity));
		// The lookup runs in the background, and its answer is shown on the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				// A result of "-1" is treated below as no internet connection.
				return ts.getXml();
			}
			@Override
			protected void onPostExecute(String xml_status) {
				if(xml_status.equals("-1"))
				{
					Toast.makeText(Security.this, getResources().getString(R.string.no_internet_connection) , Toast.LENGTH_SHORT).show();
				}else {
					// If all three values match what is stored, nothing is saved; a difference in
					// any one of them goes on to the device-status check.
					if(url.equals(ts.getUrl()) && db.equals(ts.getDatabase()) && url_website.equals(ts.getUrlWebsite())){
				
						Toast.makeText(Security.this, getResources().getString(R.string.metadata_already_updated) , Toast.LENGTH_SHORT).show();
				
					}else {
						// Only a device status of "OK" lets the three values be stored and the
						// active user be saved again after them.
						if( ts.getDeviceStatus().equals("OK") )  {
							Utils.setUrl(ts.getUrl(),Security.this);
							Utils.setDatabase(ts.getDatabase(),Security.this);
							Utils.setUrlWebsite(ts.getUrlWebsite(),Security.this);
							Utils.saveUser(Utils.getActiveUserId(Security.this),Security.this);	
					
							Toast.makeText(Security.this, getResources().getString(R.string.metadata_updated) , Toast.LENGTH_SHORT).show();
						}
						else{

							Toast.makeText(Security.this, getResources().getString(R.string.errore_autenticazione_aggiornamento_metadati) , Toast.LENGTH_SHORT).show();
						}
				
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	 
		 @Override
		 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 //disabilita il pulsante back
			 if (keyCode == KeyEvent.KEYCODE_BACK) {   return true; } 	                
			 // Returning true consumes the back key, so it cannot close this screen. Other keys
			 // return false without calling super.
			 return false;
		 }

}
