/*
 * Confirms removal of the active user from the local user list. onCreate fills the header from
 * Utils, then queries all users on a background AsyncTask and waits for the cursor. When exactly
 * one user is stored, it replaces the prompt and the yes/no buttons with a single back button, so
 * the last user cannot be deleted. eliminaUtente deletes only when the session id matches the
 * active user id, then switches to the first remaining user and opens ElencoUtenti. annulla and
 * back return to Configurazione.
 */
package com.galratra.webcom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

/**
 * Rimozione di un utente dall'applicazione.
 */
public class ConfermaRimozioneUtente extends Activity {
	
	/**
	 * Created and opened inside the background task in onCreate, and closed at the end of onCreate
	 * once the user count has been read.
	 */
	public DatabaseUtenti db;
	/**
	 * Cursor over every user returned by getAllUsers(null); only its row count is used here.
	 */
	public Cursor cursor;
	public String y = "";
	/**
	 * Set to this so the anonymous AsyncTask can hand the activity to DatabaseUtenti.
	 */
	public Activity activity = this; 
	

	/********************************************************************************/
	/*	onCreate																	*/
	/********************************************************************************/
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conferma_rimozione_utente);
		// Show the Up button in the action bar.
		setupActionBar();
		// solo per monitor 7''pollici
		if ((Utils.getRealHeight(this)) < 1024 && (Utils.getRealWidth(this)) < 1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		MyApplication app = (MyApplication)getApplication();
		y = app.getY();
		((TextView)findViewById(R.id.tv_cloud_ru)).setText("Cloud:");
		((TextView)findViewById(R.id.tv_cloud_ru_value)).setText(Utils.getCliniconline(ConfermaRimozioneUtente.this));
		((TextView)findViewById(R.id.tv_user_code_ru)).setText(getResources().getString(R.string.user)+":");
		((TextView)findViewById(R.id.tv_user_code_ru_value)).setText(Utils.getPaziente(ConfermaRimozioneUtente.this));
		((TextView)findViewById(R.id.nome_conferma_rimozione_utente)).setText(Utils.getNome(activity));
		// check how many user there are on database
		AsyncTask<Void, Void, Cursor> task;
		// The query runs in doInBackground, but task.get below blocks onCreate until it finishes,
		// so the buttons are adjusted before the screen is first drawn.
		task= new AsyncTask<Void, Void, Cursor>(){
			
			@Override
			protected Cursor doInBackground(Void... params) {
				db = new DatabaseUtenti(activity);
				db.open();
		    	return db.getAllUsers(null);	
			}
		}.execute();
			
		// A count of exactly 1 below hides yes and no and shows back with the last-user message;
		// with 2 or more users the default layout stays.
		try {
			cursor = task.get();	
		}  catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		// the last user can not be deleted
		if (cursor.getCount() == 1){
			 ((TextView)findViewById(R.id.conferma_rimozione_utente)).setText(getResources().getString(R.string.can_not_delete_the_last_user));
			 ((Button) findViewById(R.id.no)).setVisibility(View.GONE);
			 ((Button) findViewById(R.id.si)).setVisibility(View.GONE);
			 ((Button) findViewById(R.id.back)).setVisibility(View.VISIBLE);
		}
		
		// Closed only after getCount has been read from the cursor.
		cursor.close();
		db.close();
	}

	/********************************************************************************/
	/*	setupActionBar																*/
	/********************************************************************************/
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/********************************************************************************/
	/*	onCreateOptionsMenu															*/
	/********************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conferma_rimozione_utente, menu);
		return true;
	}

	/********************************************************************************/
	/*	onOptionsItemSelected														*/
	/********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to Configurazione, finishing the activities above an existing instance.
			Intent i = new Intent(this, Configurazione.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/************************************************************************************/
	/*	eliminaUtente																	*/
	/************************************************************************************/
	/**
	 * L'utente elimina se stesso dal database locale e va a Elenco Utenti.
	 * 
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void eliminaUtente(View view){
		// Deletion runs only when the session id equals the active user id; otherwise an error
		// toast is shown and the user is still sent to ElencoUtenti with nothing removed.
		if(Utils.getIdSession(this).equals(Utils.getActiveUserId(this))){
			// The active user is removed first, then the id returned by getFirstUserId is loaded
			// and made active before ElencoUtenti opens; onCreate hides yes and no when only one
			// user is stored.
			Utils.removeUser(Utils.getActiveUserId(this), this);
			String active_user = Utils.getFirstUserId(this);
			Utils.loadUser(active_user, this);
			Utils.setActiveUser(active_user, this);
			Intent intent = new Intent(this, ElencoUtenti.class);
			startActivity(intent);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else {
			Toast.makeText(this, getResources().getString(R.string.delete_user_error), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, ElencoUtenti.class);
			startActivity(intent);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		
	}
	
	/************************************************************************************/
	/*	annulla																			*/
	/************************************************************************************/
	/**
	 * 
	 * Go to Configurazione.java
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void annulla(View view){
		
		Intent intent = new Intent(this, Configurazione.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/************************************************************************************/
	/*	back																			*/
	/************************************************************************************/
	/**
	 * 
	 * Go to Configurazione.java
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void back(View view){
		
		// Same destination as annulla: a new Configurazione is pushed without CLEAR_TOP.
		Intent intent = new Intent(this, Configurazione.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/********************************************************************************/
	/*	onKeyDown																	*/
	/********************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // disable back key
	        return true;
	    }
		return false;
	}

}
