/*
 * Main configuration screen. onCreate colours the cloud and registration buttons from the stored
 * URL and registration flag, shows the user and cloud names, and warns when the active user id and
 * the session id disagree. The options menu leads to MainActivity, Security, ElencoUtenti, Version
 * and, guarded by the same id check, ConfermaRimozioneUtente; onPrepareOptionsMenu hides the
 * delete item when only one user is stored. conferma_registrazione_dispositivo either reopens the
 * registration browser or fetches the cloud description through ToolSet, stores URL and database,
 * and moves on to ConfermaRegistrazioneDispositivo. updateUserMetadata refreshes URL, database and
 * website after comparing them with the stored values.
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
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

/**
 * Classe per gestire la configurazione dell'applicazione.
 * Dalla definizione dell'utente alla registrazione del 
 * dispositivo su cliniconline.
 *
 */
public class Configurazione extends Activity {
		
	// variable
	String pin = "";
	/**
	 * The cursor and database are reassigned on every onPrepareOptionsMenu call, and the database
	 * is closed at the end of that call.
	 */
	Cursor cursor;
	DatabaseUtenti db;
	/**
	 * Kept from onCreateOptionsMenu; onPrepareOptionsMenu changes the menu passed as its argument.
	 */
	Menu menu;
	/**
	 * pin and appData are copied from MyApplication in onCreate; pin is handed to every ToolSet
	 * built in this class.
	 */
	String appData = "";
	/**
	 * Lets the anonymous AsyncTask and updateUserMetadata reach this activity.
	 */
	final Activity activity = this;

