/*
 * Gates the app behind a PIN typed on an on-screen keypad. onCreate builds twelve buttons into a
 * GridLayout: the ten digit buttons append to pin1 and add a star to the masked display, X clears
 * both, and OK posts id_key, the option "cloud" and the PIN over HTTPS on a background thread.
 * When the reply contains a device_signature element, the device is marked unlocked and the PIN
 * and the captured signature are stored in MyApplication. The flow then goes to InsertFirstUser if
 * no users exist, or to MainActivity otherwise. A device already unlocked with a PIN in
 * MyApplication is sent to MainActivity directly from onCreate.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class InsertPin extends Activity {

	/**
	 * Digits typed so far, in tap order; emptied by X and after a wrong PIN, and sent as the
	 * password form field.
	 */
	String pin1="";
	final Activity activity = this;
	/**
	 * Filled by the background task with the reply lines joined together, or "-1" when the request
	 * fails.
	 */
	String result;
	String s;
	/**
	 * Set to the text captured from the device_signature element and stored in MyApplication.
	 */
	public String y="";
	String url_webcom_galratra;
	String id_key;
	/**
	 * Gains one "*" per digit and is cleared together with pin1, so its length always equals
	 * pin1's length and the display shows the count without the digits.
	 */
	String stars="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_insert_pin);	
		
		int height = Utils.getRealHeight(this);
		int width = Utils.getRealWidth(this);
		// Same rule as the user screens: portrait is forced only when both real sides are below
		// 1024.
		if (height<1024 && width<1024)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Computed once per onCreate by Utils.md5 from the device ID followed by the activation
		// date; every OK tap sends this same value.
		id_key = Utils.md5(Utils.getDeviceID(getApplicationContext())+Utils.getActivationDate(getApplicationContext()));
		
		String pin = ((MyApplication)getApplication()).getPin();
		// Taken only when checkUnlocked returns "1" and MyApplication already holds a non-null
		// PIN; onCreate does not return here, so the keypad below is still built.
		if(Utils.checkUnlocked(getApplicationContext()).equals("1") && pin!=null){
			y = ((MyApplication)getApplication()).getY();
			
				Intent intent2= new Intent(activity, MainActivity.class);
		     		
		     	startActivity(intent2);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		
		// Server address for the PIN request, read once here and used by every OK tap.
		url_webcom_galratra=Utils.getGalratraUrl(this);
		
		GridLayout keyboard=(GridLayout)findViewById(R.id.keyboard2);
		keyboard.setUseDefaultMargins(true);
		
		// Assigned before any listener is attached, so every click handler can write to the
		// display.
		this.tv2=(TextView)findViewById(R.id.textView2);
		
		 // Each digit button appends its own label, so tapping 1, 2, 3 leaves pin1 as "123" and
		 // the display as "***".
		 final Button bt0=new Button(this);
		 bt0.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt0.setTextColor(getResources().getColor(R.color.white));
		 bt0.setText("0");
		 
		 bt0.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt0.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt1=new Button(this);
		 bt1.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt1.setTextColor(getResources().getColor(R.color.white));
		 bt1.setText("1");
		 
		 bt1.setOnClickListener(new OnClickListener(){
	            public void onClick(View v) {
	            	pin1=pin1+bt1.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt2=new Button(this);
		 bt2.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt2.setTextColor(getResources().getColor(R.color.white));
		 bt2.setText("2");
		 
		 bt2.setOnClickListener(new OnClickListener(){
	            public void onClick(View v) {
	            	pin1=pin1+bt2.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	    });
		 
		 final Button bt3=new Button(this);
		 bt3.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt3.setTextColor(getResources().getColor(R.color.white));
		 bt3.setText("3");
		 
		 bt3.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt3.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt4=new Button(this);
		 bt4.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt4.setTextColor(getResources().getColor(R.color.white));
		 bt4.setText("4");
		 
		 bt4.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt4.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt5=new Button(this);
		 bt5.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt5.setTextColor(getResources().getColor(R.color.white));
		 bt5.setText("5");
		 
		 bt5.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt5.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt6=new Button(this);
		 bt6.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt6.setTextColor(getResources().getColor(R.color.white));
		 bt6.setText("6");
		 
		 bt6.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt6.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt7=new Button(this);
		 bt7.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt7.setTextColor(getResources().getColor(R.color.white));
		 bt7.setText("7");
		 
		 bt7.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt7.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt8=new Button(this);
		 bt8.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt8.setTextColor(getResources().getColor(R.color.white));
		 bt8.setText("8");
		 
		 bt8.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt8.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt9=new Button(this);
		 bt9.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		 bt9.setTextColor(getResources().getColor(R.color.white));
		 bt9.setText("9");
		 
		 bt9.setOnClickListener(new OnClickListener(){
	            public void onClick(View arg0) {
	            	pin1=pin1+bt9.getText();
	            	stars=stars+"*";
	            	tv2.setText(stars);
	            }
	        });
		 
		 final Button bt10=new Button(this);
		 bt10.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_green));
		 bt10.setTextColor(getResources().getColor(R.color.white));
		 bt10.setText("OK");
		 
		 final Button bt11=new Button(this);
		 bt11.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_red));
		 bt11.setTextColor(getResources().getColor(R.color.white));
		 bt11.setText("X");
		 
		 // Resets the PIN, the stars and the display together so the three stay in step.
		 bt11.setOnClickListener(new OnClickListener(){
	            public void onClick(View v) {
	            	pin1="";
	            	stars="";
	            	tv2.setText("");
	            }
	    });
		
		// Buttons are added in the order 1 to 9, then X, 0 and OK, which is the order in which the
		// GridLayout fills its cells.
		keyboard.addView(bt1);
		keyboard.addView(bt2);
		keyboard.addView(bt3);
		keyboard.addView(bt4);
		keyboard.addView(bt5);
		keyboard.addView(bt6);
		keyboard.addView(bt7);
		keyboard.addView(bt8);
		keyboard.addView(bt9);
		keyboard.addView(bt11);
		keyboard.addView(bt0);
		keyboard.addView(bt10);
		
		// OK sends id_key and the pin, and the reply decides where to go.
		bt10.setOnClickListener(new OnClickListener(){
			        public void onClick(View v) {
			
							// Every OK tap creates and runs a new task, so the network call stays
							// off the UI thread.
							AsyncTask<Void, Void, String> executeGetDeviceSignature = new AsyncTask<Void, Void, String>() {
				        	 
				        	    @Override
				        	    protected String doInBackground(Void... params) {   	     
									try {
										URL url = new URL(url_webcom_galratra);
										HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
										
										// Only id_key is URL-encoded; the body reads
										// id_key=<encoded>&option=cloud&password=<pin1>, and pin1
										// can only hold keypad digits.
										String data  = "id_key=" + URLEncoder.encode(id_key, "UTF-8");
										data += "&option=cloud";
										data += "&password="+pin1;
										
										// The body goes out as a POST; writeBytes keeps only the
										// low byte of each char, which leaves this ASCII form body
										// unchanged.
										con.setRequestMethod("POST");

										con.setDoOutput(true);
										
										DataOutputStream wr = new DataOutputStream(con.getOutputStream());
										wr.writeBytes(data);	
										wr.flush();
										
										wr.close();
										
										// The status is only logged; a status of 400 or above
										// makes getInputStream throw an IOException, which ends as
										// "-1".
										int responseCode = con.getResponseCode();
										System.out.println("RESPONSE CODE IP: "+responseCode);
										
										BufferedReader in = new BufferedReader(
										        new InputStreamReader(
										        		con.getInputStream()));
										
										String inputLine;
										// Lines are joined without separators, so a reply split
										// across lines becomes one string before the tag search.
										result="";
										while ((inputLine = in.readLine()) != null)
										        result+=inputLine;
										in.close();
										con.disconnect();
										
										return result;
									}
				
				        	        catch (MalformedURLException e) {
				        	        	e.printStackTrace();
				        	        	// Any URL or I/O failure becomes "-1", which onPostExecute
				        	        	// reports as no internet connection.
				        	        	result="-1";
				        	        }
				        	        
				        	        catch (IOException e) {
										e.printStackTrace();
										result="-1";
									}
									
									return result;
				        	    }  
				        	    
				        	    // The reply is handled here, on the UI thread, once the request has
				        	    // returned.
				        	    @Override
				        	    protected void onPostExecute(String reply) {
				        	    	s=reply;
						        	// The lazy group needs at least one character, so an empty
						        	// element does not match. For example,
						        	// "<r><device_signature>abc</device_signature></r>" gives y =
						        	// "abc".
						        	Pattern p=Pattern.compile("<device_signature>(.+?)</device_signature>");
									Matcher m=p.matcher(s);
									if(m.find()){	
										System.out.println("DEVICE SIGNATURE PARSING - IP: OK");
										y=m.group(1);
			
										// The device is marked unlocked through Utils before
										// either next screen is started.
										Utils.setUnlocked(getApplicationContext());
								
										// With zero users the flow goes to InsertFirstUser;
										// otherwise the active user is loaded first. Both branches
										// store pin1 and y in MyApplication before startActivity,
										// and the user screens read those values in their
										// onCreate.
										if(Utils.countUsers(getApplicationContext())==0){
											Intent intent= new Intent(activity, InsertFirstUser.class);
									
											 //Set a variable to our global app class
										    MyApplication gc = (MyApplication)InsertPin.this.getApplication();
										    gc.setPin(pin1);
										    gc.setY(y);
				     		
										    startActivity(intent);
											overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
										}
										else{
											Utils.loadUser(Utils.getActiveUserId(activity),activity);
									
											Intent intent = new Intent(getApplicationContext(), MainActivity.class);	
									
											 //Set a variable to our global app class
										    MyApplication gc = (MyApplication)InsertPin.this.getApplication();
										    gc.setPin(pin1);
										    gc.setY(y);
				     		
										    startActivity(intent);
											overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
									
										}
								
						        	}
									else
										if(s.equals("-1"))
											Toast.makeText(activity, activity.getResources().getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
										else{
											// Any reply that has no signature and is not "-1"
											// counts as a wrong PIN, and the entry is cleared for
											// another try.
											Toast.makeText(activity, activity.getResources().getString(R.string.wrong_pin),Toast.LENGTH_SHORT).show();
									
											pin1="";
							            	stars="";
							            	tv2.setText("");
										}
					
				        	    }
				        	    
				        	};
				        	
				        	// Returns at once; the reply is handled later in onPostExecute on the
				        	// UI thread.
				        	executeGetDeviceSignature.execute();
			        }
			    });
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.insert_pin, menu);
		return true;
	}
	
	
	/**
	 * Masked PIN display showing the stars string.
	 */
	TextView tv2;
	
	//disable back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Consumes the back key so this screen cannot be left by going back; other keys return
		// false as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		        return true;
		}

		return false;
	}
}
