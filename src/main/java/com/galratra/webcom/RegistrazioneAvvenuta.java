package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

public class RegistrazioneAvvenuta extends Activity {
	
	
	public String y="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrazione_avvenuta);
		
		//Mantengo verticale solo se il display ha risoluzioni ridotte
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Utils.saveUser(Utils.getActiveUserId(this), RegistrazioneAvvenuta.this);
		
		y=((MyApplication) getApplication()).getY();
		
		
		
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registrazione_avvenuta, menu);
		return true;
	}

	public void ok(View v){
		
		Intent myIntent = new Intent(RegistrazioneAvvenuta.this, MainActivity.class);
	    startActivity(myIntent);
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		
	}
	
	

	/* back button clicked on activity */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	return true;
               
        } 
        return false;
    }
	
}
