/*
 * Collects the first user's name, user code and cloud name and validates them with the same checks
 * and toasts as the add-user screen. On success the user is stored in DatabaseUtenti and also
 * pushed into the session through the Utils setters before Configurazione opens. ToolSet is built
 * with the PIN that onCreate copied from MyApplication, and its getXml call runs before any
 * validation. Cancel only clears the form, and the back key is swallowed, so the screen is left
 * only by saving a valid user.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class InsertFirstUser extends Activity {


	public String y="";
	/**
	 * Copied from MyApplication in onCreate and passed to each ToolSet created on save.
	 */
	public String pin="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_first_user);
		
		int height = Utils.getRealHeight(this);
		int width = Utils.getRealWidth(this);
		if (height<1024 && width<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		y = ((MyApplication)getApplication()).getY();
		pin = ((MyApplication)getApplication()).getPin();
	}

	public void salva_utente(View view){
		
		String nome=((EditText)findViewById(R.id.nome)).getText().toString();
		// Spaces are removed from the code; the cloud name is also lower-cased, so "My Cloud" is
		// handled as "mycloud".
		String codice_utente=((EditText)findViewById(R.id.codice_utente)).getText().toString().replace(" ", "");
		String cloud=((EditText)findViewById(R.id.cloud)).getText().toString().replace(" ", "").toLowerCase();
		
		ToolSet ts =new ToolSet(this.getApplicationContext(), pin);
		ts.setCloud(cloud);	
		ts.getXml();
		
		// Checks run as name, then user code, then cloud, so only the first empty field is
		// reported.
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
							
							// Here the insert runs synchronously on the UI thread, so the row is
							// written before the session values are set and Configurazione starts.
							DatabaseUtenti db = new DatabaseUtenti(this);
							db.open();
							db.insertUser(nome, codice_utente, cloud, ts.getUrl(), ts.getDatabase(), "", "", "0", "0", "", "1", ts.getUrlWebsite());
							db.close();

							// The same values just inserted are copied into the session, with the
							// session id set to "1".
							Utils.setNome(nome, this);
							Utils.setPaziente(codice_utente, this);
							Utils.setCliniconline(cloud, this);
							Utils.setUrl(ts.getUrl(), this);
							Utils.setUrlWebsite(ts.getUrlWebsite(), this);
							Utils.setDatabase(ts.getDatabase(), this);
							Utils.setIdSession("1", this);
				     		
							Intent intent= new Intent(this, Configurazione.class);
				     		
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
	 * Cancelling only empties the three fields and keeps this screen open.
	 */
	public void annulla_utente(View view){
		
		
		((EditText)findViewById(R.id.nome)).setText("");
		((EditText)findViewById(R.id.codice_utente)).setText("");
		((EditText)findViewById(R.id.cloud)).setText("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.insert_first_user, menu);
		return true;
	}

	//disable back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Consumes the back key so it has no effect; other keys return false as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		        return true;
		}

		return false;
	}
}
