/*
 * Decides on launch which screen the user sees and how the home view is laid out. Without a PIN in
 * MyApplication it starts InsertPin; it then loads users from DatabaseUtenti on a background task,
 * waits for them, and opens InsertFirstUser if there are none. Otherwise it shows the user name
 * and checks the network: when offline it shows the stored values with the orange indicator and a
 * refresh button, and opens Wi-Fi settings. When online it runs two CustomThread checks in turn;
 * either one can switch to the offline layout and return early. Once both pass, it routes to
 * Collegati or Configurazione according to Utils.verificaRegistrazione; menu items and button
 * handlers open the other screens.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity {
	
	/**
	 * Opened inside the background task; onCreate closes it, and the cursor, once the users are
	 * counted.
	 */
	public DatabaseUtenti db;
	public Cursor cursor;
	public AsyncTask<String, Void, MyXML> at = null;
	
	public Activity activity = this;
	
	/**
	 * Copied from MyApplication once in onCreate.
	 */
	public String y = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		int contentHeight = Utils.getRealHeight(this);	
		int contentWidth = Utils.getRealWidth(this);

		if ((contentHeight < 1024) && (contentWidth < 1024)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		MyApplication my_app = (MyApplication) MainActivity.this.getApplication(); 
		// startActivity does not end onCreate, so it returns here and nothing below runs behind
		// InsertPin.
		if(my_app.getPin() == null) {
			Intent intent = new Intent(activity, InsertPin.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return;
		}
		
		
		y = ((MyApplication) MainActivity.this.getApplication()).getY();
		
		// The query runs on an AsyncTask, but get() waits for it, so cursor is set before the
		// count check. If get() throws, cursor keeps its earlier value.
		AsyncTask<Void, Void, Cursor> getUsers = new AsyncTask<Void, Void, Cursor>() {
			 
			 @Override
			 protected Cursor doInBackground(Void... arg0) {
				 
				 db = new DatabaseUtenti(activity);
				 db.open();
				 
				 return db.getAllUsers(null);
				 
			 }
		};
		
		getUsers.execute();
		
		try {
			cursor = getUsers.get();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		
		// With no user rows, the first-user screen opens.
		if(cursor.getCount() == 0) {
			cursor.close();
			db.close();
			
			Intent intent = new Intent(MainActivity.this, InsertFirstUser.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			
		} else {
			cursor.close();
			db.close();
			
			String user_title = Utils.getNome(this);
			
			if(user_title != "") {
				
				TextView body = (TextView)findViewById(R.id.utente_title);
				body.setText(user_title);
				
			}

			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
			// The null check comes first so that the later calls on getActiveNetworkInfo run only
			// when a network object exists. Any of the three conditions counts as offline.
			if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
	        	
	        	TextView utente_codice = (TextView)findViewById(R.id.utente_codice);
	        	utente_codice.setText(Utils.getPaziente(this));
	        	
	        	TextView cliniconline = (TextView)findViewById(R.id.cliniconline);
	        	cliniconline.setText(Utils.getCliniconline(this));
	        	
	        	Button b = (Button)findViewById(R.id.Collegati);
	        	b.setVisibility(View.GONE);
	        	
	        	ImageView green = (ImageView)findViewById(R.id.green);
	        	green.setVisibility(View.GONE);
	        	
	        	ImageView orange = (ImageView)findViewById(R.id.orange);
	        	orange.setVisibility(View.VISIBLE);
	        	
	        	Button b2 = (Button)findViewById(R.id.button_configurazione_cliniconline);
	        	b2.setVisibility(View.GONE);
	        	
	        	Button b3 = (Button)findViewById(R.id.aggiorna_main);
	        	b3.setVisibility(View.VISIBLE);
	        	
				// Opens the system Wi-Fi settings through its action string after the offline
				// layout has been applied.
				startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	        	
			} else {
				
				// CustomThread is started with "check_galratra", and its result reaches onPostExecute
				// on the main thread. The comparison below decides whether the offline layout and the
				// no_internet_connection notice are shown, and onPostExecute returns before the
				// preferences are read.
				new CustomThread(this) { //check the connection with the service server
				@Override
				protected void onPostExecute(String check_1) {
		        	if(check_1 == "0") {
		        		
		        		TextView utente_codice = (TextView)findViewById(R.id.utente_codice);
			        	utente_codice.setText(Utils.getPaziente(MainActivity.this));
			        	
			        	TextView cliniconline = (TextView)findViewById(R.id.cliniconline);
			        	cliniconline.setText(Utils.getCliniconline(MainActivity.this));
			        	
			        	Button b = (Button)findViewById(R.id.Collegati);
			        	b.setVisibility(View.GONE);
			        	
			        	ImageView green = (ImageView)findViewById(R.id.green);
			        	green.setVisibility(View.GONE);
			        	
			        	ImageView orange = (ImageView)findViewById(R.id.orange);
			        	orange.setVisibility(View.VISIBLE);
			        	
			        	Button b2 = (Button)findViewById(R.id.button_configurazione_cliniconline);
			        	b2.setVisibility(View.GONE);
			        	
			        	Button b3 = (Button)findViewById(R.id.aggiorna_main);
			        	b3.setVisibility(View.VISIBLE);
			        	
			        	TextView ncs = (TextView)findViewById(R.id.no_internet_connection);
			        	ncs.setVisibility(View.VISIBLE);
			        	
						return;
						
		        	}
		        
				// Both values default to "" when missing. The comparison below shows them and goes
				// on to the server checks; otherwise the configuration screen opens.
				SharedPreferences myPreferences = getSharedPreferences("MY_PREFERENCES", MODE_PRIVATE);
				
		        String pz = myPreferences.getString("paziente", "");
		        String cliniconline = myPreferences.getString("cliniconline", "");
		        
		        if(pz != "" && cliniconline != "") {
		        	
		        	TextView utente_codice = (TextView)findViewById(R.id.utente_codice);
		        	utente_codice.setText(pz);
		        	
		        	TextView textview_cliniconline = (TextView)findViewById(R.id.cliniconline);
		        	textview_cliniconline.setText(cliniconline);
		        	
		        	
		        	
		        	// The second check runs only when Utils has both a URL and a database; the URL
		        	// is passed to CustomThread together with "check_cliniconline".
		        	if(Utils.getUrl(MainActivity.this) != "" && Utils.getDatabase(MainActivity.this) != "") {
			        	
			        		new CustomThread(MainActivity.this) { //check the connection with the configured server
			        		@Override
			        		protected void onPostExecute(String check_2) {
			            	// Same early-return layout as the first check, but it reveals the
			            	// no_cliniconline_connection notice instead.
			            	if(check_2 == "0") {
			            		
			            		TextView utente_codice2 = (TextView)findViewById(R.id.utente_codice);
					        	utente_codice2.setText(Utils.getPaziente(MainActivity.this));
					        	
					        	TextView cliniconline2 = (TextView)findViewById(R.id.cliniconline);
					        	cliniconline2.setText(Utils.getCliniconline(MainActivity.this));
					        	
					        	Button b2 = (Button)findViewById(R.id.Collegati);
					        	b2.setVisibility(View.GONE);
					        	
					        	ImageView green2 = (ImageView)findViewById(R.id.green);
					        	green2.setVisibility(View.GONE);
					        	
					        	ImageView orange2 = (ImageView)findViewById(R.id.orange);
					        	orange2.setVisibility(View.VISIBLE);
					        	
					        	Button b22 = (Button)findViewById(R.id.button_configurazione_cliniconline);
					        	b22.setVisibility(View.GONE);
					        	
					        	Button b23 = (Button)findViewById(R.id.aggiorna_main);
					        	b23.setVisibility(View.VISIBLE);
					        	
					        	TextView ncs2 = (TextView)findViewById(R.id.no_cliniconline_connection);
					        	ncs2.setVisibility(View.VISIBLE);
					        	
			            		return;
			            		
			            	}
			        	// Layout when both checks pass: the Collegati button is shown and the
			        	// orange indicator is hidden. The green image is not touched here, so it
			        	// keeps its layout visibility.
			        	Button b = (Button)findViewById(R.id.Collegati);
			        	b.setVisibility(View.VISIBLE);
			        	
			        	ImageView orange = (ImageView)findViewById(R.id.orange);
			        	orange.setVisibility(View.GONE);
			        	
			        	Button b2 = (Button)findViewById(R.id.button_configurazione_cliniconline);
			        	b2.setVisibility(View.GONE);
			        	
			        	Button b3 = (Button)findViewById(R.id.aggiorna_main);
			        	b3.setVisibility(View.GONE);
			        	
			        	
			        	
			        	boolean verifica_registrazione = false;
			        	
			        	// A value of "1" sends the user to Collegati with CLEAR_TOP; anything else
			        	// sends them to Configurazione.
			        	verifica_registrazione = Utils.verificaRegistrazione(MainActivity.this).equals("1") ? true : false;
			        	
			        	if (verifica_registrazione == true) {
			        		
							Intent intent = new Intent(MainActivity.this, Collegati.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
							
			        	} else {
			        		
							startActivity(new Intent(MainActivity.this, Configurazione.class));
						    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
							
			        	}
			        		}
			        		}.execute("check_cliniconline", Utils.getUrl(MainActivity.this));
		        		
		        	} else {
		        		
		        		// A URL or database is missing, so this layout shows the server
		        		// configuration button and hides refresh.
		        		Button b = (Button)findViewById(R.id.Collegati);
			        	b.setVisibility(View.GONE);
			        	
			        	ImageView green = (ImageView)findViewById(R.id.green);
			        	green.setVisibility(View.GONE);
			        	
			        	ImageView orange = (ImageView)findViewById(R.id.orange);
			        	orange.setVisibility(View.VISIBLE);
			        	
			        	Button b2 = (Button)findViewById(R.id.button_configurazione_cliniconline);
			        	b2.setVisibility(View.VISIBLE);
			        	
			        	Button b3 = (Button)findViewById(R.id.aggiorna_main);
			        	b3.setVisibility(View.GONE);
		        		
		        	}
		        	
		        	
		        	
		        } else {
		        	
		        	// With no stored values, the configuration screen opens.
		        	startActivity(new Intent(MainActivity.this, Configurazione.class));
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        	
		        }
				}
				}.execute("check_galratra");
				
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Each handled item opens its screen with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance
	    // in the task is brought forward and the activities above it are finished. Unmatched ids
	    // go to super.
	    int id = item.getItemId();
	    switch(id) {

		    case R.id.action_settings:
		    	Intent intent_1 = new Intent(MainActivity.this, Configurazione.class);
		    	intent_1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent_1);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        return true;
		        
		    case R.id.version:
		    	Intent intent_2 = new Intent(MainActivity.this, Version.class);
		    	intent_2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent_2.putExtra("pre", "configurazione");
		    	startActivity(intent_2);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        return true;
		        
		    case R.id.utenti:
		    	Intent intent_3 = new Intent(MainActivity.this, ElencoUtenti.class);
		    	intent_3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent_3);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				return true;
				
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back is consumed and ignored on the home screen; other keys return false without calling
	    // super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {        
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Public with a single View parameter, the form that android:onClick handlers require; the
	 * same holds for the three handlers below.
	 */
	public void configurazione(View view) {
		
		startActivity(new Intent(MainActivity.this, Configurazione.class));
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		
	}
	
public void collegati(View view) {
		
		// Uses the same "1" test as onCreate, but starts the target without CLEAR_TOP.
		if (Utils.verificaRegistrazione(this).equals("1")) {
			
			startActivity(new Intent(MainActivity.this, Collegati.class));
		    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		    
		} else {
			
			startActivity(new Intent(MainActivity.this, Configurazione.class));
		    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			
		}
		
	}

public void configurazione_cliniconline(View view) {
	
	startActivity(new Intent(MainActivity.this, ConfigurazioneCliniconline.class));
    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	
	}

public void aggiorna(View view) {
	
	// Starts a fresh MainActivity so every onCreate check runs again. This instance is not
	// finished here.
	startActivity(new Intent(MainActivity.this, MainActivity.class));
    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	
	
}
	
}
