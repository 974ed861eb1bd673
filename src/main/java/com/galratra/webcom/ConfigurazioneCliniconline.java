/*
 * Screen for viewing and setting the patient's cloud code, prefilled from Utils and made
 * read-only, with its save button hidden, when the registration check returns "1". The salva
 * handler strips spaces from the input and lowercases it, then asks Utils.checkUser whether the
 * patient and code pair is free. If it is, a ToolSet built with the application PIN fetches the
 * server settings for that code. When a usable result comes back, the URL, database and website
 * URL go to Utils and the code goes into the "MY_PREFERENCES" store before the screen returns to
 * Configurazione. The back key is consumed, so every way out leads to Configurazione.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ConfigurazioneCliniconline extends Activity {

	/**
	 * PIN read from MyApplication in onCreate and handed to the ToolSet in salva, so onCreate must
	 * have run before a save.
	 */
	public String pin = "";
	public String y = "";
	/**
	 * Same instance as this, passed to Utils.setXmlStatus.
	 */
	public Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configurazione_cliniconline);
		setupActionBar();
		
		// The portrait lock applies only when both real dimensions are under 1024, so a 600x1024
		// screen can still rotate.
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		pin = ((MyApplication) this.getApplication()).getPin();  
		y = ((MyApplication) this.getApplication()).getY();  
		
	    String cliniconline = Utils.getCliniconline(this);
	    TextView cliniconlineValue = ((TextView) findViewById(R.id.editCliniconline2));  
	    cliniconlineValue.setText(cliniconline);
	    
	    String registrato = Utils.verificaRegistrazione(this);
	    
	    // Once registered, the code can no longer be changed here: the screen becomes view-only
	    // and its cancel button is relabelled, though it still calls annulla.
	    if (registrato.equals("1")) {
	    	//toglie la modifica del codice
	    	cliniconlineValue.setEnabled(false);
	    	
	    	//Toglie il bottoine salva e cambia il bottone annulla in Back
	    	Button bottone_salva = (Button) findViewById(R.id.salva);
	    	bottone_salva.setVisibility(View.GONE);
	    	
	    	Button back = (Button) findViewById(R.id.annulla);
	    	back.setText(getResources().getString(R.string.back));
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
		getMenuInflater().inflate(R.menu.configurazione_cliniconline, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		
        case android.R.id.home: 
        	Intent intent3 = new Intent(this, Configurazione.class);
	        // CLEAR_TOP brings an existing Configurazione in the task to the front and finishes
	        // the activities above it, instead of stacking another copy.
	        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent3);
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

	public void salva (View v) {
		EditText editText = (EditText)findViewById(R.id.editCliniconline2);
		// Input is normalized before any check, so " AbC 12 " is checked and stored as "abc12".
		String codicecliniconline = editText.getText().toString().replace(" ", "").toLowerCase();
    
		
		if (codicecliniconline.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.cloud_not_inserted), Toast.LENGTH_SHORT).show(); 
		}
	    else if (Utils.checkUser(Utils.getPaziente(this), codicecliniconline, getApplicationContext()).equals("0"))    {
	            	
            // Reached only when checkUser returns "0" for the stored patient code and the new
            // cloud code; getXml fills the URL, database, website URL and device status that are
            // read below.
            ToolSet toolset = new ToolSet(getApplicationContext(),
            		pin);
            toolset.setCloud(codicecliniconline);
            
            toolset.getXml();
            // An empty URL with status "OK" means no server was found for the code; nothing is
            // stored and the screen stays open.
            if (toolset.getUrl().equals("") && toolset.getDeviceStatus().equals("OK")) {
                Toast.makeText(this,
                        getResources().getString(R.string.cloud_server_not_found),
                        Toast.LENGTH_SHORT).show();
            }
            else if (toolset.checkUrl(toolset.getUrl()).equals("0") && !toolset.getUrl().equals("")  && toolset.getDeviceStatus().equals("OK")) {
                // A URL was found but checkUrl returned "0": the user is warned, yet the settings
                // are saved and the screen closes exactly as in the success path below.
                Toast.makeText(
                        this,
                        getResources().getString(
	                        R.string.cloud_server_non_risponde),
                        Toast.LENGTH_SHORT).show();
                
                //viene assegnato agli SharedPreferenze
        		Utils.setUrl(toolset.getUrl(),this);
        		
        		//viene assegnato agli SharedPreferenze
        		Utils.setDatabase(toolset.getDatabase(),this);
        		
        		//viene assegnato agli SharedPreferenze
        		Utils.setUrlWebsite(toolset.getUrlWebsite(),this);
        		
        		SharedPreferences.Editor prefEditor = this.getSharedPreferences(
        	    		"MY_PREFERENCES", 0).edit();
        		prefEditor.putString("cliniconline", codicecliniconline);
        		// commit writes synchronously, so the new code is stored before Configurazione is
        		// started.
        		prefEditor.commit();

                Utils.setXmlStatus("1", activity);

                Utils.saveUser(Utils.getActiveUserId(this), this);
                
        		Intent intent = new Intent(this, Configurazione.class);
    	  		startActivity(intent);
    	        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
            else {
        	
            	// Status "KO" stops the save with an unauthorized message; any other status,
            	// including an empty URL when the status is not "OK", goes on to store the
            	// settings.
            	if (toolset.getDeviceStatus().equals("KO")) {
            		Toast.makeText(this,getResources().getString(R.string.webcom_unauthorized),Toast.LENGTH_SHORT).show();
            	}
            	else {
            		
            		//viene assegnato agli SharedPreferenze
            		Utils.setUrl(toolset.getUrl(),this);
            		
            		//viene assegnato agli SharedPreferenze
            		Utils.setDatabase(toolset.getDatabase(),this);
            		
            		//viene assegnato agli SharedPreferenze
            		Utils.setUrlWebsite(toolset.getUrlWebsite(),this);
            		
            		SharedPreferences.Editor prefEditor = this.getSharedPreferences(
            	    		"MY_PREFERENCES", 0).edit();
            		prefEditor.putString("cliniconline", codicecliniconline);
            		prefEditor.commit();

                    Utils.setXmlStatus("1", activity);

                    Utils.saveUser(Utils.getActiveUserId(this), this);

                    Intent intent = new Intent(this, Configurazione.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            	}
            }
        	
	    }
    else { 
    	  // checkUser returned something other than "0": re-entering the code already stored just
    	  // returns, while any other code is reported as already in use.
    	  if (codicecliniconline.equals(Utils.getCliniconline(this))) {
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
	  // Consumes the back key, so the screen is left only through its buttons or the action bar;
	  // other keys are returned as unhandled without calling the superclass.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {

		  return true;
	  }
	  return false;
    }
	
}
