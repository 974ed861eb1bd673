/*
 * Static helpers that keep an Android app's settings in the private preferences file
 * "MY_PREFERENCES" and in two database helpers: Database, which holds app-wide values such as PIN,
 * lock state and notification settings, and DatabaseUtenti, which holds one row per user. Database
 * reads run in an AsyncTask. The caller then blocks in get() for the Cursor, reads one column from
 * the first row, and closes both. The static fields db, dbw and cursor carry those handles between
 * the task and the caller. Database writes are queued and not awaited. loadUser and saveUser copy
 * a user's profile between a DatabaseUtenti row and the preference keys, and the rest generate
 * hashed identifiers or measure the screen.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Every member is static and works on the Activity or Context the caller passes in. Many methods
 * come in Activity and Context overloads, and Java binds a call to the Activity overload whenever
 * the argument's static type is Activity, because that overload is the more specific one.
 */
public class Utils extends Activity {
	
	/**
	 * Assigned by each DatabaseUtenti task just before it opens the helper, and closed afterwards
	 * by the caller through this same field, so every call replaces the reference an earlier call
	 * left here.
	 */
	static DatabaseUtenti db;
	/**
	 * Same role as db, but for the Database helper used by the PIN, lock and notification-setting
	 * methods.
	 */
	static Database dbw;
	/**
	 * Holds the Cursor from the latest blocking read; the reading method closes it before it
	 * returns.
	 */
	static Cursor cursor;
	static Activity act;
	/**
	 * Rebuilt on each getCloudServersPlus call and copied into the array that method returns.
	 */
	static List<String> serverList;
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, two per digest byte. It returns "" only when the runtime offers no MD5
	 * algorithm. A null argument throws NullPointerException at getBytes.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Crea l'MD5 Digest
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	 
	        // Crea la stringa Hex
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF maps a negative byte into 0–255 before formatting, so byte -1
	            // becomes "ff" rather than the sign-extended "ffffffff".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // toHexString drops leading zeros, so byte 10 gives "a"; padding turns it into
	            // "0a" and keeps every byte exactly two characters wide.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Returns the literal "OK" when the PIN has 5 to 20 characters inclusive, otherwise a
	 * localized message, so callers must compare the result with "OK". For example, 4 characters
	 * give the too-short text, 20 give "OK" and 21 give the too-long text. A null PIN throws at
	 * length().
	 */
	public static String checkPin(String pin, Context ctx) {
		String ret = "OK";
		if(pin.length() < 5)
		{
			ret = ctx.getResources().getString(R.string.pin_must_be_at_least_5_characters);
		}
		else if(pin.length() > 20)
		{
			ret = ctx.getResources().getString(R.string.pin_must_be_less_than_or_equal_to_20_characters);
		}
		return ret;
	}
	
	public static void setIdSession(String id_session, Activity act)
	{
		// All preference accessors share this private file. commit() writes synchronously and its
		// boolean result is ignored.
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("id_session", id_session);
	    editor.commit();
	}
	
