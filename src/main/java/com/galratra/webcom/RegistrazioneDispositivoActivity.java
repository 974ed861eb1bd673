/*
 * Shows the device-registration screen and, until the device is registered, keeps asking the
 * server to register it. onCreate reads the stored registration flag and builds one of two
 * layouts. A registered device shows its number and a digest of its keycode over four lines. An
 * unregistered device shows the cloud and user code and starts a timer that fires a
 * RegistrationTask every ten seconds. Each task posts the form in the background through
 * RegistrazioneDispositivoThread, and its onPostExecute on the UI thread shows the answer and
 * schedules the next try through the shared handler, runnable and count. When the tries run out, a
 * manual button appears, and pressing it sends one request through registraDispositivo.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;


public class RegistrazioneDispositivoActivity extends Activity {

	/**
	 * Read from the application in onCreate and appended to the keypass before hashing, for each
	 * registration request.
	 */
	public String y = "";
	Button bt_avanti;
	Button bt_indietro;
	int current_pag = 1;
	Activity activity = this;
	/**
	 * Created on the UI thread; every delayed try is posted here, so removeCallbacks on this
	 * handler cancels whichever try is still queued.
	 */
	Handler handler = new Handler();
	/**
	 * Counts the tries scheduled so far. It stops the timer at 18 and is set to 18 on success, so
	 * onRestart does not start the timer again.
	 */
	public int count = 0;
	/**
	 * The retry step is built only in the unregistered branch of onCreate, so it stays null for a
	 * registered device; onRestart checks for that.
	 */
	public Runnable runnable;
	/**
	 * The manual registration button: hidden while automatic tries run and shown once they end.
	 */
	public Button bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrazione_dispositivo);
		
		final int height = Utils.getRealHeight(this);
		final int width = Utils.getRealWidth(this);		
		// Only screens under 1024 pixels on both sides are locked to portrait; for example,
		// 720x1280 is not locked because 1280 is not below 1024.
		if(height<1024 && width<1024)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		y = ((MyApplication)this.getApplication()).getY();
		
    	// A stored flag of "1" means registered. This branch hides the user, cloud and table rows
    	// and shows the device number instead.
    	if(Utils.verificaRegistrazione(this).equals("1")) {
    		((TextView) findViewById(R.id.not1)).setVisibility(View.GONE);
    		
    		((TextView) findViewById(R.id.tv_user_code_rd)).setVisibility(View.GONE);
    		((TextView) findViewById(R.id.tv_cloud_rd)).setVisibility(View.GONE);
    		    		
    		((TableLayout) findViewById(R.id.l1_rd)).setVisibility(View.GONE);
    		                  
    		((TextView) findViewById(R.id.title_keycode_hash)).setPadding(0, 50, 0, 0);
		
    		TextView key_hash = ((TextView) findViewById(R.id.keycode_hash));
    		key_hash.setTextSize(30);   		
    		
    		key_hash.setPadding(0, 0, 0, 0);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);    		
    		params.setMargins(0, 2, 0, 0);
    		key_hash.setLayoutParams(params);
    		// The digest is cut into four 8-character rows (characters 0-7, 8-15, 16-23, 24-31),
    		// so it must be at least 32 characters long or substring throws.
    		key_hash.setText(Utils.md5(Utils.getKeycode(this)).substring(0, 8)+"\n"+Utils.md5(Utils.getKeycode(this)).substring(8, 16)+"\n"+Utils.md5(Utils.getKeycode(this)).substring(16, 24)+"\n"+Utils.md5(Utils.getKeycode(this)).substring(24, 32));
   		
	   		Button button = (Button) findViewById(R.id.button_registra_dispositivo);
	   		button.setVisibility(View.GONE);
	   			
	   		TextView notifica = (TextView) findViewById(R.id.notifica);
	   		notifica.setVisibility(View.VISIBLE);
	   		notifica.setText(getResources().getString(R.string.webcom_registered));
	   		
	   		TextView title_dnr = (TextView) findViewById(R.id.title_device_number_rd);
	   		title_dnr.setVisibility(View.VISIBLE);
	   		title_dnr.setText("WEBCOM NUMBER");
	   		
	   		TextView dnr = (TextView) findViewById(R.id.device_number_rd);
	   		dnr.setVisibility(View.VISIBLE);
	   		dnr.setText(Utils.getDeviceNumber(getApplicationContext()));
	   		
    	}
    	else {
    		((TextView) findViewById(R.id.tv_cloud_rd)).setText(getResources().getString(R.string.cloud)+":");
    		((TextView) findViewById(R.id.tv_cloud_rd_value)).setText(Utils.getCliniconline(this));
    		((TextView) findViewById(R.id.tv_user_code_rd)).setText(getResources().getString(R.string.user)+":");
    		((TextView) findViewById(R.id.tv_user_code_rd_value)).setText(Utils.getPaziente(this));  
    		TextView title_key_code_hash = ((TextView) findViewById(R.id.title_keycode_hash));
    		title_key_code_hash.setText("WEBCOM ID");
    		title_key_code_hash.setTextSize(20);
    		
    		
    		TextView key_hash = ((TextView) findViewById(R.id.keycode_hash));
    		key_hash.setTextSize(30);  
    		
    		key_hash.setPadding(0, 0, 0, 0);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);    		
    		params.setMargins(0, 2, 0, 0);
    		key_hash.setLayoutParams(params);
    		key_hash.setText(Utils.md5(Utils.getKeycode(activity)).substring(0, 8)+"\n"+Utils.md5(Utils.getKeycode(activity)).substring(8, 16)+"\n"+Utils.md5(Utils.getKeycode(activity)).substring(16, 24)+"\n"+Utils.md5(Utils.getKeycode(activity)).substring(24, 32));
    		
   		
    		bt = (Button) findViewById(R.id.button_registra_dispositivo);
    		LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);    		
    		params0.setMargins(0, 5, 0, 0);
    		bt.setLayoutParams(params0);
    		// Stays hidden while automatic tries run and becomes visible only after the last one,
    		// when count has reached 18.
    		bt.setVisibility(View.GONE);
    		
    		// retries the registration every 10 seconds, up to 18 times
    	  	runnable = new Runnable() {
    		  	@Override
    		  	public void run() {
    		  			// onPostExecute handles the answers on the UI thread and plans the next try.
    		  			new RegistrationTask() {
    		  				@Override
    		  				protected void onPostExecute(String response) {
    						System.out.println("DBG RegistrazioneDispositivoActivity.java line 283: "+response);
    						// Only "1" counts as success; the thread reduces every reply to "1",
    						// "0" or "-1".
    						if (response.equals("1")) {
    							Utils.setRegistered("1",activity);
    							// Setting count to 18 sends the code below to its else branch, so
    							// no further try is posted, and onRestart will not restart the
    							// timer.
    							count=18;
    							// Clears any try still queued before the screen moves on to
    							// RegistrazioneAvvenuta.
    							handler.removeCallbacks(runnable);
    							Intent intent = new Intent(activity, RegistrazioneAvvenuta.class);
    							startActivity(intent);
    							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);    						
    						}
    						else {
    							// url_status is filled in the background only when the answer was
    							// not "1", so it is set here. "1" picks the failed-registration
    							// message; any other value picks the server-not-responding one.
    							if(url_status.equals("1"))
    							{
    								Toast.makeText(getApplicationContext(), getResources().getString(R.string.registration_failed), Toast.LENGTH_SHORT).show();
    							}
    							else {
    								Toast.makeText(activity, getResources().getString(R.string.cloud_server_non_risponde), Toast.LENGTH_SHORT).show();
    							}
    				
    						}
    		  			
    		  			// The next try is posted only after an answer arrives, so the gap is 10
    		  			// seconds plus the request time. From a fresh start, onCreate posts the
    		  			// first try, and each answer seen with count 0 to 17 posts one more, which
    		  			// gives up to 19 requests.
    		  			if(count<18) {
    		  				System.out.println("DBG COUNT: "+count);
    		  				handler.postDelayed(runnable, 10000);   	   
    		  				count++;
    		  			}
    		  			else {
    		  				// When the tries end, the waiting notice is hidden and the manual
    		  				// button appears in its place.
    		  				TextView not = ((TextView) findViewById(R.id.not1));
    		  				not.setVisibility(View.GONE);
    		  				bt.setVisibility(View.VISIBLE);
    		  			}
    		  				}
    		  			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.getUrl(activity), Utils.getKeycode(activity), Utils.md5(Utils.getKeypass(activity)+y), Utils.getDatabase(activity), Utils.getPaziente(activity), Utils.getDeviceNumber(activity));
    	
    		  	}
    	};
    	// The first automatic try runs 10 seconds after the screen opens.
    	handler.postDelayed(runnable, 10000);
    	
    	LinearLayout vl = (LinearLayout)findViewById(R.id.registrazione_dispositivo_root);
    	vl.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	// An empty horizontal row, centred, is appended under the root layout.
    	LinearLayout ll = new LinearLayout(this);
    	ll.setOrientation(LinearLayout.HORIZONTAL);
    	ll.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	  	
    	vl.addView(ll);
    	}
		// Runs in both branches, so the up arrow is always set up.
		setupActionBar();
		
	}



	/**
	 * Set up the {@link android.app.ActionBar}.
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
		getMenuInflater().inflate(R.menu.genera_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings: {
			Intent intent = new Intent(this, Configurazione.class);
			// CLEAR_TOP reuses an existing Configurazione in the back stack and finishes the
			// activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		}
		case R.id.version: {
			Intent intent = new Intent(this, Version.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Version receives "configurazione" under the "pre" key.
			intent.putExtra("pre", "configurazione");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		}
		case android.R.id.home: {
		    // Cancels the queued try before leaving, so no new request starts from the timer after
		    // this screen is left.
		    handler.removeCallbacks(runnable);
			Intent intent = new Intent(this, Configurazione.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}


   /**
    * Has the View signature that android:onClick handlers need; it opens Configurazione without
    * CLEAR_TOP.
    */
   public void configurazione(View v)
	 {
		 Intent intent = new Intent(this, Configurazione.class);
		 startActivity(intent); 
		 overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
     }
   
	/**
	 * Sends one request with the same six parameters as the timer, in the order the thread reads
	 * them: URL, keycode, hashed keypass, database, user code and device number. It does not touch
	 * count or the handler, so after a failure the button stays available for another press.
	 */
	public void registraDispositivo(View v)
	{						
		// As in the retries, onPostExecute shows the answer.
		new RegistrationTask() {
			@Override
			protected void onPostExecute(String response) {
			if (response.equals("1")) {
				Utils.setRegistered("1",activity);
				Intent intent = new Intent(activity, RegistrazioneAvvenuta.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
				
			}
			else {
				if(url_status.equals("1"))
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.registration_failed), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(activity, getResources().getString(R.string.cloud_server_non_risponde), Toast.LENGTH_SHORT).show();
				}
	
			}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.getUrl(this), Utils.getKeycode(this), Utils.md5(Utils.getKeypass(this)+y), Utils.getDatabase(this), Utils.getPaziente(this), Utils.getDeviceNumber(this));
	}
	
	/** The registration and, when it fails, the check of the cloud's URL, both in the background. */
	class RegistrationTask extends RegistrazioneDispositivoThread {
		/**
		 * Built with the activity's application context when the task object is created on the UI
		 * thread.
		 */
		ToolSet ts = new ToolSet(getApplicationContext());
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		String url_status;
		
		@Override
		protected String doInBackground(String... params) {
			// The cloud is set from stored settings before the request.
			ts.setCloud(Utils.getCliniconline(activity));
			String response = super.doInBackground(params);
			// Only a non-"1" answer triggers the URL check, using params[0], the same URL the
			// registration posted to.
			if (!response.equals("1"))
				url_status = ts.checkUrl(params[0]);
			return response;
		}
	}
	
	// Retries stop while the screen is out of sight and go on when it comes back.
	@Override
	protected void onStop() {
		// Removing the queued try here is what pauses retries while the screen is hidden.
		handler.removeCallbacks(runnable);
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Resumes only when a timer exists and tries remain, starting again with a fresh 10-second
		// delay.
		if(runnable != null && count<18)
			handler.postDelayed(runnable, 10000);
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 //disabilita il pulsante back
		 
		 if (keyCode == KeyEvent.KEYCODE_BACK) {   
			 // Returning true consumes the back key, so it cannot close this screen. Other keys
			 // return false without calling super, so they are reported as unhandled.
			 return true; 
		 } 
		 return false;
    }
}
