/*
 * Prepares this device for registration on the configured cloud. onCreate shows the cloud name and
 * user code from Utils. The registrazioneDispositivo button handler creates and stores a new
 * keycode and keypass, then posts a preregistration request on a background AsyncTask and waits
 * for the reply. Depending on the marker found in the response body, it opens
 * RegistrazioneDispositivoActivity or shows an error toast. The Up button, the settings item and
 * annulla all lead back to Configurazione, and the hardware back key is swallowed, so the user can
 * leave only through those controls.
 */
package com.galratra.webcom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Preregistrazione del dispositivo associato all'utente.
 * 
 * Vengono creati il keycode e il keypass del dispositivo e viene inviata
 * al server la richiesta di preregistrazione. Se la richiesta ha successo
 * l'utente prosegue con l'associazione del dispositivo.
 */
public class ConfermaRegistrazioneDispositivo extends Activity {
	
	
	// variable
	public String y;
	/********************************************************************************/
	/*	onCreate																	*/
	/********************************************************************************/
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conferma_registrazione_dispositivo);
		// Show the Up button in the action bar.
		setupActionBar();
		
		// solo per monitor 7''pollici
		if ((Utils.getRealHeight(this)) < 1024 && (Utils.getRealWidth(this)) < 1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		MyApplication app = (MyApplication)getApplication();
		y = app.getY();
		((TextView) findViewById(R.id.tv_cloud_ccp)).setText(getResources().getString(R.string.cloud)+":");
		((TextView) findViewById(R.id.tv_cloud_ccp_value)).setText(Utils.getCliniconline(ConfermaRegistrazioneDispositivo.this));
		((TextView) findViewById(R.id.tv_user_code_ccp)).setText(getResources().getString(R.string.user)+":");
		((TextView) findViewById(R.id.tv_user_code_ccp_value)).setText(Utils.getPaziente(ConfermaRegistrazioneDispositivo.this));
	}

	/********************************************************************************/
	/*	setupActionBar																*/
	/********************************************************************************/
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The action bar exists only from Honeycomb on, so getActionBar is called only when the
		// running SDK level is at least that; on older devices no Up button is shown.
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
		getMenuInflater().inflate(R.menu.conferma_cambio_password, menu);
		return true;
	}

	/********************************************************************************/
	/*	onOptionsItemSelected														*/
	/********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up and the settings item both return to Configurazione; FLAG_ACTIVITY_CLEAR_TOP
			// finishes the activities above an existing Configurazione instead of stacking a new
			// copy on top.
			Intent intent = new Intent(this, Configurazione.class);
			// clear the activities above Configurazione in the task stack
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		/* ----- ACTION SETTING CONFIGURAZIONE ----- */
		case R.id.action_settings:
			intent = new Intent(this, Configurazione.class);
			// clear the activities above Configurazione in the task stack
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			 // slide animation
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/************************************************************************************/
	/*	registrazioneDispositivo														*/
	/************************************************************************************/
	/**
	 * Sequenza per la preregistrazione del dispositivo.
	 * 
	 * Invio della preregistrazione del dispositivo al server e se la richiesta ha successo
	 * l'utente viene mandato a cliniconline (tramite lo pseudo-browser RegistrazioneDispositivoActivity.java)
	 * per proseguire con l'associazione del dispositivo. Se la richiesta non ha successo
	 * viene presentato un messaggio di errore.
	 *
	 * @param view
	 * 
	 * @return 	none
	 */
	public void registrazioneDispositivo(View view) {
		
		// create the keycode
		String keycode = Utils.createKeycode();
		// create the keypass
		String keypass = Utils.createKeypass();
		// register keycode & keypass
		Utils.setKeycode(keycode, this);
		// Both values are stored before the request is built; the background task then reads the
		// keycode back through Utils.getKeycode rather than using the local variable.
		Utils.setKeypass(keypass, this);
		final Activity activity = this;
		AsyncTask<Void, Void, String> task;
		task = new AsyncTask<Void, Void, String>(){
			// Holds the response body: it is set to an empty string just before reading and set to
			// "-1" when a MalformedURLException or IOException is thrown.
			String result;
				
			protected String doInBackground(Void... unused) {
				// invio richiesta di preregistrazione al server.
			 
				try {
					// The keycode is sent only as its Utils.md5 digest, and every field is
					// URL-encoded as UTF-8, so values containing '&', '=' or spaces cannot break
					// the key=value body built below.
					String keycode = URLEncoder.encode(Utils.md5(Utils.getKeycode(activity)), "UTF-8");
					String user_code = URLEncoder.encode(Utils.getPaziente(activity), "UTF-8");
					String database = URLEncoder.encode(Utils.getDatabase(activity), "UTF-8");
					String device_number = URLEncoder.encode(Utils.getDeviceNumber(activity), "UTF-8");
	
					java.net.URL url = new URL(Utils.getUrl(activity));
					HttpsURLConnection connection = (HttpsURLConnection) url
									.openConnection();
					// Body of key=value pairs joined by '&', e.g.
					// keycode=<digest>&option=preregister&user_code=42&database=db1&device_number=7,
					// with option always fixed to preregister.
					String VARS = "keycode="+ keycode
								   +"&option=preregister"
								   +"&user_code="+ user_code
								   +"&database="+ database
								   +"&device_number="+ device_number;
	
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// invio le variabili come flusso di dati
					DataOutputStream wr;
					// Opening the output stream connects, so the POST method and setDoOutput must
					// already be set; a connected HttpsURLConnection can no longer be
					// reconfigured.
					wr = new DataOutputStream(connection.getOutputStream());
					wr.writeBytes(VARS);
					wr.flush();
					wr.close();
							 
					// getResponseCode waits for the server reply; for an HTTP error status
					// getInputStream throws an IOException, which the catch below turns into "-1".
					int responseCode = connection.getResponseCode();
					System.out.println("RESPONSE CODE GX: "+responseCode);
					// leggo la risposta del server
					BufferedReader in;
					in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					this.result = "";
					String decodedString;
					// Lines are joined with no separator, so a tag whose value sits on the next
					// line still ends up contiguous for the regex applied after the task.
					while ((decodedString = in.readLine()) != null) {
						this.result += decodedString;
					}
					in.close();
					connection.disconnect();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					this.result = "-1"; // no connection
				} catch (IOException e) {
					e.printStackTrace();
					this.result= "-1"; // no connection
				}					
				System.out.println("LOG CRD RESULT: "+this.result);
				return this.result;
					
			}
			
			// The response is checked here, on the UI thread, once the background request has
			// finished; a failed connection arrives as "-1" and reaches the
			// server-not-responding toast.
			@Override
			protected void onPostExecute(String response) {
				// check the preregistration result
				if(response.contains("preregister=true")){
					 // The reluctant group stops at the first closing tag: for
					 // preregister=true<user_code>AB12</user_code> group 1 is AB12, which replaces the
					 // stored patient code; without the tag the old code is kept and the flow still
					 // continues.
					 Pattern p = Pattern.compile("<user_code>(.+?)</user_code>");
					 Matcher m = p.matcher(response);
					 if(m.find())
						 Utils.setPaziente(m.group(1), activity);
					 Intent intent = new Intent(activity, RegistrazioneDispositivoActivity.class);
					 startActivity(intent);
					 // slide animation
					 overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				else if(response.contains("preregister=false")){
					// The markers are tested in order true, false, null; a body containing none of them,
					// including "-1" from a failed connection, ends in the final else.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.preregistration_failed), Toast.LENGTH_SHORT).show();
				}
				else if(response.contains("preregister=null")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.preregistration_not_possible), Toast.LENGTH_SHORT).show();
				}
				else Toast.makeText(getApplicationContext(), getResources().getString(R.string.cloud_server_non_risponde), Toast.LENGTH_SHORT).show();	
			}
				
		}.execute();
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
		
		// No CLEAR_TOP flag here, so a new Configurazione is pushed on top of the current stack.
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
		// Returning true consumes the back key; any other key returns false without calling super,
		// so Activity.onKeyDown never runs for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // disable back key
	        return true;
	    }
		return false;
	}

}
