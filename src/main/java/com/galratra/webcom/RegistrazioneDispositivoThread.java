/*
 * Posts the registration form over HTTPS and reduces the server's reply to a code. doInBackground
 * takes six strings in fixed order: URL, keycode, keypass, database, user code and device number.
 * It URL-encodes the last five as UTF-8, writes them as a form body and reads the whole reply into
 * result. A reply containing "register=true" in any case becomes "1", one containing
 * "register=false" becomes "0", and anything else, including a URL or network error, becomes "-1".
 */
package com.galratra.webcom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RegistrazioneDispositivoThread extends AsyncTask<String, Void, String>  {

	String keycode;
	String keypass;
	String database;
	String codice_utente;
	String device_number;
	String output = "";
	String result ="";
	
@Override
  protected String doInBackground(String... params) {	
	String url = params[0];
	    
	try {
		
		keycode = URLEncoder.encode(params[1], "UTF-8");
		keypass = URLEncoder.encode(params[2], "UTF-8");
		database = URLEncoder.encode(params[3], "UTF-8");
		codice_utente = URLEncoder.encode(params[4], "UTF-8");
		device_number = URLEncoder.encode(params[5], "UTF-8");
		 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
   
   try{
	   URL obj = new URL (url);
	   HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection ();
	   
	   
	   // The option field is fixed to register; the other values were already URL-encoded above.
	   String urlParameters = "keycode="+keycode+"&keypass="+keypass+"&option=register&user_code="+codice_utente+"&database="+database+"&device_number="+device_number;
	   
	   connection.setRequestMethod ("POST");
	   connection.setDoOutput(true);
	   DataOutputStream wr = new DataOutputStream(
			   connection.getOutputStream());
	   wr.writeBytes(urlParameters);
	   wr.flush();
	   wr.close();
	   
	   // Sends the request and waits for the status. For an error status, getInputStream throws an
	   // IOException, which ends as "-1" below.
	   int responseCode = connection.getResponseCode ();
	   System.out.println ("RESPONSE CODE RDT: "+responseCode);
	 

	  BufferedReader br = new BufferedReader(
			  new InputStreamReader((connection.getInputStream())));
	  
	  // Reset on each run; the lines are joined with no separator.
	  result = "";
	  String output;
	  while ((output = br.readLine()) != null) {
			result +=output;
	  }
	  br.close();
	  connection.disconnect();
  
   }catch (MalformedURLException e) {
	    e.printStackTrace ();
	    result="-1";
	} catch (IOException e) {
	    e.printStackTrace ();
	    result="-1";
	}
   
   System.out.println("LOG RDT result: "+result);
   
    // "register=true" is checked first, so a reply containing both markers gives "1".
    if( result.toLowerCase().contains("register=true") ) {
       result="1";
    }
    else {
        if( result.toLowerCase().contains("register=false")) {
        	result="0";
        }
        else {
        	result="-1";
        }
    }
    
	return result;
  }	
}
