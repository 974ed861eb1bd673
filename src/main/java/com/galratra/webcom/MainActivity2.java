/*
 * On creation, locks small screens to portrait. If a network is connected, it runs
 * background checks through CustomThread and GetXml, fills the user and code labels, and shows
 * either the Collegati button or the orange image with a refresh or configuration button. The
 * codes stored in MY_PREFERENCES drive the flow. The XML lookup runs only while
 * Utils.checkXmlStatus reports "0" and then sets that flag to "1". The menu items and button
 * handlers only open other activities with a slide transition.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity2 extends Activity 
{
	public String url_webcom_galratra = "https://www.vendor.example/webcom";
	/**
	 * Holds the GetXml task started in onCreate; it stays null when the XML flag is not "0".
	 */
	public AsyncTask<String, Void, MyXML> at = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    // Portrait is forced only when both real dimensions are under 1024: a 600x976 screen gets
	    // portrait, while 720x1280 keeps free rotation because 1280 is not under 1024.
	    int realHeight = Utils.getRealHeight(this);
        int realWidth = Utils.getRealWidth(this);
        
        if(realWidth < 1024 && realHeight < 1024)
        {
               this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	    
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		
	    // All three conditions must hold; a null active network falls to the offline branch, which
	    // shows the stored codes and opens the Wi-Fi settings.
	    if( conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) 
	    {
	    	//############## CHECK SERVER #########################
	    	// execute starts the task in the background, and onPostExecute receives its result on
	    	// the UI thread, so onCreate does not wait for the server check.
	    	new CustomThread(this) {
			@Override
			protected void onPostExecute(String galratra_status) {
				// This branch shows the stored codes, the orange image and the refresh button,
				// hides the connect and configuration buttons, shows the no-internet message, and
				// returns so that none of the later setup runs.
				if(galratra_status == "0")
				{
					((TextView)findViewById(R.id.utente_codice)).setText(Utils.getPaziente(MainActivity2.this));
			        ((TextView)findViewById(R.id.cliniconline)).setText(Utils.getCliniconline(MainActivity2.this));
			        
			        ((Button)findViewById(R.id.Collegati)).setVisibility(View.GONE);
			        ((ImageView)findViewById(R.id.green)).setVisibility(View.GONE);
			        ((ImageView)findViewById(R.id.orange)).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.button_configurazione_cliniconline)).setVisibility(View.GONE);
					((Button)findViewById(R.id.aggiorna_main)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.no_internet_connection)).setVisibility(View.VISIBLE);
					return;
				}

	    	//is availalbe
		    SharedPreferences shared = getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		    
			String utente_nome = Utils.getNome(MainActivity2.this);
			if(utente_nome != "")
			{
			    ((TextView)findViewById(R.id.utente_title)).setText(utente_nome);
			}
		    
			
			
		    // Both codes come from the private MY_PREFERENCES file; when they fail the check
		    // below, the else branch opens Configurazione at once.
		    String paziente_codice = shared.getString("paziente", "");		
		    String cliniconline_codice = shared.getString("cliniconline", "");
			
			if(paziente_codice != "" && cliniconline_codice != "")
			{
				
		        
			    ((TextView)findViewById(R.id.utente_codice)).setText(paziente_codice); 	
			    ((TextView)findViewById(R.id.cliniconline)).setText(cliniconline_codice);
				
				// The second check runs once the lookup, if any, has stored the url and database.
				final Runnable check_cliniconline = new Runnable() {
				@Override
				public void run() {
			    
				// The second check needs a saved url and database; the saved url is handed to
				// CustomThread together with the "check_cliniconline" command.
				if(Utils.getUrl(MainActivity2.this) != "" && Utils.getDatabase(MainActivity2.this) != "")
				{
					//############## CHECK CLINICONLINE ######################

					
			    	// Same pattern as the server check: the string result decides whether the
			    	// cliniconline-unreachable layout is shown.
			    	new CustomThread() {
					@Override
					protected void onPostExecute(String cliniconline_status) {
						// This layout matches the offline one but shows the
						// no_cliniconline_connection message, and it returns early.
						if(cliniconline_status == "0")
						{
							((TextView)findViewById(R.id.utente_codice)).setText(Utils.getPaziente(MainActivity2.this));
					        ((TextView)findViewById(R.id.cliniconline)).setText(Utils.getCliniconline(MainActivity2.this));
					        
					        ((Button)findViewById(R.id.Collegati)).setVisibility(View.GONE);
					        ((ImageView)findViewById(R.id.green)).setVisibility(View.GONE);
					        ((ImageView)findViewById(R.id.orange)).setVisibility(View.VISIBLE);
							((Button)findViewById(R.id.button_configurazione_cliniconline)).setVisibility(View.GONE);
							((Button)findViewById(R.id.aggiorna_main)).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.no_cliniconline_connection)).setVisibility(View.VISIBLE);
							return;
						}
					
					
					((Button)findViewById(R.id.Collegati)).setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.orange)).setVisibility(View.GONE);
					((Button)findViewById(R.id.button_configurazione_cliniconline)).setVisibility(View.GONE);
					((Button)findViewById(R.id.aggiorna_main)).setVisibility(View.GONE);
					}
					}.execute("check_cliniconline",Utils.getUrl(MainActivity2.this));
				}
				else
				{
					//se non esiste nella configurazione una combinazione valida di valori durante la fase di configurazione
					((Button)findViewById(R.id.Collegati)).setVisibility(View.GONE);
					((ImageView)findViewById(R.id.green)).setVisibility(View.GONE);
					((ImageView)findViewById(R.id.orange)).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.button_configurazione_cliniconline)).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.aggiorna_main)).setVisibility(View.GONE);
				}
				}
				};

				// The lookup runs only while the stored flag is "0"; once the url and database are
				// saved, the flag becomes "1", so later launches reuse the saved values without
				// calling GetXml.
				String myXml = Utils.checkXmlStatus(MainActivity2.this);
				
				if(myXml.equals("0"))
				{
			    	// GetXml receives the device key, the cliniconline code and the password, as
			    	// ToolSet sends them; its MyXML reaches onPostExecute, and is null when the
			    	// lookup failed.
			    	at = new GetXml(MainActivity2.this) {
					@Override
					protected void onPostExecute(MyXML returnXMLURL) {
					super.onPostExecute(returnXMLURL);
					if(returnXMLURL != null)
					{
					// The url and database are both stored through Utils before the flag is set,
					// so the flag turns "1" only after both writes.
					String url_string = returnXMLURL.getUrl();
					String database =  returnXMLURL.getDatabase();
					
					Utils.setUrl(url_string, MainActivity2.this);
					Utils.setDatabase(database, MainActivity2.this);
					
					Utils.setXmlStatus("1", MainActivity2.this);
					}
					check_cliniconline.run();
					}
					}.execute(Utils.md5(Utils.getDeviceID(MainActivity2.this) + Utils.getActivationDate(MainActivity2.this)),
			    			cliniconline_codice, ((MyApplication) getApplication()).getPin());
				}
				else
					check_cliniconline.run();
			}
			else
			{
				//se a seguito di una riconfigurazione i valori del codice paziente o del cliniconline sono tornati vuoti
				//rimando subito nella activity configurazione
				startActivity(new Intent(MainActivity2.this, Configurazione.class));
			    // overridePendingTransition applies the slide animations to the startActivity call
			    // just before it, so it must follow that call.
			    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
			}
			}.execute("check_galratra");
		}
		else
		{
			//se non esiste una connessione mostro subito i dati di configurazione
			((TextView)findViewById(R.id.utente_codice)).setText(Utils.getPaziente(this));
	        ((TextView)findViewById(R.id.cliniconline)).setText(Utils.getCliniconline(this));
	        
	        ((Button)findViewById(R.id.Collegati)).setVisibility(View.GONE);
	        ((ImageView)findViewById(R.id.green)).setVisibility(View.GONE);
	        ((ImageView)findViewById(R.id.orange)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.button_configurazione_cliniconline)).setVisibility(View.GONE);
			((Button)findViewById(R.id.aggiorna_main)).setVisibility(View.VISIBLE);
			
			// After the stored codes and the refresh button are shown, the system Wi-Fi settings
			// screen opens on top of this activity.
			System.out.println("LOG: NO CONNECTION");
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	    
	   
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflates R.menu.main; returning true makes the menu appear.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each known item opens its screen with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is
		// already in the back stack, the ones above it are finished instead of a new copy being
		// stacked; unknown ids go to the superclass.
		switch (item.getItemId())
		{
		case R.id.action_settings: 
			Intent elenco = new Intent(this, Configurazione.class);
			elenco.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(elenco);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
			
		case R.id.utenti: 
			Intent utenti_view = new Intent(this, ElencoUtenti.class);
			utenti_view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(utenti_view);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
			
		case R.id.version: 
			Intent version_view = new Intent(this, Version.class);
			version_view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			version_view.putExtra("pre", "configurazione");
			startActivity(version_view);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
			
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Button handler that opens Configurazione without clearing the back stack.
	 */
	public void configurazione(View v)
	{
		Intent i = new Intent(this, Configurazione.class);
		startActivity(i);
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	public void collegati(View v)
	{
		// Collegati opens only when Utils.verificaRegistrazione returns "1"; any other value sends
		// the user to Configurazione instead.
		if(Utils.verificaRegistrazione(this).equals("1"))
		{

			Intent i = new Intent(this, Collegati.class);
			startActivity(i);
		    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		else
		{
			Intent i = new Intent(this, Configurazione.class);
			startActivity(i);
		    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Returning true for KEYCODE_BACK consumes it, so Back never closes this screen; all other
	    // keys return false without being passed to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Button handler that opens ConfigurazioneCliniconline with the same slide transition.
	 */
	public void configurazione_cliniconline(View v)
	{
		Intent i = new Intent(this, ConfigurazioneCliniconline.class);
		startActivity(i);
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}	
	
	
	/**
	 * Opens MainActivity as a new activity on top of this one; this instance is not finished.
	 */
	public void aggiorna(View v)
	{
		//va fatta solo nel caso si abbia un no connection
		//riporta nella pagina principale
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
		
	
}
