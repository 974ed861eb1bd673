/*
 * Asks for the current PIN before clearing it. A match stores an empty PIN, marks the app unlocked
 * and opens Security. A mismatch shows an error and empties the field, and the third wrong entry
 * opens Security with the PIN unchanged. In every path, the received "pre" extra is passed on to
 * Security, which uses it to choose its up target.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class RemovePin extends Activity {
	String pin1;
	final Activity activity = this;
	/**
	 * Starts at 1. Miss one raises it to 2, miss two raises it to 3, and on miss three the check
	 * count<3 fails, so the screen gives up.
	 */
	int count=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remove_pin);
		
		final int height = Utils.getRealHeight(this);
		final int width = Utils.getRealWidth(this);		
		if(height<1024 && width<1024)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		Button btnConfirm = (Button) findViewById(R.id.button_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			
	
		@Override	
		public void onClick(View v) {

	
			EditText password = (EditText) findViewById(R.id.editText1);
			pin1=password.getText().toString();
				// The typed text must equal the stored PIN exactly.
				if(pin1.equals(Utils.getPin(getApplicationContext())))
				{    
				   
					// Storing an empty string clears the PIN; the app is then marked unlocked.
					Utils.setPin("",getApplicationContext());
					
					Utils.setUnlocked(getApplicationContext());
			    
					Intent intent = new Intent(activity, Security.class);
					intent.putExtra("pre", getIntent().getStringExtra("pre"));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
				}
				else
				{
					if(count<3){
						Toast.makeText(activity, getResources().getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
						count=count+1;
						password.setText("");
					}
					else {
						Intent intent = new Intent(activity, Security.class);
						intent.putExtra("pre", getIntent().getStringExtra("pre"));
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
					}
				}
		} 	
			
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.remove_pin, menu);
		return true;
	}
	
	/**
	 * Returns to Security without checking or changing the PIN, keeping the same "pre" value.
	 */
	public void security(View v)
	 {
		 Intent intent = new Intent(this, Security.class);
		 intent.putExtra("pre", getIntent().getStringExtra("pre"));
		 startActivity(intent); 
		 overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
     }

}
