/*
 * Screen for editing the current user's name and patient code, both prefilled from Utils, with the
 * code field disabled when the registration check returns "1". salva_utente requires both fields,
 * strips spaces from the code, and checks it against the stored cloud code with Utils.checkUser.
 * The result picks one of four outcomes: rename only, no change, store a new name and code, or
 * refuse the code as already used. Each outcome that saves calls Utils.saveUser on the active user
 * id before going back to Configurazione.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigurazioneUtente extends Activity {

	public String y = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configurazione_utente);
		setupActionBar();
		
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		y = ((MyApplication) this.getApplication()).getY();
		
	    String nome = Utils.getNome(this);
	    TextView nomeValue = ((TextView) findViewById(R.id.editUtenteNome));  
	    nomeValue.setText(nome);
	    
	    String paziente = Utils.getPaziente(this);
	    EditText codice = ((EditText) findViewById(R.id.editUtenteCodice));  
	    codice.setText(paziente);
	    
	    String registrato = Utils.verificaRegistrazione(this);
	    
	    // When registered, only the code is locked; the name stays editable and the save button
	    // stays visible.
	    if (registrato.equals("1")) {
	    	//toglie la modifica del codice paziente 
	    	codice.setEnabled(false);
	    	
	    	Button bottone_salva = (Button) findViewById(R.id.salva);
	    }
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configurazione_utente, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    
		
           // Unlike the settings item, the home button starts Configurazione without
           // FLAG_ACTIVITY_CLEAR_TOP.
           case android.R.id.home: 
               Intent intent = new Intent(this, Configurazione.class);
               startActivity(intent);
               overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
               return true;
           case R.id.action_settings: 
   	        Intent intent2 = new Intent(this, Configurazione.class);
   	        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	        startActivity(intent2);
   	        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
   	        return true; 
   		
   	    default: 
   	        return super.onOptionsItemSelected(item); 
   	    } 
	}

	public void salva_utente(View v) {
		
		EditText editText2 = (EditText)findViewById(R.id.editUtenteNome);
		String nome = editText2.getText().toString();
		
		EditText editText = (EditText)findViewById(R.id.editUtenteCodice);
		// Spaces are removed from the code but its case is kept; the name is not trimmed, so a
		// name made only of spaces passes the empty check.
		String paziente = editText.getText().toString().replace(" ", "");
		
	    if (nome.equals("")) {
	    	Toast.makeText(this, getResources().getString(R.string.name_not_inserted), Toast.LENGTH_SHORT).show();
	    }
	    else if (paziente.equals("")) {
	    	Toast.makeText(this, getResources().getString(R.string.user_code_not_inserted), Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	String cliniconline = Utils.getCliniconline(this);
	    	
		    // A checkUser result of "1" is accepted only when the patient code is unchanged. For
		    // example, with stored name "Ann" and code "P1", input "Anna" and "P1" updates just
		    // the name, while input code "P2" with result "1" ends in the already-used message.
		    if ((Utils.checkUser(paziente, cliniconline, getApplicationContext()).equals("1")) && !Utils.getNome(this).equals(nome) && (Utils.getPaziente(this).equals(paziente))) {
				Utils.setNome(nome,this);
				Utils.saveUser(Utils.getActiveUserId(this), this);
				Intent intent = new Intent(this, Configurazione.class);
		  		startActivity(intent);
		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		    }
		    else if (Utils.checkUser(paziente, cliniconline, getApplicationContext()).equals("1") && (Utils.getNome(this).equals(nome)) && (Utils.getPaziente(this).equals(paziente))) {
		    	// Same code and same name: there is nothing to store, so the screen just returns.
		    	Intent intent = new Intent(this, Configurazione.class);
		  		startActivity(intent);
		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		    } else if (Utils.checkUser(paziente, cliniconline, getApplicationContext()).equals("0")) {
		    	//muovo le cose nell'altro devo pertanto segnarmi
				Utils.setNome(nome,this);
				// Result "0" means the code is free for the stored cloud code, so both the name
				// and the code are replaced.
				Utils.setPaziente(paziente,this);
				Utils.saveUser(Utils.getActiveUserId(this), this);
				Intent intent = new Intent(this, Configurazione.class);
		  		startActivity(intent);
		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		    } else {
		    	Toast.makeText(this, getResources().getString(R.string.user_code_cloud_already_used), Toast.LENGTH_SHORT).show();
		    }
	    }
	    
	    
	}
	
	public void annulla (View v) {
		Intent intent = new Intent(this, Configurazione.class);
	  	startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // The back key is swallowed as in the cloud screen; the user leaves through annulla,
	  // salva_utente or the action bar.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {

		  return true;
	  }
	  return false;
    }

}
