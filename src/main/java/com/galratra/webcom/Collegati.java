/*
 * Shows a server page in a WebView by POSTing form-encoded credentials from Utils to a stored URL,
 * and offers menu actions around it. onCreate checks the PIN and user id, then starts a
 * check_cliniconline request. Unless that request returns "0", its onPostExecute loads the page,
 * launches the asynchronous webrtc_check, and schedules WebcomService through AlarmManager when
 * that service is not running; the webrtc_check answer, kept in webrtc_possibile, drives
 * onPrepareOptionsMenu. Menu handlers and aggiorna run further requests and block on get() for
 * their string results. onActivityResult completes two flows started here: request code 0 from the
 * QR reader leads to an autologin request, and INPUT_FILE_REQUEST_CODE returns the picked file to
 * the callback stored by GeoWebChromeClient.
 */
package com.galratra.webcom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class Collegati extends Activity {

	private static final String TAG = MainActivity.class.getSimpleName();
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Request code that onShowFileChooser passes to startActivityForResult and that
	 * onActivityResult matches on Lollipop and newer; being 1, it stays apart from request code 0,
	 * which the QR reader uses.
	 */
	private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Read by onActivityResult as the file result when the chooser returns a null intent and this
     * path is non-null.
     */
    private String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending WebView upload callback: set in onShowFileChooser and cleared once onActivityResult
	 * has delivered a value, so at most one chooser request is tracked at a time.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	
	private WebView webView;
    private WebSettings webSettings;
    Handler mHandler;
    ConnectivityManager cm;
	
    Intent intent_ofw;
    Intent intent_qrcode_reader;
    String action_ofw;
    String type_ofw;
    InputStream is;
    AsyncTask<Void,Void,Void> at;
    Runnable runnable;
	/**
	 * Read from MyApplication in onCreate and appended to the keypass before every md5 in this
	 * class; it stays empty until onCreate runs.
	 */
	String y = ""; 
	/**
	 * Alias of this activity, used as the Context where code runs inside anonymous classes or menu
	 * branches.
	 */
	Activity activity = this;
	/**
	 * Shared by the webrtc and website menu branches to hold the last blocking task result; if
	 * get() throws, the value from an earlier menu action is what gets tested.
	 */
	String result="";
	String pre;
	WebView wv;
	Handler handler = new Handler();
	int pid = android.os.Process.myPid();
	/**
	 * Set to "1" or "0" by the webrtc_check callback in onCreate and read in onPrepareOptionsMenu;
	 * it starts empty, so the webrtc item stays hidden until the check reports "1".
	 */
	public String webrtc_possibile = "";

    private Uri mCapturedImageURI = null;
   
    /**
     * Each run logs whether the active network is available and connected, then reposts itself on
     * mHandler 60 000 ms later, so once posted it repeats every minute until removed; mHandler
     * must be set before it runs.
     */
    private final Runnable m_Runnable = new Runnable() {
        public void run() {            
            cm = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo() is null when no network is active, so that test comes first
            // and the later calls only run when a network exists.
            if ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected())) {
            	System.out.println("LOG AUTOUPDATE");
            } else {
                System.out.println("LOG: NO CONNECTION");
            }
            mHandler.postDelayed(m_Runnable, 60 * 1000);
        }
    };

    String file_base64 = "";
    String file_name = "";
    long file_size = 0L;
    
    /**
     * Walks every running service ActivityManager reports and compares class names with
     * WebcomService; onCreate uses the answer to decide whether to schedule the repeating alarm.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WebcomService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
	
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("LOG: ONPAUSE");
	}

	@Override
	protected void onStart() {
        super.onStart();
        System.out.println("LOG T1: onStart");
	}

	/**
	 * Sets up the screen, runs the startup checks, then defers the page load and service
	 * scheduling to the callback of a background request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collegati);

		// setupActionBar turns the up indicator on; the later setDisplayHomeAsUpEnabled(false)
		// overrides it, leaving only the clickable home button.
		setupActionBar();
		System.out.println("LOG T1 PID: "+pid);
		y = ((MyApplication)this.getApplication()).getY();
		
		// Portrait is locked only when both values are under 1024; for example 600x1000 is locked,
		// while 720x1280 may rotate because the height reaches 1024.
		if (Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}
		
		
		// With no PIN stored, InsertPin is started on top, but onCreate does not return, so the
		// rest of setup and the page load still happen underneath.
		if (((MyApplication)this.getApplication()).getPin()==null){		
			startActivity( new Intent(activity, InsertPin.class));	
    		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);		
		}
		
		String active_userid = Utils.getActiveUserId(this);
		System.out.println("LOG ACTIVE USER: "+active_userid);
		String idsession = Utils.getIdSession(this);
		System.out.println("LOG ID_SESSION: "+idsession);
		// A mismatch between the active user id and the session id only shows a toast; loading
		// continues with the stored credentials.
		if (!active_userid.equals(idsession)){
			Toast toast = Toast.makeText(this, getResources().getString(R.string.userid_inconsistent), Toast.LENGTH_LONG);
			toast.show();
		}		
		
        Utils.resetNotification(Utils.getActiveUserId(this), this);            		
                		            	                        		            
        ActionBar actionBar = getActionBar();
		actionBar.setTitle(Utils.getCliniconline(this));		
		actionBar.setDisplayHomeAsUpEnabled(false);         // Disable the "home" button in the corner.
		actionBar.setHomeButtonEnabled(true);               // Keep the "home" button clickable.

        // This first request, given "check_cliniconline" and the base URL, gates everything that
        // follows: the code below runs in onPostExecute on the UI thread after the request has
        // finished.
        new CustomThread(getApplicationContext()) {
        @Override
        protected void onPostExecute(String task) {
   			// A "0" result sends the user to MainActivity and returns before the page, the webrtc
   			// check and the alarm are set up.
   			if (task=="0"){	
   				startActivity( new Intent(Collegati.this, MainActivity.class));		    	
   				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
   		        return;
   			}
    	
    	try{    	
	    	String url_ = Utils.getUrl(Collegati.this);
			String user_ = Utils.getPaziente(Collegati.this);
			String database_=Utils.getDatabase(Collegati.this);
			// md5 of the stored keypass with y appended; the same value is sent as keypass in the
			// POST body below.
			String passkey_= Utils.md5(Utils.getKeypass(Collegati.this)+y);
			String keycode_=Utils.getKeycode(Collegati.this);
			String device_number_=Utils.getDeviceNumber(Collegati.this);	
		    // The nested webrtc_check request runs without blocking; its callback records "1" for
		    // a "1" result and "0" for anything else, then calls invalidateOptionsMenu so
		    // onPrepareOptionsMenu reapplies the webrtc item's visibility.
		    new CustomThread() {
		    @Override
		    protected void onPostExecute(String result) {
		    	System.out.println("WEBRTC_CHECK_RESULT_TRY: "+result);
		
		    if (result.equals("1")){
		     	webrtc_possibile = "1";
		    }else{
		      	webrtc_possibile = "0";
		    }
		    invalidateOptionsMenu();
		    }}.execute("webrtc_check", url_, user_,database_,passkey_,keycode_,device_number_);
		    
    	} catch (Exception e) {	    	
		}
    	
    	wv = (WebView) findViewById(R.id.webView1);
    	wv.setWebViewClient(new WebViewClient()); 
    	
    	String option="";
    	// getExtras() returns null when the launching intent carries no extras; the exception this
    	// causes is caught, so option falls back to empty.
    	try {    		
    		option=(String) getIntent().getExtras().get("option");    		
    	}catch (Exception e) {
    		System.out.println("LOG: option not found");
    		option="";
    	}
    	String postData = null; 
		try {    	
			// For "send_file" the body already prepared in MyApplication is posted unchanged;
			// otherwise a fresh form body is built from stored credentials and screen size.
			if (option.equals("send_file")){  
				postData = ((MyApplication)Collegati.this.getApplication()).getPostData(); 
				System.out.println("LOG option: "+option);
			}else{
	           	// Each value is URL-encoded in UTF-8 so an & or = inside a stored value cannot
	           	// split the form fields; for example a user code "a&b" is sent as "a%26b".
	           	postData =  "user_code=" + URLEncoder.encode(Utils.getPaziente(Collegati.this), "UTF-8") +
	 						"&database=" + URLEncoder.encode(Utils.getDatabase(Collegati.this), "UTF-8") +
	 						"&device_number=" + URLEncoder.encode(Utils.getDeviceNumber(Collegati.this), "UTF-8") +
	 						"&keycode=" + URLEncoder.encode(Utils.getKeycode(Collegati.this), "UTF-8") +
	 						"&keypass="+ URLEncoder.encode(Utils.md5(Utils.getKeypass(Collegati.this)+y), "UTF-8") +
	 						"&client_width="+ URLEncoder.encode(Integer.toString(Utils.getWidth(Collegati.this)), "UTF-8") +
		    				"&client_height="+ URLEncoder.encode(Integer.toString(Utils.getHeight(Collegati.this)), "UTF-8");				  			

			}
	
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} 
		   		
		// postUrl loads the URL with the bytes as an application/x-www-form-urlencoded POST body;
		// the stored post data is cleared right after so a later start does not resend it.
		wv.postUrl(Utils.getUrl(Collegati.this), postData.getBytes());
		
		((MyApplication)Collegati.this.getApplication()).setPostData("");
		
		
		wv.getSettings().setJavaScriptEnabled(true); 
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wv.getSettings().setSupportMultipleWindows(false);    
		wv.getSettings().setGeolocationEnabled(true);
		// Used to decode pages that do not declare their own charset.
		wv.getSettings().setDefaultTextEncodingName("ISO-8859-1");
		
		
		// This client grants geolocation prompts and opens the system picker for file inputs.
		wv.setWebChromeClient(new GeoWebChromeClient());

		// With LOAD_NO_CACHE every load goes to the network, so a reload always reflects the
		// server's current state.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setAllowFileAccess(true);
		
		// The alarm is scheduled only when WebcomService is not running: it first fires now and
		// then every 60 000 ms (60 * 1000 * 1), starting the service with y as an extra, and
		// setAutoUpdate records "1".
		if (!isMyServiceRunning()){
    		Calendar cal = Calendar.getInstance();
        	Intent intent = new Intent(Collegati.this, WebcomService.class);
        	intent.putExtra("y",y);
        	PendingIntent pintent = PendingIntent.getService(Collegati.this, 0, intent, 0);
        	AlarmManager alarm = (AlarmManager)getSystemService(Activity.ALARM_SERVICE);
        	alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),(60 * 1000* 1) , pintent);
        	Utils.setAutoUpdate("1",Collegati.this);														    
		}    	
		
	}}.execute("check_cliniconline",Utils.getUrl(this));
	}
	
	/**
	 * Declared as an inner class so it can reach the activity's mFilePathCallback and call
	 * startActivityForResult on it.
	 */
	public class GeoWebChromeClient extends WebChromeClient { 
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		        // Grants every requesting origin; the third argument false means the grant is not
		        // retained, so WebView asks again on later requests.
		        callback.invoke(origin, true, false);
		    }

		@Override
		public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier chooser is answered with null before being
            // replaced, so that earlier upload request is closed.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
    
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
    
            // An empty array means the chooser offers no extra initial intents beyond the content
            // pickers.
            Intent[] intentArray = new Intent[0];
    
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
    
            Collegati.this.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    
            // Returning true tells WebView this client will answer the callback, which
            // onActivityResult does.
            return true;
        }

	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {

		// getActionBar() is only available from Honeycomb on, so the call is guarded by the SDK
		// level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	/**
	 * Only inflates the items; their visibility is decided in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.collegati, menu);
		return true;
	}

    /**
     * Several branches call get() on their background task, which blocks the UI thread until the
     * request finishes, then act on the returned string; unlisted item ids fall through to the
     * superclass.
     */
    @Override
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	String code="";
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.utenti: {
            		Intent intent = new Intent(this, ElencoUtenti.class);
	            	// CLEAR_TOP finishes any activities above an existing ElencoUtenti in the task
	            	// instead of stacking a second copy.
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			            	
	        	    startActivity(intent);
    		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);			            	    			            	
    	            return true;
            }
            case R.id.action_settings: {
            		Intent intent = new Intent(this, Configurazione.class);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			            	
	        	    startActivity(intent);
    		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);			            	    			            	
    	            return true;    			            	                
            }
	        // Starts QRCodeReader with request code 0; the scanned value comes back through
	        // onActivityResult, which sends it in an autologin request.
	        case R.id.autologin:
	        		intent_qrcode_reader = new Intent(this, QRCodeReader.class);
	        		startActivityForResult(intent_qrcode_reader, 0);   	           
	        	    return true;    			            	                			            		
	        // Only "1" counts as success; "0" and any other result show the same failure toast.
	        case R.id.autologout: {
	                AsyncTask<String,Void,String> task = new CustomThread()
					.execute("autologout", Utils.getUrl(this), Utils.getPaziente(this),Utils.getDatabase(this),Utils.md5(Utils.getKeypass(this)+y),Utils.getKeycode(this),Utils.getDeviceNumber(this));
					try {					
						code=task.get();
						if (code.equals("1")){
			            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologout_successful), Toast.LENGTH_LONG);
			            	toast.show();
						}else if(code.equals("0")){
			            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologout_failed), Toast.LENGTH_LONG);
			            	toast.show();
						}else{
			            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologout_failed), Toast.LENGTH_LONG);
			            	toast.show();
						}						
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}								           
			        return true;
	        }
           	// Clears the stored QR code and marks webcomto as started before requesting a webrtc
           	// address; a non-empty result is opened as a URL by whatever app handles ACTION_VIEW,
           	// and an empty one shows an error toast.
           	case R.id.webrtc_access_top:
  				Utils.setQRCode("",activity);        		
        		Utils.setWebcomtoStarted("1",this);
        		try{    	
    				String webrtc="";
    		    	String url_otp = Utils.getUrl(activity);
    				String user_otp = Utils.getPaziente(activity);
    				String database_otp=Utils.getDatabase(activity);
    				String passkey_otp= Utils.md5(Utils.getKeypass(activity)+y);
    				String keycode_otp=Utils.getKeycode(activity);
    				String device_number_otp=Utils.getDeviceNumber(activity);		
    			    AsyncTask<String,Void,String> task1 = new CustomThread()
    			    .execute("webrtc", url_otp, user_otp,database_otp,passkey_otp,keycode_otp,device_number_otp);
    			    try {
    			    	result=task1.get();
    			    } catch (InterruptedException e) {
    			   		e.printStackTrace();
    			   	} catch (ExecutionException e) {
    			    		e.printStackTrace();
    			    }	   			    
    			    if (!result.equals("")){
	    			    webrtc=result;	
	    		    	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webrtc));
	    		    	// FLAG_ACTIVITY_NEW_TASK is required because the intent is started from
	    		    	// the application context rather than from this activity.
	    		    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
	    		        getApplicationContext().startActivity(myIntent);
    			    }else{
	    			   	Toast toast = Toast.makeText(activity, getResources().getString(R.string.webrtc_error), Toast.LENGTH_SHORT);
	    				toast.show();   			    		    		
    			   	}	 		
    	    	}catch (Exception e) {	    	
    			}    		
            	return true;        		
	        // Requests an otp (an empty string is passed between keycode and device number), then
	        // opens the website in a browser. With an otp, the URL also carries it and the user
	        // id, both URL-encoded; for example result "a b" and user "x/1" give
	        // otp=a+b&user_id=x%2F1. Without one, the URL carries only database and webcomto=1.
	        case R.id.website_access:
	    		Utils.setQRCode("",activity);        		
	    		Utils.setWebcomtoStarted("1",this);    
        		try{    	
    				String url = "";
    		    	String url_otp = Utils.getUrl(activity);
    				String user_otp = Utils.getPaziente(activity);
    				String database_otp=Utils.getDatabase(activity);
    				String passkey_otp= Utils.md5(Utils.getKeypass(activity)+y);
    				String keycode_otp=Utils.getKeycode(activity);
    				String device_number_otp=Utils.getDeviceNumber(activity);		
    			    AsyncTask<String,Void,String> task = new CustomThread()
    			    .execute("otp", url_otp, user_otp,database_otp,passkey_otp,keycode_otp,"",device_number_otp);
    			    try {
    			    	result=task.get();
    			    } catch (InterruptedException e) {
    			   		e.printStackTrace();
    			   	} catch (ExecutionException e) {
    			    		e.printStackTrace();
    			    }
    			    if (!result.equals("")){
	    			    String encoded = "";
	    			   	try {
	    			   		encoded = URLEncoder.encode(result, "utf-8");
	    			   	} catch (UnsupportedEncodingException e1) {
	    			   		e1.printStackTrace();
	    			   	}
	    			   	String toEncode = Utils.getPaziente(this);
	    			   	String user_id = "";
	    			   	try {
	    			   			user_id = URLEncoder.encode(toEncode, "utf-8");
	    			   	} catch (UnsupportedEncodingException e1) {
	    			   		e1.printStackTrace();
	    			   	}
	    			   	url = "https://"+Utils.getUrlWebsite(this)+"?database="+Utils.getDatabase(this)+"&webcomto=1&otp="+encoded+"&user_id="+user_id;
	    			   	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
	    		    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			            getApplicationContext().startActivity(myIntent); 
    			    }else{
		   			   	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://"+Utils.getUrlWebsite(this)+"?database="+Utils.getDatabase(this)+"&webcomto=1"));
		   			   	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		   			    getApplicationContext().startActivity(myIntent);	    			    		
    			   	}	    			   
    				
    	    	}catch (Exception e) {	    	
    			}   	        	        	        	        	        	
            	return true;
			
			// Same steps as website_access, for the item shown in the top bar; a change to one
			// branch needs the same change in the other.
			case R.id.website_access_top:
    		Utils.setQRCode("",activity);        		
    		Utils.setWebcomtoStarted("1",this);    
    		try{    	
				String url = "";
		    	String url_otp = Utils.getUrl(activity);
				String user_otp = Utils.getPaziente(activity);
				String database_otp=Utils.getDatabase(activity);
				String passkey_otp= Utils.md5(Utils.getKeypass(activity)+y);
				String keycode_otp=Utils.getKeycode(activity);
				String device_number_otp=Utils.getDeviceNumber(activity);		
			    AsyncTask<String,Void,String> task = new CustomThread()
			    .execute("otp", url_otp, user_otp,database_otp,passkey_otp,keycode_otp,"",device_number_otp);
			    try {
			    	result=task.get();
			    } catch (InterruptedException e) {
			   		e.printStackTrace();
			   	} catch (ExecutionException e) {
			    		e.printStackTrace();
			    }
			    if (!result.equals("")){
    			    String encoded = "";
    			   	try {
    			   		encoded = URLEncoder.encode(result, "utf-8");
    			   	} catch (UnsupportedEncodingException e1) {
    			   		e1.printStackTrace();
    			   	}
    			   	String toEncode = Utils.getPaziente(this);
    			   	String user_id = "";
    			   	try {
    			   			user_id = URLEncoder.encode(toEncode, "utf-8");
    			   	} catch (UnsupportedEncodingException e1) {
    			   		e1.printStackTrace();
    			   	}
    			   	url = "https://"+Utils.getUrlWebsite(this)+"?database="+Utils.getDatabase(this)+"&webcomto=1&otp="+encoded+"&user_id="+user_id;
    			   	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    		    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		            getApplicationContext().startActivity(myIntent); 
			    }else{
	   			   	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://"+Utils.getUrlWebsite(this)+"?database="+Utils.getDatabase(this)+"&webcomto=1"));
	   			 	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
	   			    getApplicationContext().startActivity(myIntent);	    			    		
			   	}	    			   
				
	    	}catch (Exception e) {	    	
			}       	    			
			return true;
                
		// Opens Security with CLEAR_TOP and the extra "pre" set to "collegati".
		case R.id.security: {

    		Intent intent = new Intent(this, Security.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("pre", "collegati");			            	
    	    startActivity(intent);
	        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);									
	        return true;
		}
	        				
		// Opens Version the same way as Security, with "pre" set to "collegati".
		case R.id.version: {

            Intent intent = new Intent(this, Version.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("pre", "collegati");    			            	
    	    startActivity(intent);
	        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);		
			        
			return true;
		}
            // Reload: re-runs check_cliniconline and blocks for its result, showing a
            // no-connection toast on "0". Otherwise it rebuilds the default form body from
            // onCreate and posts it again; the chrome client and cache settings set in onCreate
            // stay on the same WebView.
            case R.id.aggiorna2: {
                AsyncTask<String,Void,String> task2 = new CustomThread(getApplicationContext())
           		             .execute("check_cliniconline",Utils.getUrl(this));
	           	try {
           			if (task2.get()=="0"){
           				Toast toast = Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
           				toast.show();
           		        return true;
           			}
           		} catch (InterruptedException e) {
           			e.printStackTrace();
           		} catch (ExecutionException e) {
           			e.printStackTrace();
           		}	                    		            	

	        	WebView wv = (WebView) findViewById(R.id.webView1);
	        	wv.setWebViewClient(new WebViewClient()); 
	        	String postData = null; 
				try {
					postData = "user_code=" + URLEncoder.encode(Utils.getPaziente(this), "UTF-8") +
			   						"&database=" + URLEncoder.encode(Utils.getDatabase(this), "UTF-8") +
			   						"&device_number=" + URLEncoder.encode(Utils.getDeviceNumber(this), "UTF-8") +
			   						"&keycode=" + URLEncoder.encode(Utils.getKeycode(this), "UTF-8") +
			   						"&keypass="+ URLEncoder.encode(Utils.md5(Utils.getKeypass(this)+y), "UTF-8") +
			   						"&client_width="+ URLEncoder.encode(Integer.toString(Utils.getWidth(this)), "UTF-8") +
				    				"&client_height="+ URLEncoder.encode(Integer.toString(Utils.getHeight(this)), "UTF-8"); 	
			   	} catch (UnsupportedEncodingException e) {
			   		e.printStackTrace();
			   	}  		   		
	        	wv.postUrl(Utils.getUrl(this), postData.getBytes());   		
	        	wv.getSettings().setJavaScriptEnabled(true); 
	        	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	        	wv.getSettings().setSupportMultipleWindows(false);   
	        	return true;
            }
		// Starts a new Collegati on top of this one, so onCreate and all its checks run again.
		case android.R.id.home: {
			Intent i = new Intent(this, Collegati.class);
		    startActivity(i); 
    		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);				
			return true;
		}
        	    
        }
        return super.onOptionsItemSelected(item);
    }	
    
	/**
	 * Click handler that performs the same reload as the aggiorna2 menu item, but returns without
	 * a toast on "0"; the form fields must stay in step with onCreate and aggiorna2.
	 */
	public void aggiorna(View v){        		
		        AsyncTask<String,Void,String> task2 = new CustomThread()
		   		             .execute("check_cliniconline",Utils.getUrl(this));
	           	try {
	       			if (task2.get()=="0"){
	       		        return;
	       			}
	       		} catch (InterruptedException e) {
	       			e.printStackTrace();
	       		} catch (ExecutionException e) {
	       			e.printStackTrace();
	       		}	                    		            	

	        	WebView wv = (WebView) findViewById(R.id.webView1);
	        	wv.setWebViewClient(new WebViewClient()); 
	        	
	        	String postData = null; 
				try {
					postData = "user_code=" + URLEncoder.encode(Utils.getPaziente(this), "UTF-8") +
			   						"&database=" + URLEncoder.encode(Utils.getDatabase(this), "UTF-8") +
			   						"&device_number=" + URLEncoder.encode(Utils.getDeviceNumber(this), "UTF-8") +
			   						"&keycode=" + URLEncoder.encode(Utils.getKeycode(this), "UTF-8") +
			   						"&keypass="+ URLEncoder.encode(Utils.md5(Utils.getKeypass(this)+y), "UTF-8") +
			   						"&client_width="+ URLEncoder.encode(Integer.toString(Utils.getWidth(this)), "UTF-8") +
				    				"&client_height="+ URLEncoder.encode(Integer.toString(Utils.getHeight(this)), "UTF-8"); 	
			   	} catch (UnsupportedEncodingException e) {
			   		e.printStackTrace();
			   	}  		   			   	

	        	wv.postUrl(Utils.getUrl(this), postData.getBytes());   	
	        	wv.getSettings().setJavaScriptEnabled(true); 
	        	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	        	wv.getSettings().setSupportMultipleWindows(false); 
	}	
	
	/**
	 * Click handler that opens Misurazione with the same slide animation as the other screens.
	 */
	public void misurazione(View v){    	    		    		
		Intent i = new Intent(this, Misurazione.class);
		startActivity(i); 			
	    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);			        		        	        		        	        		        			       
    }
    
    
	/**
	 * Handles request code 0 by reading the extra SCAN_RESULT on RESULT_OK and sending it as an
	 * autologin request, showing the success toast only for "1".
	 */
	protected void onActivityResultOld(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	String code="";
    	if (requestCode == 0) {
    			if (resultCode == Activity.RESULT_OK) {
           			code = intent.getStringExtra("SCAN_RESULT");				                    	
		           	AsyncTask<String,Void,String> task = new CustomThread()
		    				.execute("autologin", Utils.getUrl(this), Utils.getPaziente(this),Utils.getDatabase(this),Utils.md5(Utils.getKeypass(this)+y),Utils.getKeycode(this),code,Utils.getDeviceNumber(this));
		    				try {					
		    					code=task.get();
		    					if (code.equals("1")){
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_successful), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}else if(code.equals("0")){
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_failed), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}else{
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_failed), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}		    					
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				} catch (ExecutionException e) {
		    					e.printStackTrace();
		    				}		    				

    			}
    		
    	}
    	
    	
    }	
	
	/**
	 * Dispatches by request code: 0 comes from the QR reader, and INPUT_FILE_REQUEST_CODE is
	 * checked only on Lollipop and newer, where onShowFileChooser is used; anything else goes to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
        String code="";
		if (requestCode == 0) { 
	 		// The QR reader reports success with CommonStatusCodes.SUCCESS rather than
	 		// Activity.RESULT_OK, so that is the code compared here.
	 		if (resultCode == CommonStatusCodes.SUCCESS) {
	 			if (intent != null){
		 			Barcode barcode = intent.getParcelableExtra("barcode");
		 			// displayValue is sent in the slot between keycode and device number, where
		 			// the otp requests pass an empty string.
		 			String qr_code=barcode.displayValue;
		 					
		           	AsyncTask<String,Void,String> task = new CustomThread()
		    				.execute("autologin", Utils.getUrl(this), Utils.getPaziente(this),Utils.getDatabase(this),Utils.md5(Utils.getKeypass(this)+y),Utils.getKeycode(this),qr_code,Utils.getDeviceNumber(this));
		    				try {					
		    					code=task.get();
		    					if (code.equals("1")){
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_successful), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}else if(code.equals("0")){
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_failed), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}else{
			    	            	Toast toast = Toast.makeText(this, getResources().getString(R.string.autologin_failed), Toast.LENGTH_LONG);
			    	            	toast.show();
		    					}		    					
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				} catch (ExecutionException e) {
		    					e.printStackTrace();
		    				}		    				

	 			}else{
	 				System.out.println("LOG: Nessun QR Code Trovato ");
	 			}	
	 			
	 		
	 		}
	 	}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	 		// Handled only while a callback is pending; without one, the result is passed to the
	 		// superclass.
	 		if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
	 			Uri[] results = null;
	 			
	 			// Check that the response is a good one
	 			if (resultCode == Activity.RESULT_OK) {	 				
	 				if (intent == null) {
	 					if (mCameraPhotoPath != null) {
	 						results = new Uri[] { Uri.parse(mCameraPhotoPath) };
	 					}
	 				} else {
	 					// getDataString gives the picked item's Uri, which is wrapped as a
	 					// one-element array.
	 					String dataString = intent.getDataString();
	 					if (dataString != null) {
	 						results = new Uri[] { Uri.parse(dataString) };
	 					}
	 				}
	 			}
	 			
	 			mFilePathCallback.onReceiveValue(results);
	 			// Cleared after delivery so onShowFileChooser does not answer an already finished
	 			// callback, and a later result with this code goes to the superclass.
	 			mFilePathCallback = null;
	 			} else {
	 				super.onActivityResult(requestCode, resultCode, intent);
	 			}
	 			
		} else {
			super.onActivityResult(requestCode, resultCode, intent);    		
		} 		

	} 
	
	/**
	 * Runs before the menu shows and after each invalidateOptionsMenu. Both website items are
	 * hidden when getUrlWebsite is empty, and webrtc_access_top is shown only while
	 * webrtc_possibile is "1", which happens only after the webrtc_check callback.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (Utils.getUrlWebsite(this).equals("")){
			menu.findItem(R.id.website_access).setVisible(false);
			menu.findItem(R.id.website_access_top).setVisible(false);
		}
		if(webrtc_possibile=="1")
			menu.findItem(R.id.webrtc_access_top).setVisible(true);
		else
			menu.findItem(R.id.webrtc_access_top).setVisible(false);
		
	    return true;
	}      
    
	/**
	 * Consumes the back key by returning true, so it neither finishes the activity nor navigates
	 * the WebView back; other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	return true;
	  }
	return false;		
	}    
		    

    
}
