/*
 * Fetches a cloud's settings from the server and checks whether a cloud address answers. The
 * constructors derive the device key and the server address. getXml posts the key, pin and cloud
 * name to that server and copies the url, database, device_status and url_website tags from the
 * reply into fields that the getters return. checkUrl posts the key and cloud name to a given
 * address and reports the HTTP outcome. Both calls run their request in an AsyncTask but block on
 * get(), so each returns only after the request ends. setCloud must come first, because cloud is
 * URL-encoded into both request bodies.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class ToolSet {
	public String cloud;
	public String url = "";
	public String url_website = "";
	public String database = "";
	public String device_status = "";
	public Context ctx;
	/**
	 * Server endpoint that getXml posts to, read once in the constructor.
	 */
	public String url_webcom_galratra;
	public String id_key;
	public String pin = "";
	public String xml;
	public Activity activity;
	public String checkUrl_result;
	
	public ToolSet(Context ctx) {
		this.ctx = ctx;
		
		// MD5 of device ID followed by activation date, computed once and sent as id_key by both
		// requests.
		id_key = Utils.md5(Utils.getDeviceID(ctx) + Utils.getActivationDate(ctx));
		url_webcom_galratra = Utils.getGalratraUrl(ctx);
	}

	/**
	 * Same as the one-argument constructor, but also stores the pin that getXml sends as password;
	 * the other constructor leaves pin as "".
	 */
	public ToolSet(Context ctx, String pin) {
		this.pin = pin;
		this.ctx = ctx;
		
		id_key = Utils.md5(Utils.getDeviceID(ctx) + Utils.getActivationDate(ctx));
		url_webcom_galratra = Utils.getGalratraUrl(ctx);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUrlWebsite(String url_website) {
		this.url_website = url_website;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getNotificationSound() {
		// Private "MY_PREFERENCES" store; gives "" when no sound has been saved.
		SharedPreferences sp = ctx.getSharedPreferences("MY_PREFERENCES", Activity.MODE_PRIVATE);
		String notification_sound = sp.getString("notification_sound", "");
		
		return notification_sound;
	}
	
	public String getUrl() {
		return url;
	}

	public String getUrlWebsite() {
		return url_website;
	}

	public String getDatabase() {
		return database;
	}

	public String getDeviceStatus() {
		return device_status;
	}

	public String getXml() {
		System.out.println("LOG ToolSet.java - getXml - line110");
	
		// The request runs on a worker thread, and task.get() below makes the caller wait for its
		// result.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			String result;
			@Override
			protected String doInBackground(Void... arg0) {
			try {
				URL url = new URL(url_webcom_galratra);
				
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				
				// Form-encoded body: id_key, option=cloud, password and cloud, with each variable
				// value URL-encoded as UTF-8.
				String data = "id_key=" + URLEncoder.encode(id_key, "UTF-8");
				data += "&option=" + "cloud";
				data += "&password=" + URLEncoder.encode(pin, "UTF-8");				
				data += "&cloud=" + URLEncoder.encode(cloud, "UTF-8");

				con.setRequestMethod("POST");
				con.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				
				//Get Response
				int response_code = con.getResponseCode();
				System.out.println("RESPONSE CODE GX: " + response_code);
				
				// Lines are joined with their line breaks dropped, so a tag split over lines still
				// matches the single-line (.+?) patterns below.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				 
				result = "";
				String input;
				while ((input = in.readLine()) != null) {
					result += input;
				}
				in.close();
				con.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// "-1" is the failure marker that getXml checks after get().
				result = "-1";
			} catch (IOException e1) {
				result = "-1";
				e1.printStackTrace();
			}
			return result;
		}};

		task.execute();
		
		try {
			xml = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// On failure the parsed fields keep their old values.
		if (xml.equals("-1"))
			return "-1";
		
		// url
		Pattern pattern = Pattern.compile("<url>(.+?)</url>");  
		Matcher matcher = pattern.matcher(xml);  
		if (matcher.find()) {
			url = "https://" + matcher.group(1);				
		}
		
		// database
		pattern = Pattern.compile("<database>(.+?)</database>");  
		matcher = pattern.matcher(xml);  
		if (matcher.find()) {
			database = matcher.group(1);	
		}
		
		// device_status
		pattern = Pattern.compile("<device_status>(.+?)</device_status>");  
		matcher = pattern.matcher(xml);  
		if (matcher.find()) {
			device_status = matcher.group(1);	
		}
		
		// url_website
		pattern = Pattern.compile("<url_website>(.+?)</url_website>");  
		matcher = pattern.matcher(xml);  
		if (matcher.find()) {
			url_website = matcher.group(1);	
		}
		
		// "1" is returned once a reply arrives, even if no tag matched.
		return "1"; 
	}
	
	/*
	 *  Returns "1" if the cloudcenter answers with HTTP status 200, "0" for any other status, "-1" on connection errors.
	 */
	public String checkUrl(String cloud_url) {
		System.out.println("LOG ToolsSet.java - checkUrl - line244 - CLOUD URL: " + cloud_url);
		  
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			// Stays "-1" unless a response code is read.
			String result = "-1";
			@Override
			protected String doInBackground(Void... arg0) {
				System.out.println("DBG ToolsSet.java line 257 ASYNCTASK STARTED RESULT: " + result);
				System.out.println("CLOUD: " + cloud);
			try {	
				URL url = new URL(cloud_url);
				
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				
				// Same body as getXml without the password, sent to the given address rather than
				// the server.
				String data = "id_key=" + URLEncoder.encode(id_key, "UTF-8");
				data += "&option=" + "cloud";
				data += "&cloud=" + URLEncoder.encode(cloud, "UTF-8");
				
				con.setRequestMethod("POST");
				con.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				
				//Get Response
				int response_code = con.getResponseCode();
				System.out.println("RESPONSE CODE CU: " + response_code);
				con.disconnect();
				
				System.out.println("DBG ToolsSet.java line 310 RESULT: " + result);
				
				// Only exactly 200 gives "1". For example, 204 or 500 gives "0".
				if (response_code == 200)
					result = "1";
				else
					result = "0";
			} catch (MalformedURLException e) {
				e.printStackTrace();
				result = "-1";
			} catch (IOException e1) {
				result = "-1";
				e1.printStackTrace();
			}
			System.out.println("DBG ToolsSet.java line 333 RESULT: " + result);
			return result;
		}};

		task.execute();

		try {
			// If get() throws, checkUrl_result keeps the value from an earlier call, or null
			// before the first one.
			checkUrl_result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		System.out.println("DBG CHECKURL RESULT: " + checkUrl_result);
		return checkUrl_result;
	}
}
