/*
 * Builds an on-screen numeric keypad, takes a PIN twice and then activates the device against a
 * remote server over HTTPS, retrying until the reply carries a device number and a signature.
 * Digit buttons append to pin1 and to a row of stars. The first OK moves pin1 into pin2 and swaps
 * itself for a confirm OK button, so that pin1 then collects the second entry. Any blank, rejected
 * or mismatched entry restarts the activity. On a match, a Runnable posted on mHandler starts an
 * AsyncTask that POSTs the key and PIN; its onPostExecute either stores the results and opens
 * MainActivity or reposts the same Runnable, which onDestroy removes.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class ChooseRemotePin extends Activity {
	public String pin1= "";
	public String pin2 = "";
	/**
	 * Attempt number shown in the failure toast; it starts at 1 and grows by one after each failed
	 * reply.
	 */
	public int count = 1;
	public String url_webcom_galratra;
	/**
	 * Kept in a field so that the failure branch can repost the same attempt and onDestroy can
	 * remove it.
	 */
	public Runnable m_Runnable;
	/**
	 * Created during construction on the main thread, so posted runnables run there and may create
	 * and execute the AsyncTask.
	 */
	public Handler mHandler = new Handler();
	public GridLayout gl;
	/**
	 * Written by the background request and returned from it; it is set to "-1" whenever the
	 * request throws.
	 */
	public String result;
	public String id_key;
	public String s;
	TextView tv2;
	/**
	 * Holds one '*' per digit in pin1, so tv2 shows how many digits were typed but not which ones.
	 */
	String stars = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_remote_pin);
		
		setupActionBar();
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		// The server address is read once per activity instance, and every retry reuses it.
		url_webcom_galratra = Utils.getGalratraUrl(this);
		gl = (GridLayout) findViewById(R.id.keyboard);
		gl.setUseDefaultMargins(true);
		
		tv2 = (TextView) findViewById(R.id.textView2);
		
		// Button di conferma del pin ripetuto.
		Button bt_confirm = new Button(this);
        bt_confirm.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_green));
        bt_confirm.setTextColor(getResources().getColor(R.color.white));
        bt_confirm.setText("OK");
        
        // Button per passare alla conferma del pin; viene poi sostituito da bt_confirm nel gridlayout.
        Button bt_forward = new Button(this);
        bt_forward.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_green));
        bt_forward.setTextColor(getResources().getColor(R.color.white));
        bt_forward.setText("OK");
        
        
        // Each digit button below follows the same pattern: its own label is appended to pin1 and
        // a star is added to the display.
        Button bt0 = new Button(this);
        bt0.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt0.setTextColor(getResources().getColor(R.color.white));
        bt0.setText("0");
        bt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// No length limit is applied here; the only checks are the empty test and
            	// Utils.checkPin, both run when OK is pressed.
            	pin1 += bt0.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt1 = new Button(this);
        bt1.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt1.setTextColor(getResources().getColor(R.color.white));
        bt1.setText("1");
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt1.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        Button bt2 = new Button(this);
        bt2.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt2.setTextColor(getResources().getColor(R.color.white));
        bt2.setText("2");
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt2.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt3 = new Button(this);
        bt3.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt3.setTextColor(getResources().getColor(R.color.white));
        bt3.setText("3");
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin1 += bt3.getText();
                stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt4 = new Button(this);
        bt4.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt4.setTextColor(getResources().getColor(R.color.white));
        bt4.setText("4");
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt4.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt5 = new Button(this);
        bt5.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt5.setTextColor(getResources().getColor(R.color.white));
        bt5.setText("5");
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt5.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        Button bt6 = new Button(this);
        bt6.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt6.setTextColor(getResources().getColor(R.color.white));
        bt6.setText("6");
        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt6.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt7 = new Button(this);
        bt7.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt7.setTextColor(getResources().getColor(R.color.white));
        bt7.setText("7");
        bt7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt7.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt8 = new Button(this);
        bt8.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt8.setTextColor(getResources().getColor(R.color.white));
        bt8.setText("8");
        bt8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt8.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        Button bt9 = new Button(this);
        bt9.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
        bt9.setTextColor(getResources().getColor(R.color.white));
        bt9.setText("9");
        bt9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	pin1 += bt9.getText();
            	stars+="*";
            	tv2.setText(stars);
            }
        });
        
        
        // Button per la cancellazione
        Button button12 = new Button(this);
        button12.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_red));
        button12.setTextColor(getResources().getColor(R.color.white));
        button12.setText("X");
        // X clears the whole current entry, not just the last digit; pin2 is untouched, so during
        // confirmation the first entry survives.
        button12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Cancello tutti i pin inseriti.
            	pin1 ="";
            	stars = "";
            	tv2.setText(stars);
            }
        });
        
        // The grid position follows the addView order: digits 1 to 9, then X, 0 and OK last.
        gl.addView(bt1);
        gl.addView(bt2);
        gl.addView(bt3);
        gl.addView(bt4);
        gl.addView(bt5);
        gl.addView(bt6);
        gl.addView(bt7);
        gl.addView(bt8);
        gl.addView(bt9);
        gl.addView(button12);
        gl.addView(bt0);
        gl.addView(bt_forward);
           
	    // tv1 è il textview che usero per eseguire il setText di un altro stringa -> il messaggio "Conferma il tuo pin" quando saro nella fase di conferma.
	    final TextView tv1 = (TextView) findViewById(R.id.textView1);
        
        bt_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Se il pin non e stato inserito faccio partire un toast + richiedo il pin allo user.
            	if(pin1.equals(""))
            	{
            		// A blank entry restarts the whole activity, so the new instance begins with
            		// empty PINs and count back at 1.
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.blank_pin_not_valid), Toast.LENGTH_LONG).show();
        			
        			Intent intent = new Intent(getApplicationContext(), ChooseRemotePin.class);
        			startActivity(intent);
    				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    				finish();
            	}
            	else if(!Utils.checkPin(pin1, getApplicationContext()).equals("OK"))
            	{
            		// Utils.checkPin returns "OK" for an accepted PIN; any other returned string
            		// is shown as the toast text.
            		Toast.makeText(getApplicationContext(), Utils.checkPin(pin1, getApplicationContext()), Toast.LENGTH_LONG).show();
            		Intent intent = new Intent(getApplicationContext(), ChooseRemotePin.class);
        			startActivity(intent);
    				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    				finish();
            	}
            	else
            	{
	        		// bt_confirm is added after the removal, so it takes the last slot that OK
	        		// occupied.
	        		gl.removeView(bt_forward);
	         		gl.addView(bt_confirm);
	         		tv1.setText(R.string.confirm_your_pin);
            		// The first entry moves to pin2 and pin1 is emptied, because the digit
            		// listeners always append to pin1 and must now gather the confirmation.
            		pin2 = pin1;
            		pin1 = "";
            		stars="";
            	 	tv2.setText(stars);
            	}
            }
        });
        
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//Se il pin inserito nella conferma è uguale a quello inserito in precedenza avvio l'attivazione.
            	if( pin1.equals(pin2) && !pin1.equals("") && (Utils.checkPin(pin1, getApplicationContext()).equals("OK")) )
            	{
            		tv1.setText(R.string.activation_in_progress);
            		tv2.setText("");
            		// The keypad is hidden so that pin1, which the request sends and which is
            		// stored after success, cannot change during activation.
            		gl.setVisibility(View.GONE);
            		
            		m_Runnable = new Runnable() {
        			    @Override
        			    public void run() {
	            			// id_key is recomputed on every attempt from the device ID and the
	            			// activation date, so a retry after a failure hashes whatever date
	            			// Utils holds by then.
	            			id_key = Utils.md5(Utils.getDeviceID(getApplicationContext()) + Utils.getActivationDate(getApplicationContext()));
	
	        				AsyncTask<Void, Void, String> a = new AsyncTask<Void, Void, String>(){
	        					@Override
	        					protected String doInBackground(Void... params) {
	        						try {
	        							HttpsURLConnection conn = (HttpsURLConnection)new URL(url_webcom_galratra).openConnection();
	        							// The parameters are joined without URL encoding; the PIN
	        							// here can only contain keypad digits.
	        							String urlParameters = "id_key="+id_key+"&password="+pin1+"&option=activation";
	        							
	        							conn.setRequestMethod("POST");
	        							// Output must be enabled before getOutputStream so that
	        							// the form body can be written.
	        							conn.setDoOutput(true);
	        							DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	        							wr.writeBytes(urlParameters);
	        							wr.flush();
	        							wr.close();
	        			 
	        							// A 4xx or 5xx status makes getInputStream throw an
	        							// IOException, which lands in the catch below and yields
	        							// "-1".
	        							int responseCode = conn.getResponseCode();
	        				        	System.out.println("RESPONSE CODE CRP: " + responseCode);
	        							
	        							BufferedReader rd;
	        							rd = new BufferedReader (
	        								    new InputStreamReader(conn.getInputStream()));
	        							String line;
	        							// Lines are concatenated without separators, so the tag
	        							// patterns later search one continuous string.
	        							result = "";
	        							while ((line = rd.readLine()) != null) {
	        							   result += line;
	        							}
	        							rd.close();
	        							conn.disconnect();
	        						} catch (MalformedURLException e) {
	        							e.printStackTrace();
	        							// "-1" contains neither tag, so onPostExecute treats it as
	        							// a failed attempt and schedules another one.
	        							result = "-1";
	        						} catch (IOException e) {
	        							e.printStackTrace();
	        							result = "-1";
	        						}
	        						
	        						return result;
	        					}
	        					
	        					// The reply is parsed here, on the UI thread, once the background
	        					// request has finished.
	        					@Override
	        					protected void onPostExecute(String reply) {
		        				s = reply;
		        				// The lazy group captures the text up to the nearest closing tag:
		        				// "<device_number>42</device_number>" gives "42".
		        				Pattern p = Pattern.compile("<device_number>(.+?)</device_number>");
		        				Matcher m = p.matcher(s);
		        				Pattern p2 = Pattern.compile("<device_signature>(.+?)</device_signature>");
		        				Matcher m2 = p2.matcher(s);
	        				
		        				// Both tags are required; a reply carrying only the device number
		        				// still counts as a failure.
		        				if(m.find() && m2.find())
		        				{	
		        					String y = m2.group(1);  
		        					// The device number and status "1" go through Utils, while the
		        					// PIN and the signature are handed to the MyApplication
		        					// instance.
		        					Utils.setDeviceNumber(m.group(1), getApplicationContext());
		        					Utils.setDeviceStatus("1", getApplicationContext());
		        					MyApplication myApp = (MyApplication) getApplication(); 
		        					myApp.setPin(pin1);
		        					myApp.setY(y);
		        					// This activity is not finished on success, and the keypad
		        					// stays hidden.
		        					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		        					startActivity(intent);
		        					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        				}
		        				else
		        				{	
		        					// Runs before the retry is scheduled, so any activation date
		        					// it creates feeds the id_key of the next attempt.
		        					Utils.createActivationDate(getApplicationContext());
		        					// On the first failure the toast reads the tentativo_numero
		        					// text, then 1, then the failed text; count then becomes 2.
		        					Toast.makeText(getApplicationContext(), getResources().getString(R.string.tentativo_numero)+" "+count+" "+getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
		        					count++;
		        					// Nuovo tentativo dopo 10 secondi.
		        					mHandler.postDelayed(m_Runnable, 10000);
		        				}
	        					}
	        				};
	        				a.execute();
        			    }
        			};
        			
        			// The first attempt starts one second after confirmation; the retries come ten
        			// seconds apart.
        			mHandler.postDelayed(m_Runnable, 1000);
            	}
            	//Se il pin è stato digitato uguale al precedente ma è vuoto riporto alla schermata iniziale.
            	else if(pin1.equals(pin2) && pin1.equals(""))
            	{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.blank_pin_not_valid), Toast.LENGTH_LONG).show();
        			
        			Intent intent = new Intent(getApplicationContext(), ChooseRemotePin.class);
        			startActivity(intent);
    				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    				finish();
            	}
            	else if( pin1.equals(pin2) && !(Utils.checkPin(pin1, getApplicationContext()).equals("OK")) )
            	{
            		Toast.makeText(getApplicationContext(), Utils.checkPin(pin1, getApplicationContext()), Toast.LENGTH_LONG).show();
            		
    				Intent intent = new Intent(getApplicationContext(), ChooseRemotePin.class);
        			startActivity(intent);
    				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    				finish();
            	}
				//Altrimenti errore, riporto alla scelta del pin
				else if(!pin1.equals(pin2))
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pins_do_not_match), Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(getApplicationContext(), ChooseRemotePin.class);
        			startActivity(intent);
    				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    				finish();
				}
            }
        });

	}
	
	/**
	 * Walks keys 0 to 15 and returns false at the first false value; every one of those keys must
	 * be present, because a missing key unboxes null and throws.
	 */
	private boolean isFull(HashMap<Integer,Boolean> check)
	{
		for(int i=0;i<16;i++)
		{
			if(!check.get(i))
				return false;
		}
		return true;
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb onward, so the call is guarded on the running
		// SDK level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_remote_pin, menu);
		return true;
	}
	
	/**
	 * permette il ritorno nella sezione del remote control allo screen di DeviceActivation.java
	 * 
	 * @param view
	 */
	public void deviceActivation(View view) {
		// Opens DeviceActivation without finishing this screen.
		Intent intent = new Intent(this, DeviceActivation.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	// Il tasto back viene consumato senza effetto.
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
       // Keys other than back return false without calling super.onKeyDown.
       return keyCode == KeyEvent.KEYCODE_BACK;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// If DeviceActivation is already in the task, CLEAR_TOP removes the activities above
	    	// it, including this one, instead of stacking a new copy.
	    	Intent intent = new Intent(this, DeviceActivation.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onDestroy() {
		// The pending activation attempt dies with the screen.
		mHandler.removeCallbacks(m_Runnable);
		super.onDestroy();
	}

}
