/*
 * Adds another user account from a form holding a name, a user code and a cloud name. salva_utente
 * reads and normalizes the three fields, has a ToolSet built with the session PIN fetch its XML
 * for that cloud, and then does one of two things. It either marks every existing user inactive,
 * inserts the new one and opens Configurazione, or it shows a single toast explaining why it did
 * not. The PIN is copied from MyApplication in onCreate, so it must already be stored there before
 * a save. annulla_utente and the Up button both return to ElencoUtenti, and the hardware back key
 * is swallowed.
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
import android.widget.EditText;
import android.widget.Toast;

public class InserimentoUtente extends Activity {

	/**
	 * Starts empty and is replaced in onCreate with the PIN held by MyApplication; every ToolSet
	 * created in salva_utente receives it.
	 */
	public String pin = "";
	/**
	 * Keeps a reference to the activity that the anonymous AsyncTask can use, since inside the
	 * task this refers to the task itself.
	 */
	final Activity act = this;
	/**
	 * Kept as fields rather than locals so the background insert reads the values captured at the
	 * moment Save was pressed.
	 */
	public String nome;
	public String codice_utente;
	public String cloud;
	public ToolSet ts;
	public String y="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inserimento_utente);
		// Show the Up button in the action bar.
		setupActionBar();	
		
		// Only devices whose real height and width are both below 1024 are locked to portrait; for
		// example 720x1280 keeps free rotation because 1280 is not below 1024.
		int height = Utils.getRealHeight(this);
		int width = Utils.getRealWidth(this);
		if (height<1024 && width<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		pin = ((MyApplication)getApplication()).getPin();
		y = ((MyApplication)getApplication()).getY();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {

		// Show the Up button in the action bar.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inserimento_utente, menu);
		return true;
	}
	
	public void salva_utente(View v){
		
		nome=((EditText)findViewById(R.id.nome)).getText().toString();
		// Spaces are stripped from the user code, and the cloud name is also lower-cased, so " My
		// Cloud " is handled as "mycloud".
		codice_utente=((EditText)findViewById(R.id.codice_utente)).getText().toString().replace(" ", "");
		cloud=((EditText)findViewById(R.id.cloud)).getText().toString().replace(" ", "").toLowerCase();

		ts = new ToolSet(this.getApplicationContext(), pin);
		ts.setCloud(cloud);	
		// getXml runs before any field is validated, so getUrl, getDatabase, getUrlWebsite and
		// getDeviceStatus are available to every branch below. On failure the toast is chosen in
		// this order: an empty URL with status "OK" means the cloud was not found, and an empty
		// URL with an empty status means no connection. A status of "KO" means unauthorized, and
		// anything else is reported as the code and cloud being already in use.
		ts.getXml();
				
		// Only the first empty field, checked as name, then user code, then cloud, is reported.
		if(nome.equals(""))
			Toast.makeText(this, this.getResources().getString(R.string.name_not_inserted),Toast.LENGTH_SHORT).show();
		else
			if(codice_utente.equals(""))
				Toast.makeText(this, this.getResources().getString(R.string.user_code_not_inserted),Toast.LENGTH_SHORT).show();
			else
				if(cloud.equals(""))
					Toast.makeText(this, this.getResources().getString(R.string.cloud_not_inserted),Toast.LENGTH_SHORT).show();
				else
					if(Utils.checkUser(codice_utente, cloud, this.getApplicationContext()).equals("0") && !ts.getUrl().equals("")){
						// Reached only when checkUser returns "0" for this code and cloud and
						// ToolSet produced a URL; existing users are made inactive before the new
						// row is added.
						Utils.setNoActiveAllUsers(act);
						
						AsyncTask<Void, Void, Void> getSession = new AsyncTask<Void, Void, Void>() {
	
							@Override
							protected Void doInBackground(Void... params) {
								
								// The database is opened and closed inside the task, so the
								// connection exists only on the worker thread.
								DatabaseUtenti db = new DatabaseUtenti(act);
								db.open();
								db.insertUser(nome, codice_utente, cloud, ts.getUrl(), ts.getDatabase(), "", "", "0", "0", "", "1", ts.getUrlWebsite());
								
								db.close();
								return null;
							}           	
		
						}; 
						// execute returns at once, so loadUser and the start of Configurazione
						// below do not wait for the insert to finish.
						getSession.execute();	
						
						// Loads the user whose id Utils.getActiveUserId reports.
						Utils.loadUser(Utils.getActiveUserId(act), act);	
						
						Intent intent= new Intent(act, Configurazione.class);
			     		
			     		startActivity(intent);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					}
					else
						if(ts.getUrl().equals("") && Utils.checkUser(codice_utente, cloud, this.getApplicationContext()).equals("0") && ts.getDeviceStatus().equals("OK"))
							Toast.makeText(this, this.getResources().getString(R.string.cloud_server_not_found),Toast.LENGTH_SHORT).show();
						else
							if(ts.getUrl().equals("") && Utils.checkUser(codice_utente, cloud, this.getApplicationContext()).equals("0") && ts.getDeviceStatus().equals(""))
								Toast.makeText(this, this.getResources().getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
							else
								if(ts.getDeviceStatus().equals("KO"))
									Toast.makeText(this, this.getResources().getString(R.string.webcom_unauthorized),Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(this, this.getResources().getString(R.string.user_code_cloud_already_used),Toast.LENGTH_SHORT).show();	
	}
	
	/**
	 * Discards the form and opens ElencoUtenti without clearing the back stack, unlike the Up
	 * button.
	 */
	public void annulla_utente(View v){
		
		Intent intent= new Intent(this, ElencoUtenti.class);
     		
     	startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; go back to the user list.
			Intent intent= new Intent(this, ElencoUtenti.class);
			// If ElencoUtenti is already in the task, the activities above it, this one included,
			// are finished instead of a new copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	     		
	       	startActivity(intent);
	        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	        
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//disable back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Returning true consumes the back key so it has no effect; any other key returns false,
		// marking it as not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		        return true;
		}

		return false;
	}
}