	/********************************************************************************/
	/*	onCreate																	*/
	/********************************************************************************/
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configurazione);
		// Show the Up button in the action bar.
		setupActionBar();	
		// solo per monitor 7''pollici
		if ((Utils.getRealHeight(this)) < 1024 && (Utils.getRealWidth(this)) < 1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		System.out.println("LOG ACTIVE USER: "+ Utils.getActiveUserId(this));
		System.out.println("LOG ID_SESSION: "+ Utils.getIdSession(this));
		// A mismatch here only produces a long warning toast; the delete menu action checks the
		// same condition before allowing removal.
		if(!Utils.getActiveUserId(this).equals(Utils.getIdSession(this)))
			Toast.makeText(this, getResources().getString(R.string.userid_inconsistent), Toast.LENGTH_LONG).show();
		
		MyApplication app = (MyApplication)getApplication();
		pin = app.getPin();
		appData = app.getY();
		
		System.out.println("URL: "+ Utils.getUrl(this));
		// controllo se l'url del cloud e' presente e se il device e' registrato
		if(Utils.getUrl(this).equals("https://") || Utils.getUrl(this).equals(""))
			((Button)findViewById(R.id.cliniconline_modifica)).setBackgroundResource(R.drawable.custom_button_red);
		// verificaRegistrazione returning "1" gives a green button with the registered label; any
		// other value gives a red button and also stores "0" through setRegistered, so the flag is
		// reduced to "0" or "1".
		if(Utils.verificaRegistrazione(this).equals("1")){
			Button buttonRegistrazione;
			buttonRegistrazione = (Button)findViewById(R.id.keycode_modifica);
			buttonRegistrazione.setBackgroundResource(R.drawable.custom_button_green);
			buttonRegistrazione.setText(getResources().getString(R.string.webcom_registered));
		}
		else {
			Button buttonRegistrazione;
			buttonRegistrazione = (Button)findViewById(R.id.keycode_modifica);
			buttonRegistrazione.setBackgroundResource(R.drawable.custom_button_red);
			buttonRegistrazione.setText(getResources().getString(R.string.webcom_not_registered));
			Utils.setRegistered("0", this);
		}
		// definizione nome utente con user_code
		if(Utils.getNome(this) != ""){
			// Name and user code are joined with two spaces, e.g. name ABC and code 42 give "ABC
			// (42)".
			String username = Utils.getNome(this)+"  ("+Utils.getPaziente(this)+")";
			((Button)findViewById(R.id.utente_modifica)).setText(username);
		}
		// visualizzazione del nome del cloud
		if(Utils.getCliniconline(this) != ""){
			// The cloud button shows the stored cloud name in place of its default text.
			String cliniconline = Utils.getCliniconline(this);
			((Button)findViewById(R.id.cliniconline_modifica)).setText(cliniconline);
		}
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
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configurazione, menu);
		
		return true;
	}
	
	/********************************************************************************/
	/*	onPrepareOptionsMenu														*/
	/********************************************************************************/
	public boolean onPrepareOptionsMenu (Menu menu){
		// Runs each time the menu is about to be shown; the user query runs on a background task,
		// but task.get waits for it, so visibility is settled before the menu appears.
		AsyncTask<Void, Void, Cursor> task;
		// check how many user there are on database
		task= new AsyncTask<Void, Void, Cursor>(){
			
			@Override
			protected Cursor doInBackground(Void... params) {
				db = new DatabaseUtenti(activity);
				db.open();
		    	return db.getAllUsers(null);	
			}
		}.execute();
			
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
		menu.findItem(R.id.elimina_utente).setVisible(cursor.getCount() != 1);
		// With exactly one stored user the delete item is hidden; the cursor and the database are
		// closed once the count is known.
		cursor.close();
		db.close();
		
		return true;
	}

	/********************************************************************************/
	/*	onOptionsItemSelected														*/
	/********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		// Every destination gets CLEAR_TOP, so an existing instance is brought forward with the
		// activities above it finished; Security and Version also receive the extra "pre" set to
		// "configurazione".
		switch (item.getItemId()) {
		/* ----- ACTION TO HOME ----- */
		case android.R.id.home:
			// setup an intent for MainActivity
			i= new Intent(this, MainActivity.class);
			// clear the activities above the target in the task stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		/* ----- ACTION Security ----- */
		case R.id.security:
			i= new Intent(this,Security.class);
			// clear the activities above the target in the task stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("pre", "configurazione");
			startActivity(i);
			/* set the appropriate animation on transition of A to B.*/
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		/* ----- ACTION ELENCO UTENTI ----- */
		case R.id.utenti:
			i= new Intent(this,ElencoUtenti.class);
			// clear the activities above the target in the task stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			/* set the appropriate animation on transition of A to B.*/
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		/* ----- ACTION ELIMINA UTENTE ----- */
		case R.id.elimina_utente:
			// The same id check as in onCreate: removal opens only when the active user id equals
			// the session id; otherwise the warning toast is shown and this screen stays.
			if(!Utils.getActiveUserId(this).equals(Utils.getIdSession(this)))
				Toast.makeText(this, getResources().getString(R.string.userid_inconsistent), Toast.LENGTH_LONG).show();
			else {
			i= new Intent(this, ConfermaRimozioneUtente.class);
			// clear the activities above the target in the task stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			/* set the appropriate animation on transition of A to B.*/
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);}
			return true;
		/* ----- ACTION VERSION ----- */
		case R.id.version:
			i= new Intent(this,Version.class);
			// clear the activities above the target in the task stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("pre", "configurazione");
			startActivity(i);
			/* set the appropriate animation on transition of A to B.*/
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/************************************************************************************/
	/*	conferma_registrazione_dispositivo												*/
	/************************************************************************************/
	/**
	 * Go to Preregistrazione dispositivo.
	 * 
	 * Se il dispositivo non e' registrato vengono recuperati i dati del cloud e,
	 * se il server risponde, viene caricata la pagina di conferma registrazione
	 * (ConfermaRegistrazioneDispositivo.java), altrimenti un messaggio d'errore.
	 * 
	 * Se la registrazione e' gia' stata effettuata l'utente viene mandato a cliniconline (tramite lo pseudo-browser)
	 * per proseguire con l'associazione del dispositivo.
	 *
	 * @param view
	 * 
	 * @return 	none
	 */
	public void conferma_registrazione_dispositivo(View view) {
		
		// se la registrazione e' stata effettuata
		if(Utils.verificaRegistrazione(this).equals("1")){
			// Already registered: the registration browser opens directly, with no network call.
			Intent intent = new Intent(this, RegistrazioneDispositivoActivity.class);
			startActivity(intent);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else { // se la registrazione non e' stata effettuata
			// ToolSet is built with the application context and pin, then given this activity and
			// the stored cloud name before getXml fetches the cloud description.
			ToolSet toolset = new ToolSet(getApplicationContext(), pin);
			toolset.setActivity(this);
			toolset.setCloud(Utils.getCliniconline(this));
			toolset.getXml();
			// Checked in order: xml "-1" means the fetch failed, an empty URL means no cloud
			// server was found, and checkUrl returning "0" means the web service did not answer;
			// any other checkUrl result stores the values and continues.
			if (toolset.xml.equals("-1")){
				Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();		
			}	else if(toolset.getUrl().equals("")){
				Toast.makeText(this, getResources().getString(R.string.cloud_server_not_found), Toast.LENGTH_SHORT).show();
			}	else if(!(toolset.checkUrl(toolset.getUrl()).equals("0"))){ 
				// save the url web service
				Utils.setUrl(toolset.getUrl(), this);
				// URL and database are saved, XmlStatus is set to "1", and then saveUser runs, all
				// before ConfermaRegistrazioneDispositivo starts; that screen reads the URL and
				// database back through Utils.getUrl and Utils.getDatabase.
				Utils.setDatabase(toolset.getDatabase(), this);
				// set XmlStatus
				Utils.setXmlStatus("1", this);
				// save user config
				Utils.saveUser(Utils.getActiveUserId(this), this);
				// go to ConfermaRegistrazioneDispositivo
				Intent intent = new Intent(this, ConfermaRegistrazioneDispositivo.class);
				startActivity(intent);
				// slide animation
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			} else {
				Toast.makeText(this, getResources().getString(R.string.cloud_server_non_risponde), Toast.LENGTH_SHORT).show();	
				}
			}	
	}
	
	/************************************************************************************/
	/*	configurazione_cliniconline														*/
	/************************************************************************************/
	/**
	 * Configurazione del cloud a cui l'utente e' registrato.
	 * 
	 * Va alla pagina ConfigurazioneCliniconline.java.
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void configurazione_cliniconline(View view) {
		
		Intent intent = new Intent(this, ConfigurazioneCliniconline.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/************************************************************************************/
	/*	configurazione_utente															*/
	/************************************************************************************/
	/**
	 * Configurazione dell'utente.
	 * 
	 * Va alla pagina ConfigurazioneUtente.java.
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void configurazione_utente(View view) {
		
		Intent intent = new Intent(this, ConfigurazioneUtente.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/************************************************************************************/
	/*	home																			*/
	/************************************************************************************/
	/**
	 * 
	 * Go to MainActivity.java
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void home(View view){
		
		// Unlike the Up action, no CLEAR_TOP is set, so MainActivity is pushed as a new activity.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/************************************************************************************/
	/*	conferma_rimozione_utente														*/
	/************************************************************************************/
	/**
	 * 
	 * Go to ConfermaRimozioneUtente.java
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void conferma_rimozione_utente(View view){
		
		Intent intent = new Intent(this, ConfermaRimozioneUtente.class);
		startActivity(intent);
		 // slide animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/************************************************************************************/
	/*	updateUserMetadata																*/
	/************************************************************************************/
	/**
	 * 
	 * Aggiorna url, database e sito web del cloud dell'utente
	 *
	 * @param view 
	 * 
	 * @return 	none
	 */
	public void updateUserMetadata(View view) {

		String user_code;
		String device_status;
		// create old configuration
		String url_old = Utils.getUrl(this);
		String database_old = Utils.getDatabase(this);
		String url_www_old= Utils.getUrlWebsite(this);
		// search update configuration
		ToolSet TS = new ToolSet(getApplicationContext(), this.pin);
		TS.setCloud(Utils.getCliniconline(this.activity));
		// The getXml result is used only to detect failure: "-1" means no connection.
		user_code = TS.getXml();
		// caso di errore in connessione
		if(user_code.equals("-1")){
			Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		} else if (url_old.equals(TS.getUrl()) && database_old.equals(TS.getDatabase()) && url_www_old.equals(TS.getUrlWebsite())){
			Toast.makeText(this, getResources().getString(R.string.metadata_already_updated), Toast.LENGTH_SHORT).show();
		} else {
			// The device status is queried only when at least one of the three values differs; if
			// all match, the already-updated toast is shown and nothing is written.
			device_status = TS.getDeviceStatus();
			// Only status "OK" stores the new values; any other status leaves the old
			// configuration and shows an authentication error.
			if(device_status.equals("OK")){
				Utils.setUrl(TS.getUrl(), this);
				Utils.setDatabase(TS.getDatabase(), this);
				Utils.setUrlWebsite(TS.getUrlWebsite(), this);
				// saveUser runs after the three setters, as in conferma_registrazione_dispositivo.
				Utils.saveUser(Utils.getActiveUserId(this), this);
				Toast.makeText(this, getResources().getString(R.string.metadata_updated), Toast.LENGTH_SHORT).show();	
			}
			else Toast.makeText(this, getResources().getString(R.string.errore_autenticazione_aggiornamento_metadati), Toast.LENGTH_SHORT).show();	
		}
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
