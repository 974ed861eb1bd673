package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;

public class PostNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_notification);
		
		//Mantengo verticale solo se il display ha risoluzioni ridotte
				if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024){
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				 
				Intent myIntent = new Intent(PostNotification.this, ElencoUtenti.class);
			    startActivity(myIntent);
			    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.post_notification, menu);
		return true;
	}

}