	/**
	 * Takes a Context rather than an Activity, so it also works from code without an Activity;
	 * getGalratraUrl reads the value back.
	 */
	public static void setGalratraUrl(String galratra_url, Context ctx)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("galratra_url", galratra_url);
	    editor.commit();
	}
	
	/**
	 * Stores the PIN in preferences, not in Database. Because Activity is a Context, a call whose
	 * second argument is typed Activity binds here, while getPin reads only from Database. To
	 * reach the database version, a caller must pass a reference typed Context.
	 */
	public static void setPin(String pin, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("pin", pin);
	    editor.commit();
	}
	
	public static void setNotificationSound(final String notisound, final Context ctx)
	{
		// The write happens on an AsyncTask background thread and this method returns at once, so
		// the caller gets no signal of completion or failure.
		new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
            	dbw = new Database(ctx);
        		dbw.open();
        		dbw.setNotificationSound(notisound);
        		dbw.close();
                return null;
            }
        }.execute();
	}
	
	/**
	 * Database-backed PIN write, read back by getPin; it runs in the background and is not
	 * awaited.
	 */
	public static void setPin(final String pin, final Context ctx)
	{
		new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
            	dbw = new Database(ctx);
        		dbw.open();
        		dbw.setPin(pin);
        		dbw.close();
                return null;
            }
        }.execute();
	}
	
	/**
	 * Records the unlocked state through Database on a background thread; checkUnlocked reads the
	 * column it affects.
	 */
	public static void setUnlocked(final Context ctx)
	{
		new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
            	dbw = new Database(ctx);
        		dbw.open();
        		dbw.setUnlocked();
        		dbw.close();
                return null;
            }
        }.execute();
	}
	
	/**
	 * Records the locked state through Database on a background thread and returns before the
	 * write runs.
	 */
	public static void setLocked(final Context ctx)
	{
		new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
            	dbw = new Database(ctx);
        		dbw.open();
        		dbw.setLocked();
                return null;
            }
        }.execute();
	}
	
	/**
	 * Stores the registration flag that verificaRegistrazione reads and that saveUser and loadUser
	 * carry between preferences and user rows.
	 */
	public static void setRegistered(String registered, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("registered", registered);
	    editor.commit();
	}
	
	/**
	 * Returns the stored "registered" value, or "" when none has been saved yet.
	 */
	public static String verificaRegistrazione(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("registered", "");
		return res;
	}
	
	/**
	 * Builds a 51-character seed from a 36-character random UUID and a 15-character local
	 * timestamp, then stores its 32-character MD5 hex under "device_id". Each call replaces the
	 * previous id with a new one.
	 */
	public static void createDeviceID(Activity act)
	{
		UUID uuid = UUID.randomUUID();
		// SimpleDateFormat uses the device's default time zone and locale here, so the timestamp
		// is local time.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		String nuovaStringa = uuid.toString() + df.format(date);
		String md5 = md5(nuovaStringa);
		
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("device_id", md5);
	    editor.commit();
	}
	
	/**
	 * Stores the current local time as text in the pattern yyyyMMdd_HHmmss under
	 * "activation_date"; getActivationDate returns it.
	 */
	public static void createActivationDate(Activity act)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		String nuovaStringa = df.format(date);
		
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("activation_date", nuovaStringa);
	    editor.commit();
	}
	
	/**
	 * Same as the Activity overload, for callers that hold only a Context.
	 */
	public static void createActivationDate(Context ctx)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		String nuovaStringa = df.format(date);
		
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("activation_date", nuovaStringa);
	    editor.commit();
	}
	
	/**
	 * Same UUID-plus-timestamp MD5 as createDeviceID, but the result is returned instead of
	 * stored, so nothing is persisted here.
	 */
	public static String createPassword()
	{
		UUID uuid = UUID.randomUUID();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		String nuovaStringa = uuid.toString() + df.format(date);
		String md5 = md5(nuovaStringa);
		return md5;
	}
	
	/**
	 * Identical to createPassword: a fresh 32-character hex string from a random UUID and the
	 * current second.
	 */
	public static String createKeycode()
	{
		UUID uuid = UUID.randomUUID();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date date = new Date();
		String nuovaStringa = uuid.toString() + df.format(date);
		String md5 = md5(nuovaStringa);
		return md5;
	}
	
	/**
	 * Differs from createPassword in two ways: the timestamp comes first and includes milliseconds
	 * (19 characters), and the UUID follows it.
	 */
	public static String createKeypass()
	{
		UUID uuid = UUID.randomUUID();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		Date date = new Date();
		String nuovaStringa = df.format(date) + uuid.toString();
		String md5 = md5(nuovaStringa);
		return md5;
	}
	
	/**
	 * Returns "" until setGalratraUrl has stored a value.
	 */
	public static String getGalratraUrl(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("galratra_url", "");
		return res;
	}
	
	/**
	 * Returns the current session id written by setIdSession or loadUser, or "" when none is set;
	 * saveUser compares it with the active user id.
	 */
	public static String getIdSession(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("id_session", "");
		return res;
	}
	
	/**
	 * Starts the query on an AsyncTask, then blocks the calling thread in get() until the Cursor
	 * arrives, so on the UI thread the screen waits for the database. The value comes from the
	 * first row's notification_connection_error column. If the read throws, for example on an
	 * empty result, the method returns "". Every Cursor-returning method below follows this fetch,
	 * block, read, close sequence.
	 */
	public static String getNotificationConnectionError(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  dbw = new Database(ctx);
	      		  dbw.open();
	      		  return dbw.getNotificationConnectionError();
	          }
	    }.execute();       
	    try {
			// get() wraps any exception thrown in doInBackground in ExecutionException; here it is
			// only logged.
			cursor = t.get();
			// A Cursor starts before its first row, so this move must happen before any getString.
			cursor.moveToFirst();
		} catch (InterruptedException e2) {
			System.out.println("InterruptedException");
			e2.printStackTrace();
		} catch (ExecutionException e2) {
			System.out.println("ExecutionException");
			e2.printStackTrace();
		}
		String res;
	    try
	    {
			// getColumnIndex returns -1 for an unknown column name, and the following getString
			// then fails into the catch, yielding "".
			int offsetColumn = cursor.getColumnIndex("notification_connection_error");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    // Closes the Database instance the task assigned to the shared dbw field, after the cursor
	    // that depends on it.
	    dbw.close();
		return res;
	}
	
	/**
	 * Queues the write of the connection-error setting and returns without waiting for it.
	 */
	public static void setNotificationConnectionError(final String notconnerror, final Context ctx)
	{
		new AsyncTask<Void, Void, Void>() {
	         protected Void doInBackground(Void... params) {
	        	 dbw = new Database(ctx);
	     		 dbw.open();
	     		 dbw.setNotificationConnectionError(notconnerror);
	     		 dbw.close();
	             return null;
	         }
	    }.execute();
	}
	
	/**
	 * Same blocking read as getNotificationConnectionError, taking the notification_sound column;
	 * returns "" when the read fails.
	 */
	public static String getNotificationSound(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  dbw = new Database(ctx);
	      		  dbw.open();
	      		  return dbw.getNotificationSound();
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("notification_sound");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    dbw.close();
		return res;
	}
	
	/**
	 * Returns the "paziente" preference, which loadUser fills from the user row's codice column;
	 * "" when unset.
	 */
	public static String getPaziente(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("paziente", "");
		return res;
	}
	
	public static String getPaziente(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("paziente", "");
		return res;
	}
	
	/**
	 * Reads the PIN kept by Database, the store written by setPin(String, Context). A PIN saved
	 * through the Activity overload lives only in preferences and does not appear here.
	 */
	public static String getPin(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  dbw = new Database(ctx);
	      		  dbw.open();
	      		  return dbw.getPin();
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("pin");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    dbw.close();
		return res;
	}
	
	/**
	 * Returns the unlocked column as stored text, or "" on failure. The actual values come from
	 * Database's setUnlocked and setLocked.
	 */
	public static String checkUnlocked(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  dbw = new Database(ctx);
	      		  dbw.open();
	      		  return dbw.checkUnlocked();
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("unlocked");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    dbw.close();
		return res;
	}
	
	/**
	 * Returns the stored device number, or "" when none is saved; the Context overload below reads
	 * the same key.
	 */
	public static String getDeviceNumber(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("device_number", "");
		return res;
	}
	
	public static String getDeviceNumber(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("device_number", "");
		return res;
	}
	
	/**
	 * Returns the id created by createDeviceID, or "" before it has run.
	 */
	public static String getDeviceID(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("device_id", "");
		return res;
	}
	
	public static String getActivationDate(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("activation_date", "");
		return res;
	}
	
	/**
	 * Returns the "nome" preference; loadUser sets it from the user row and saveUser writes it
	 * back.
	 */
	public static String getNome(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("nome", "");
		return res;
	}
	
	public static String getNome(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("nome", "");
		return res;
	}
	
	/**
	 * Returns the "cliniconline" preference, which maps to the user row's server column in
	 * loadUser and saveUser.
	 */
	public static String getCliniconline(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("cliniconline", "");
		return res;
	}
	
	public static String getPassword(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("password", "");
		return res;
	}
	
	/**
	 * Reads the device_status key; both setDeviceStatus overloads write to it.
	 */
	public static String getDeviceStatus(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("device_status", "");
		return res;
	}
	
	public static void setDeviceStatus(String device_status, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("device_status", device_status);
	    editor.commit();
	}
	
	public static void setDeviceStatus(String device_status, Context ctx)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("device_status", device_status);
	    editor.commit();
	}
	
	/**
	 * Stores the per-user url that saveUser copies into the active user's row.
	 */
	public static void setUrl(String url, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("url", url);
	    editor.commit();
	}
	
	public static void setUrlWebsite(String url_website, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("url_website", url_website);
	    editor.commit();
	}
	
	public static void setDeviceNumber(String device_number, Context ctx)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("device_number", device_number);
	    editor.commit();
	}
	
	public static void setNome(String nome, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("nome", nome);
	    editor.commit();
	}
	
	public static void setPaziente(String paziente, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("paziente", paziente);
	    editor.commit();
	}
	
	public static void setCliniconline(String cliniconline, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("cliniconline", cliniconline);
	    editor.commit();
	}
	
	/**
	 * Stores the per-user "database" value; it is a preference string copied to and from the user
	 * row and does not select a database helper.
	 */
	public static void setDatabase(String database, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("database", database);
	    editor.commit();
	}
	
	/**
	 * Keycode preference, part of the profile that loadUser and saveUser move to and from the user
	 * row; createKeycode can generate a value for it.
	 */
	public static void setKeycode(String keycode, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("keycode", keycode);
	    editor.commit();
	}
	
	public static String getKeycode(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("keycode", "");
		return res;
	}
	
	public static String getKeycode(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("keycode", "");
		return res;
	}
	
	/**
	 * Keypass preference, moved with the profile like keycode; createKeypass can generate a value
	 * for it.
	 */
	public static void setKeypass(String keypass, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("keypass", keypass);
	    editor.commit();
	}
	
	public static String getKeypass(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		String res = settings.getString("keypass", "");
		return res;
	}
	
	public static String getUrl(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("url", "");
		return res;
	}
	
	public static String getUrlWebsite(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("url_website", "");
		return res;
	}
	
	public static String getDatabase(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("database", "");
		return res;
	}
	
	/**
	 * On API 13 (HONEYCOMB_MR2) and later, Display.getSize supplies the width. Older devices use
	 * the deprecated getWidth, whose warning the annotation silences. The result is in physical
	 * pixels of the default display.
	 */
	@SuppressWarnings("deprecation")
	public static int getWidth(Activity act)
	{
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    display.getSize(size);
		    width = size.x;
		} else {
		    width = display.getWidth();  // Deprecated
		}
		return width;
	}
	
	/**
	 * Height counterpart of getWidth, with the same version split and pixel units.
	 */
	@SuppressWarnings("deprecation")
	public static int getHeight(Activity act)
	{
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    display.getSize(size);
		    height = size.y;
		} else {
		    height = display.getHeight();  // Deprecated
		}
		return height;
	}
	
	/**
	 * Converts the display width to density-independent pixels by dividing widthPixels by the
	 * density factor and rounding. For example, 1080 px at density 3.0 gives 360, and 720 px at
	 * 1.5 gives 480.
	 */
	public static int getRealWidth(Activity act)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		int width = metrics.widthPixels;
		// Dividing the int by the float density gives float division, and Math.round(float)
		// returns an int.
		int dp_width = Math.round(width/logicalDensity);
		return dp_width;
	}
	
	/**
	 * Height in density-independent pixels; for example, 1920 px at density 3.0 gives 640.
	 */
	public static int getRealHeight(Activity act)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		int height = metrics.heightPixels;
		int dp_height = Math.round(height/logicalDensity);
		return dp_height;
	}
	
	public static void setAutoUpdate(String autoupdate, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("autoupdate", autoupdate);
	    editor.commit();
	}
	
	/**
	 * Returns the autoupdate flag as stored, or "" when it was never set.
	 */
	public static String checkAutoUpdate(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("autoupdate", "");
		return res;
	}
	
	/**
	 * Stored under the key "xmlStatus"; the user row's column is named xmlstatus, and loadUser and
	 * saveUser translate between the two.
	 */
	public static void setXmlStatus(String xmlStatus, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("xmlStatus", xmlStatus);
	    editor.commit();
	}
	
	public static String checkXmlStatus(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("xmlStatus", "");
		return res;
	}
	
	// Retrieve active user's id
	public static String getActiveUserId(final Activity act)
	{
		// Asks DatabaseUtenti for the active user and returns that row's _id as text, or "" when
		// there is none or the read fails.
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  return db.getActiveUser();
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("_id");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    db.close();
		return res;
	}
	
	// Retrieve user's id
	public static String getUserId(final String codice, final String server, final Activity act)
	{
		// Looks up the row matching codice and server and returns its _id as text, or "" when no
		// row matches or the read fails.
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  return db.getUserId(codice, server);
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("_id");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    db.close();
		return res;
	}
	
	// Save data of active user
	public static void saveUser(String at_id, final Activity act)
	{
		// Copies the profile from preferences into row at_id, but only when the row DatabaseUtenti
		// marks active has the same id as the id_session preference. getActiveUserId blocks the
		// caller during that check.
		System.out.println("LOG ACTIVE USER: "+at_id);
		System.out.println("LOG ID_SESSION: "+getIdSession(act));
		if(getActiveUserId(act).equals(getIdSession(act)))
		{
			// The ten values are read now, on the calling thread, and captured as finals, so the
			// row receives them as they stood at call time even if preferences change before the
			// task runs.
			final String nome = getNome(act);
			final String codice = getPaziente(act);
			final String server = getCliniconline(act);
			final String url = getUrl(act);
			final String database = getDatabase(act);
			final String keycode = getKeycode(act);
			final String keypass = getKeypass(act);
			final String registered = verificaRegistrazione(act);
			final String xmlstatus = checkXmlStatus(act);
			final String url_website = getUrlWebsite(act);
			new AsyncTask<String, Void, Void>() {
		         protected Void doInBackground(String... param) {
		        	 // at_id is parsed on the background thread, so a non-numeric id fails there,
		        	 // not in this method.
		        	 long id = Long.parseLong(param[0]);
		        	 db = new DatabaseUtenti(act);
		     		 db.open();
		     		 db.updateUser(id, nome, codice, server, url, database,
		     				 keycode, keypass, registered, xmlstatus, url_website);
		             return null;
		         }
		    }.execute(at_id);
		}
		else
		{
			System.out.println("LOG: saveUser() non eseguita");
		}
	}
	
	// Load data of specified user
	public static void loadUser(String id, final Activity act)
	{
		// Copies one DatabaseUtenti row into preferences, mirroring saveUser's mapping (codice to
		// paziente, server to cliniconline, xmlstatus to xmlStatus). It makes id the session id
		// and finally marks the row active.
		System.out.println("LOG loadUser");
		AsyncTask<String, Void, Cursor> t = new AsyncTask<String, Void, Cursor>() {
	          protected Cursor doInBackground(String... param) {
	        	  long id = Long.parseLong(param[0]);
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  return db.getOneUser(id);
	          }
	    }.execute(id);       
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
	    String db_nome;
	    String db_codice;
	    String db_server;
	    String db_url;
	    String db_database;
	    String db_keycode;
	    String db_keypass;
	    String db_registered;
	    String db_xmlstatus;
	    String db_url_website;
	    try
	    {
			// All ten columns are read before any preference is written, so if any read fails the
			// catch runs and the preferences remain unchanged.
			int offsetColumn = cursor.getColumnIndex("nome");
			db_nome = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("codice");
			db_codice = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("server");
			db_server = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("url");
			db_url = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("database");
			db_database = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("keycode");
			db_keycode = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("keypass");
			db_keypass = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("registered");
			db_registered = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("xmlstatus");
			db_xmlstatus = cursor.getString(offsetColumn);
			offsetColumn = cursor.getColumnIndex("url_website");
			db_url_website = cursor.getString(offsetColumn);
			// Setting id_session to this row keeps the later saveUser check, active id equal to
			// session id, true once setActiveUser has completed.
			setIdSession(id, act);
			setNome(db_nome, act);
			setPaziente(db_codice, act);
			setCliniconline(db_server, act);
			setUrl(db_url, act);
			setDatabase(db_database, act);
			setKeycode(db_keycode, act);
			setKeypass(db_keypass, act);
			setRegistered(db_registered, act);
			setXmlStatus(db_xmlstatus, act);
			setUrlWebsite(db_url_website, act);
			cursor.close();
			db.close();
			// Runs after the cursor and database are closed, and is itself asynchronous, so the
			// active flag may change after loadUser has returned.
			setActiveUser(id, act);
	    }
		catch(Exception e)
		{
			// On failure no preference is stored and the active user is left as it was.
			System.out.println("Exception");
			cursor.close();
			db.close();
		}
		
	}
	
	/**
	 * Marks row id active on a background thread; the caller does not wait.
	 */
	public static void setActiveUser(String id, final Activity act)
	{
		new AsyncTask<String, Void, Void>() {
	         protected Void doInBackground(String... param) {
	        	 long id = Long.parseLong(param[0]);
	        	 db = new DatabaseUtenti(act);
	     		 db.open();
	     		 db.setActiveUser(id);
	             return null;
	         }
	    }.execute(id);
	}
	
	/**
	 * Clears the active mark of one row on a background thread, with the id parsed there.
	 */
	public static void setNoActiveUser(String id, final Activity act)
	{
		new AsyncTask<String, Void, Void>() {
	         protected Void doInBackground(String... param) {
	        	 long id = Long.parseLong(param[0]);
	        	 db = new DatabaseUtenti(act);
	     		 db.open();
	     		 db.setNoActiveUser(id);
	             return null;
	         }
	    }.execute(id);
	}
	
	/**
	 * Returns "1" as soon as the task is queued, before the update has run, so the value does not
	 * reflect the update's outcome.
	 */
	public static String setNoActiveAllUsers(final Activity act)
	{
		new AsyncTask<Void, Void, Void>() {
	         protected Void doInBackground(Void... params) {
	        	 db = new DatabaseUtenti(act);
	     		 db.open();
	     		 db.setNoActiveAllUsers();
	             return null;
	         }
	    }.execute();
	    return "1";
	}
	
	/**
	 * Returns the notification column of row id. Unlike the other readers it has no catch around
	 * the column read, so a failed read throws to the caller.
	 */
	public static String checkNotification(String id, final Activity act)
	{
		AsyncTask<String, Void, Cursor> t = new AsyncTask<String, Void, Cursor>() {
	          protected Cursor doInBackground(String... param) {
	        	  long id = Long.parseLong(param[0]);
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  return db.getOneUser(id);
	          }
	    }.execute(id);       
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
	    String db_notification;
		int offsetColumn = cursor.getColumnIndex("notification");
		db_notification = cursor.getString(offsetColumn);
		cursor.close();
		db.close();
		return db_notification;
	}
	
	/**
	 * Resets the notification value of row id in the background; the Context overload below does
	 * the same without an Activity.
	 */
	public static void resetNotification(String id, final Activity act)
	{
		new AsyncTask<String, Void, Void>() {
         protected Void doInBackground(String... param) {
        	 long id = Long.parseLong(param[0]);
        	 db = new DatabaseUtenti(act);
     		 db.open();
     		 db.resetNotification(id);
             return null;
         }
	    }.execute(id);
	}
	
	public static void resetNotification(String id, final Context ctx)
	{
		new AsyncTask<String, Void, Void>() {
         protected Void doInBackground(String... param) {
        	 long id = Long.parseLong(param[0]);
        	 db = new DatabaseUtenti(ctx);
     		 db.open();
     		 db.resetNotification(id);
             return null;
         }
	    }.execute(id);
	}
	
	/**
	 * Sets the notification value of row id on a background thread; the Context overload is
	 * identical.
	 */
	public static void setNotification(String id, final Activity act)
	{
		new AsyncTask<String, Void, Void>() {
         protected Void doInBackground(String... param) {
        	 long id = Long.parseLong(param[0]);
        	 db = new DatabaseUtenti(act);
     		 db.open();
     		 db.setNotification(id);
             return null;
         }
	    }.execute(id);
	}
	
	public static void setNotification(String id, final Context ctx)
	{
		new AsyncTask<String, Void, Void>() {
         protected Void doInBackground(String... param) {
        	 long id = Long.parseLong(param[0]);
        	 db = new DatabaseUtenti(ctx);
     		 db.open();
     		 db.setNotification(id);
             return null;
         }
	    }.execute(id);
	}
	
	/**
	 * Records a notification error for row id through DatabaseUtenti and returns before the write
	 * runs.
	 */
	public static void setNotificationError(String id, final Context ctx)
	{
		new AsyncTask<String, Void, Void>() {
         protected Void doInBackground(String... param) {
        	 long id = Long.parseLong(param[0]);
        	 db = new DatabaseUtenti(ctx);
     		 db.open();
     		 db.setNotificationError(id);
             return null;
         }
	    }.execute(id);
	}
	
	/**
	 * Returns two localized option labels followed by each row's server value in cursor order. For
	 * example, three rows give an array of five, with the servers at indexes 2 to 4.
	 */
	public static String[] getCloudServersPlus(final Activity act)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  return db.getCloudServers();
	          }
	    }.execute();    
	    
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
	    
	    try
	    {
			serverList = new ArrayList<String>();
			serverList.add(act.getResources().getString(R.string.show_all_cloud_servers));
			serverList.add(act.getResources().getString(R.string.show_cloud_servers_with_notifications));
			// Walks getCount rows from the first with moveToNext. If a read throws midway, the
			// labels and servers gathered so far are still returned.
			for(int i=0;i<cursor.getCount();i++)
			{
				int offsetColumn = cursor.getColumnIndex("server");
				String server = cursor.getString(offsetColumn);
				serverList.add(server);
				cursor.moveToNext();
			}
	    }
		catch(Exception e)
		{
			
		}
	    cursor.close();
	    db.close();
	    String[] arrayResult = serverList.toArray(new String[serverList.size()]);
	    return arrayResult;
	}
	
	/**
	 * Parses the id on the calling thread, so a non-numeric id throws NumberFormatException here
	 * before any task starts, unlike the other id-taking methods, which parse in the background.
	 */
	public static void removeUser(final String at_id, final Activity act)
	{
		final long long_id = Long.parseLong(at_id);
		new AsyncTask<Void, Void, Void>() {
	         protected Void doInBackground(Void... params) {
	        	 db = new DatabaseUtenti(act);
	     		 db.open();
	     		 db.deleteUser(long_id);
	     		 db.close();
	             return null;
	         }
	    }.execute();
	}
	
	/**
	 * Returns the _id of the first row from getAllUsers(null), or "" when there are no users;
	 * which row comes first is decided by getAllUsers.
	 */
	public static String getFirstUserId(final Activity act)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(act);
	      		  db.open();
	      		  String orderBy = null;
	      		  return db.getAllUsers(orderBy);
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("_id");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
		cursor.close();
		db.close();
		return res;
	}
	
	/**
	 * Blocks until the query finishes and returns its row count, which is 0 when no user is
	 * stored.
	 */
	public static int countUsers(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(ctx);
	      		  db.open();
	      		  String orderBy = null;
	      		  return db.getAllUsers(orderBy);
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		int res;
	    res = cursor.getCount();
	    cursor.close();
	    db.close();
		return res;
	}
	
	/**
	 * Returns "1" if at least one row has both the given codice and server, otherwise "0"; the
	 * values are embedded as text in the where clause passed to getAllUsers.
	 */
	public static String checkUser(final String codice, final String server, final Context ctx)
	{
		String res;
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  db = new DatabaseUtenti(ctx);
	      		  db.open();
	      		  // Escape single quotes so the values stay inside the SQL literals
	      		  String safeCodice = String.valueOf(codice).replace("'", "''");
	      		  // Doubling each quote turns a'b into a''b, which SQL reads back as a'b; a null
	      		  // argument becomes the text "null".
	      		  String safeServer = String.valueOf(server).replace("'", "''");
	      		  String where = "codice='"+safeCodice+"' AND server='"+safeServer+"'";
	      		  return db.getAllUsers(where);
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		int num;
	    num = cursor.getCount();
	    cursor.close();
	    db.close();
	    // The count is taken and both handles are closed before the comparison, so only the flag
	    // leaves this method.
	    if(num > 0)
	    {
	    	res = "1";
	    }
	    else
	    {
	    	res = "0";
	    }
		return res;
	}
	
	/**
	 * Returns the error count as text read from notification_error_count, not as a number, or ""
	 * when the read fails; callers must parse it.
	 */
	public static String getNotificationErrorCount(final Context ctx)
	{
		AsyncTask<Void, Void, Cursor> t = new AsyncTask<Void, Void, Cursor>() {
	          protected Cursor doInBackground(Void... params) {
	        	  dbw = new Database(ctx);
	      		  dbw.open();
	      		  return dbw.getNotificationErrorCount();
	          }
	    }.execute();   
	    try {
			cursor = t.get();
			cursor.moveToFirst();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException");
			e.printStackTrace();
		} catch (ExecutionException e) {
			System.out.println("ExecutionException");
			e.printStackTrace();
		}
		String res;
	    try
	    {
			int offsetColumn = cursor.getColumnIndex("notification_error_count");
			res = cursor.getString(offsetColumn);
	    }
		catch(Exception e)
		{
			System.out.println("Exception");
			res = "";
		}
	    cursor.close();
	    dbw.close();
		return res;
	}
	
	/**
	 * Queues the write of the error count, passed as text, and returns without waiting.
	 */
	public static void setNotificationErrorCount(final String notification_error_count, final Context ctx)
	{
		new AsyncTask<Void, Void, Void>() {
	         protected Void doInBackground(Void... params) {
	        	 dbw = new Database(ctx);
	     		 dbw.open();
	     		 dbw.setNotificationErrorCount(notification_error_count);
	             return null;
	         }
	    }.execute();
	}
	
	/**
	 * Returns the stored QR code string, or "" when none is saved.
	 */
	public static String getQRCode(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("qrcode", "");
		return res;
	}
	
	public static void setQRCode(String qrcode, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("qrcode", qrcode);
	    editor.commit();
	}
	
	/**
	 * Returns the webcomto_ok preference, or "" when unset; setWebcomtoOk writes it.
	 */
	public static String getWebcomtoOk(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("webcomto_ok", "");
		return res;
	}
	
	public static void setWebcomtoOk(String webcomto_ok, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("webcomto_ok", webcomto_ok);
	    editor.commit();
	}
	
	/**
	 * Returns the webcomto_started preference, or "" when unset.
	 */
	public static String getWebcomtoStarted(Activity act)
	{
		SharedPreferences settings = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		String res = settings.getString("webcomto_started", "");
		return res;
	}
	
	public static void setWebcomtoStarted(String webcomto_started, Activity act)
	{
		SharedPreferences.Editor editor = act.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putString("webcomto_started", webcomto_started);
	    editor.commit();
	}
	
	/**
	 * Current time in milliseconds since the epoch.
	 */
	public static long getTime() {
	    return new GregorianCalendar().getTimeInMillis();
	}
	
	/**
	 * Returns 0 when no beep time has been saved. The key is stored with putLong, so it must be
	 * read as a long; a string stored under the same key would make getLong throw
	 * ClassCastException.
	 */
	public static long getBeepTime(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
		
		long res = settings.getLong("beep_time", 0);
		return res;
	}
	
	/**
	 * Stores beep_time as a long, matching the getLong read in getBeepTime.
	 */
	public static void setBeepTime(long beep_time, Context ctx)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit();
	    editor.putLong("beep_time", beep_time);
	    editor.commit();
	}
	
}
