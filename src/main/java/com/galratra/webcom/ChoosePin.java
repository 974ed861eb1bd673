/*
 * Collects a PIN twice in a single text field and saves it once both entries are identical. The
 * forward button reads the first entry, clears the field and swaps the visible buttons so the same
 * field now takes the confirmation. The confirm listener is attached only at that moment and
 * compares the two strings. A match stores the PIN through Utils.setPin and opens Security, while
 * a mismatch relaunches this screen from scratch. Every move to another screen passes on the "pre"
 * extra that this one received.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Classe che gestisce l'attività della scelta del pin per la sicurezza.
 * 
 */
public class ChoosePin extends Activity {

	/**
	 * Kept as the Context for the toasts, because inside the anonymous listeners this refers to
	 * the listener rather than the activity.
	 */
	final Activity activity = this;
	String pin1;
	String pin2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_pin);
		
		// Portrait is forced only when both values from Utils are under 1024: 600 by 1000 locks
		// the screen, while 800 by 1280 leaves rotation free.
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		final Button button_forward = (Button) findViewById(R.id.button_forward);
		
		button_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	EditText et1 = (EditText) findViewById(R.id.editText1);
            	// An empty entry only shows a toast and the screen stays in its first step; any
            	// other text, even a single space, is accepted as the first PIN.
            	pin1 = et1.getText().toString();
            	if(pin1.equals(""))
            		Toast.makeText(activity, getResources().getString(R.string.pin_not_inserted), Toast.LENGTH_SHORT).show();
            	else
            	{
            		// Forward is hidden once it succeeds, so this branch and the attachment of the
            		// confirm listener run at most once per screen instance.
            		et1.setText("");
            		TextView tv1 = (TextView) findViewById(R.id.textView1);
            		tv1.setText(R.string.confirm_your_pin);
            		Button b_forward = (Button) findViewById(R.id.button_forward);
            		b_forward.setVisibility(View.GONE);
            		Button b_cancel = (Button) findViewById(R.id.button_cancel);
            		b_cancel.setVisibility(View.GONE);
            		Button b_cancel2 = (Button) findViewById(R.id.button_cancel2);
            		b_cancel2.setVisibility(View.VISIBLE);
            		Button b_confirm = (Button) findViewById(R.id.button_confirm);
            		b_confirm.setVisibility(View.VISIBLE);
            		b_confirm.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	EditText et2 = (EditText) findViewById(R.id.editText1);
		                	pin2 = et2.getText().toString();
		                	
		                	// The comparison is exact: "1234" against "1234 " fails and takes the
		                	// restart branch.
		                	if(pin1.equals(pin2))
		                	{
		                		Utils.setPin(pin1,getApplicationContext());
		                		Intent intent = new Intent(getApplicationContext(), Security.class);
		                		intent.putExtra("pre", getIntent().getStringExtra("pre"));
		                		startActivity(intent);
		                    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		                	}
		                	else
		                	{
		                		// A fresh ChoosePin receives the same "pre" extra and this
		                		// instance is finished, so both entries start empty again.
		                		Intent intent = new Intent(getApplicationContext(), ChoosePin.class);
		                		intent.putExtra("pre", getIntent().getStringExtra("pre"));
		            			startActivity(intent);
		        				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        				finish();
		            			Toast.makeText(activity, getResources().getString(R.string.pins_do_not_match), Toast.LENGTH_SHORT).show();
		                	}
		                }
            		});
            	}
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_pin, menu);
		return true;
	}
	
	/**
	 * Opens Security with the same "pre" extra and leaves this screen on the back stack.
	 */
	public void security(View view) {
		Intent intent = new Intent(this, Security.class);
		intent.putExtra("pre", getIntent().getStringExtra("pre"));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

}
