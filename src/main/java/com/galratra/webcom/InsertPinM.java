/*
 * Shows a PIN keypad built in code and checks the typed PIN against a remote service before
 * opening ElencoUtenti. If Utils reports the device as unlocked and MyApplication already holds a
 * PIN, it starts ElencoUtenti straight away. Each digit button appends to pin1 and adds a star to
 * stars, which tv2 mirrors; X clears both. OK posts id_key and the PIN in a background task, waits
 * for the reply and searches it for a device_signature element. A match stores the PIN and the
 * captured value in MyApplication and marks the device unlocked; a reply of "-1" means the request
 * failed, and any other reply resets the entry as a wrong PIN.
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

public class InsertPinM extends Activity {
	
	/**
	 * result is filled inside the background task and returned as its value; response receives
	 * that value on the UI side in onPostExecute.
	 */
	String result;
	String response;
	/**
	 * MD5 of the device ID joined with the activation date, both from Utils; it is computed once
	 * in onCreate and sent with every request.
	 */
	String id_key;
	String url_webcom_galratra;
	
	final Activity activity = this;
	/**
	 * Set from the device_signature capture on success, or copied from MyApplication when the
	 * unlocked shortcut is taken.
	 */
	public String y = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_pin);
		
		int contentHeight = Utils.getRealHeight(this);	
		int contentWidth = Utils.getRealWidth(this);

		// Portrait is locked only when both reported dimensions are under 1024. For example,
		// 720x1280 keeps free rotation because 1280 is not below 1024.
		if ((contentHeight < 1024) && (contentWidth < 1024)) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Utils.loadUser(Utils.getActiveUserId(this), this);
		
		id_key = Utils.md5(Utils.getDeviceID(this.getApplicationContext()) + Utils.getActivationDate(this.getApplicationContext())); 
		String password = ((MyApplication) this.getApplication()).getPin();
		// Both conditions are required: the stored unlock flag must read "1" and MyApplication
		// must hold a PIN. There is no return after startActivity, so the keypad below is still
		// built.
		if(Utils.checkUnlocked(this.getApplicationContext()).equals("1") && password != null) {
			y = ((MyApplication) this.getApplication()).getY();
			Intent intent = new Intent(activity, ElencoUtenti.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		
		
		// The URL is read once here, and the background task reads the field when OK is pressed.
		url_webcom_galratra = Utils.getGalratraUrl(activity);
		
		final GridLayout keyboard2 = (GridLayout) findViewById(R.id.keyboard2);
		keyboard2.setUseDefaultMargins(true);
		
		tv2 = (TextView) findViewById(R.id.textView2);
		
		final Button bt0 = new Button(this);
		bt0.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt0.setTextColor(getResources().getColor(R.color.white));
		bt0.setText("0");
		bt0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own label is appended, so pressing 4, 2 and 7 gives pin1 "427" and
				// stars "***"; the same pattern repeats for every digit button.
				pin1+=bt0.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		final Button bt1 = new Button(this);
		bt1.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt1.setTextColor(getResources().getColor(R.color.white));
		bt1.setText("1");
		bt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt1.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt2 = new Button(this);
		bt2.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt2.setTextColor(getResources().getColor(R.color.white));
		bt2.setText("2");
		bt2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt2.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt3 = new Button(this);
		bt3.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt3.setTextColor(getResources().getColor(R.color.white));
		bt3.setText("3");
		bt3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt3.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt4 = new Button(this);
		bt4.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt4.setTextColor(getResources().getColor(R.color.white));
		bt4.setText("4");
		bt4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt4.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt5 = new Button(this);
		bt5.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt5.setTextColor(getResources().getColor(R.color.white));
		bt5.setText("5");
		bt5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt5.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt6 = new Button(this);
		bt6.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt6.setTextColor(getResources().getColor(R.color.white));
		bt6.setText("6");
		bt6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt6.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt7 = new Button(this);
		bt7.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt7.setTextColor(getResources().getColor(R.color.white));
		bt7.setText("7");
		bt7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt7.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt8 = new Button(this);
		bt8.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt8.setTextColor(getResources().getColor(R.color.white));
		bt8.setText("8");
		bt8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt8.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button bt9 = new Button(this);
		bt9.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button));
		bt9.setTextColor(getResources().getColor(R.color.white));
		bt9.setText("9");
		bt9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pin1+=bt9.getText();
				stars = stars+"*";
				tv2.setText(stars);
			}
		});
		
		final Button enter = new Button(this);
		enter.setBackgroundDrawable(getResources().getDrawable((R.drawable.custom_button_green)));
		enter.setTextColor(getResources().getColor(R.color.white));
		enter.setText("OK");
		
		final Button elimina = new Button(this);
		elimina.setBackgroundDrawable(getResources().getDrawable((R.drawable.custom_button_red)));
		elimina.setTextColor(getResources().getColor(R.color.white));
		elimina.setText("X");
		elimina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// pin1 and stars are reset together, so the number of stars always equals the
				// number of digits typed.
				pin1 = "";
				stars = "";
				tv2.setText("");
			}
		});
		
		
		
		// The GridLayout places children in the order they are added and wraps rows by its column
		// count. With three columns this gives rows 1-2-3, 4-5-6, 7-8-9 and X-0-OK.
		keyboard2.addView(bt1);
		keyboard2.addView(bt2);
		keyboard2.addView(bt3);
		keyboard2.addView(bt4);
		keyboard2.addView(bt5);
		keyboard2.addView(bt6);
		keyboard2.addView(bt7);
		keyboard2.addView(bt8);
		keyboard2.addView(bt9);
		keyboard2.addView(elimina);
		keyboard2.addView(bt0);
		keyboard2.addView(enter);
		
		
		enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
				// The POST runs on an AsyncTask, and its onPostExecute handles the reply or the
				// failure on the UI thread.
				AsyncTask<Void, Void, String> request_searching_cliniconline = new AsyncTask<Void, Void, String>() {
						
					@Override
					protected String doInBackground(Void... params) {
						try {
							URL url = new URL(url_webcom_galratra);
			
							HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			
							// Form-encoded body: id_key is URL-encoded, option is always "cloud",
							// and the password is pin1 as typed, which holds only the keypad's
							// digit characters.
							String urlParameters = 	"id_key=" + URLEncoder.encode(id_key, "UTF-8")
													+ "&option=cloud"
													+ "&password=" + pin1;
								
							urlConnection.setRequestMethod("POST"); //setup connection
							urlConnection.setDoOutput(true); //setup connection
							DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream()); //setup connection
							wr.writeBytes(urlParameters); //write parameters to the request body
							wr.flush();
							wr.close();
			
							// getResponseCode sends the request; the status is only printed. For
							// an error status, getInputStream throws IOException, which the catch
							// below turns into "-1".
							int responseCode = urlConnection.getResponseCode(); //obtain response
			
							System.out.println("RESPONSE CODE IPM: " + responseCode);
							
							BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); //reading result
			
							String inputLine;
			
							// result is reset before reading so an earlier reply is not carried
							// over; lines are concatenated without separators.
							result = "";
			
							while ((inputLine = in.readLine()) != null) { //collect response lines into a string
								result += inputLine;
							} 
							in.close();
							urlConnection.disconnect();
			
						} catch (MalformedURLException e) {
							// "-1" is the failure marker that the click handler turns into the
							// no-connection toast.
							result = "-1";
							e.printStackTrace();
						} catch (IOException e) {
							result = "-1";
							e.printStackTrace();
						}
			
						return result;
					}
					
					@Override
					protected void onPostExecute(String reply) {
						response = reply;
						// The lazy group captures the text between the first opening tag and the closing
						// tag after it. For example, "<device_signature>ab12</device_signature>" gives y
						// "ab12". An empty element does not match, because + needs at least one character.
						Pattern pt = Pattern.compile("<device_signature>(.+?)</device_signature>");
				
						Matcher mc = pt.matcher(response);
				
						if(mc.find()) {
					
							y = mc.group(1);
					
							// Saving the unlock flag, together with the PIN stored in MyApplication below,
							// is what lets a later onCreate take the shortcut to ElencoUtenti.
							Utils.setUnlocked(getApplicationContext());
				
								Intent intent = new Intent(getApplicationContext(), ElencoUtenti.class);
								MyApplication my_app = (MyApplication) getApplication();
								my_app.setPin(pin1);
								my_app.setY(y);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						
						} else if(response.equals("-1"))  {
					
							// This branch is reached only when the reply has no signature, so a reply is
							// treated as a connection failure only when it is exactly "-1".
							Toast.makeText(activity, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					
						} else {
					
							// Any other reply counts as a wrong PIN, and the entry is cleared so the next
							// attempt starts empty.
							Toast.makeText(activity, getResources().getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
					
							pin1 = "";
							stars = "";
							tv2.setText("");
						}
					}
				};
				
				request_searching_cliniconline.execute();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.insert_pin, menu);
		return true;
	}
	
	/**
	 * Shared by all the keypad listeners: pin1 holds the typed digits, and stars holds one
	 * asterisk for each of them.
	 */
	String pin1 = "";
	TextView tv2;
	String stars = "";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back is consumed and ignored, so it cannot leave the PIN screen. Other keys return false
	    // without calling super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {        
	        return true;
	    }
	    return false;
	}

}
