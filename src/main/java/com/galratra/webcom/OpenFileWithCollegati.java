/*
 * Receives a PDF shared to the app, checks it and passes it to the Collegati screen for upload.
 * onCreate, or onNewIntent for a reused instance, posts the stored credentials to the server URL
 * into a WebView. When that page finishes loading, the WebViewClient reads the share intent and
 * calls handlePDF for an ACTION_SEND of application/pdf. handlePDF reads the file up to a size
 * limit and Base64- and URL-encodes it into the shared fields file_name and file_base64. It then
 * runs an activation check in the background and, on result "1", asks the user to confirm; on Yes
 * the form body is stored in MyApplication and Collegati is started with option send_file. The
 * size, activation and dialog branches blank the WebView through resetOpenFileWithCollegatiWebview
 * before navigating away.
 */
package com.galratra.webcom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OpenFileWithCollegati extends Activity {
	
	/**
	 * Kept so the anonymous listeners and the task below can pass the Activity as a context, since
	 * this inside them refers to the inner object.
	 */
	Activity activity=this;
	String y;		//predefinisco come variabile globale per essere raggiungibile da tutti i metodi. La valorizzo in onCreate e onNewIntent
	/**
	 * Set by onNewIntent and read by the client installed there in onPageFinished, because
	 * getIntent() would still return the intent that created the activity.
	 */
	Intent newIntent;
	WebView webView;
	/**
	 * Filled by handlePDF with Base64 text that is already URL-encoded, so it is appended to the
	 * form body without further encoding; empty until a file has been read.
	 */
	String file_base64="";
	/**
	 * Display name from the content provider; it is sent URL-encoded as the filename field and
	 * shown in the confirmation dialog.
	 */
	String file_name="";
	String url_on_new_intent;
	String action_ofw; 
	String type_ofw;
	Intent intent_ofw;
	InputStream inputStream;
	long file_size=0;
	/**
	 * Compared against the number of bytes actually read, not against a size reported by the
	 * provider.
	 */
	final long MAX_FILE_SIZE=30000000; //file cannot be larger than 30MB
	
	
	//Legge lo stream in un array di byte, fermandosi appena supera limit
	public static byte[] toByteArray(InputStream in, long limit) throws IOException {

	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len;
	    // The size test runs before each read, so the result can pass limit by up to one 1024-byte
	    // chunk, and that is how the caller detects an oversized file. With limit 30,000,000, a
	    // file of exactly 30,000,000 bytes ends on -1 and returns 30,000,000 bytes; a file of
	    // 30,000,001 bytes passes the test at 30,000,000, reads one more byte and returns
	    // 30,000,001.
	    while (os.size() <= limit && (len = in.read(buffer)) != -1) {
	        os.write(buffer, 0, len);
	    }
	    return os.toByteArray();
	} 
	
	//Azione per gestire la richiesta di apertura di un file PDF
	void handlePDF(Intent intent_ofw){
			
		// The shared document arrives as a content Uri in EXTRA_STREAM; without one the method
		// does nothing.
		Uri pdfUri = (Uri) intent_ofw.getParcelableExtra(Intent.EXTRA_STREAM);
		
		if (pdfUri != null) {
		// Asks the provider for OpenableColumns.DISPLAY_NAME to get a readable file name, since
		// the Uri need not contain one; the cursor is closed before the stream is opened.
		Cursor returnCursor = getContentResolver().query(pdfUri, null, null, null, null);
		 int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		 returnCursor.moveToFirst();
		 
		 System.out.println("LOG DISPLAY_NAME INDEX: "+nameIndex);
		 
		 file_name = returnCursor.getString(nameIndex);
		 returnCursor.close();
		 
		 System.out.println("LOG DISPLAY_NAME: "+file_name);
		 
			  
			try {
			   // If the stream cannot be opened, the error is printed and the method returns
			   // without navigating, so the credential page stays on screen.
			   inputStream = getApplicationContext().getContentResolver().openInputStream(pdfUri
			     );
			  } catch (FileNotFoundException e1) {
			   e1.printStackTrace();
			   return;
			  }
			try {
				
				// Reading at most one chunk beyond MAX_FILE_SIZE keeps memory bounded for large
				// files, while still letting file_size > MAX_FILE_SIZE show that the file was too
				// big.
				byte[] readBytes = toByteArray(inputStream, MAX_FILE_SIZE);
				inputStream.close();
				//assign file size
				file_size = readBytes.length;
				System.out.println("LOG MAX_FILE_SIZE: " + MAX_FILE_SIZE);
				System.out.println("LOG FILE_SIZE: " + file_size);
				if(file_size > MAX_FILE_SIZE){
					//too big file, show warning message and go back
					Toast.makeText(activity, getResources().getString(R.string.cannot_send_files_max_size)+" 30MB"  , Toast.LENGTH_LONG).show();
					
					//reset webview with no URL
					resetOpenFileWithCollegatiWebview();
					
					// The screen to return to depends on y, the same test onCreate uses to decide
					// whether to post credentials at all.
					if(y !=null){
					
					// FLAG_ACTIVITY_CLEAR_TOP brings back an existing Collegati in the task and
					// finishes the activities above it, instead of stacking a new copy.
					Intent myIntent = new Intent(activity, Collegati.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(myIntent);
				    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				
					}else{
						
						Intent myIntent = new Intent(activity, SplashScreen.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    startActivity(myIntent);
					    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						
					}
					
					
				} else {
					
					// file is good, prepare arguments for next activity
					
					// Using android os to encode
					String string_base64 = Base64.encodeToString(readBytes, Base64.DEFAULT);
					
					// Base64 output holds '+', '/', '=' and, with DEFAULT, line breaks, so it must
					// be URL-encoded to survive as a form value. Three input bytes become four
					// characters, so a 30,000,000-byte file yields about 40,000,000 characters
					// before escaping.
					file_base64 = URLEncoder.encode(string_base64,"UTF-8"); 
					
					// These values feed the background activation check; password is the md5 of
					// the keypass followed by y, the same hash posted as keypass elsewhere in this
					// class.
					String url = Utils.getUrl(activity);
					String paziente= Utils.getPaziente(activity);
					String database= Utils.getDatabase(activity);
					String password= Utils.md5(Utils.getKeypass(activity)+y);
					String codice= Utils.getKeycode(activity);
					String numeroDispositivo= Utils.getDeviceNumber(activity);
					
					//CHECK IF ATTIVATION
					if(!"".equals(file_name) && !"".equals(file_base64)){
						
						//File is present!
						
						//Check if patient is activated
						new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							// Runs on a worker thread; CustomThread gets the same argument array,
							// whose first element is the "check_ehr_activation" action.
							return new CustomThread(getApplicationContext()).doInBackground(params);
						}
						
						//The result arrives here, on the main thread		
						@Override
						protected void onPostExecute(String ctehr_result_check) { 
							System.out.println("LOG CTEHR RESULT: ".concat(ctehr_result_check));
							
							// Only the exact string "1" counts as activated; any other answer
							// shows cannot_send_files and leaves the screen.
							if("1".equals(ctehr_result_check)){
									
								// Built in onPostExecute, which runs on the main thread, with this
								// activity as the dialog's owner.
								new AlertDialog.Builder(OpenFileWithCollegati.this)
								.setTitle("WebCom")
								.setMessage(getResources().getString(R.string.confirm_sending_file).concat(": ").concat(file_name))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
								    public void onClick(DialogInterface dialog, int which)
								    {
								    	
								    	System.out.println("LOG: Button YES");
								    	
								    	//reset webview with no URL
								    	resetOpenFileWithCollegatiWebview();
								    	
										// Yes path: the WebView is blanked first, then Collegati
										// is brought back with CLEAR_TOP carrying the upload.
										Intent myIntent = new Intent(activity,Collegati.class);
										myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										
										// Catch post data
										String postData = null;
										try {
											// Upload body: the file name and each credential are
											// URL-encoded here, while file_base64 is appended as
											// is because handlePDF already encoded it.
											postData = "filename=" + 
											URLEncoder.encode(file_name,"UTF-8") +
											"&file_base64=" + 
											file_base64 +
											
											"&option="
													+ URLEncoder.encode("webcom_ehr_send_file", "UTF-8")
													+ "&opzione_in=Invia&"
													+ "user_code="
													+ URLEncoder.encode(Utils.getPaziente(activity), "UTF-8") + "&"
													+ "database="
													+ URLEncoder.encode(Utils.getDatabase(activity), "UTF-8") + "&"
													+ "device_number="
													+ URLEncoder.encode(Utils.getDeviceNumber(activity), "UTF-8") + "&"
													+ "keycode="
													+ URLEncoder.encode(Utils.getKeycode(activity), "UTF-8") + "&"
													+ "keypass="
													+ URLEncoder.encode(Utils.md5(Utils.getKeypass(activity) + y), "UTF-8") + "&"
													+ "client_width="
													+ URLEncoder.encode(Integer.toString(Utils.getWidth(activity)), "UTF-8") + "&"
													+ "client_height="
													+ URLEncoder.encode(Integer.toString(Utils.getHeight(activity)), "UTF-8");
									
										} catch (UnsupportedEncodingException e) {
											// If encoding fails, postData stays null, and null is
											// what gets stored for Collegati.
											e.printStackTrace();
										}
										
										//Put option extra to filter the file sending pages
										myIntent.putExtra("option", "send_file");
										
										//Set postData variable to be used on Collegati.java
										((MyApplication) getApplication()).setPostData(postData);
										
									    
									    // Collegati is started only after setPostData, so the body
									    // is already in MyApplication when it starts.
									    startActivity(myIntent);
								    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
									    
								    	System.out.println("LOG: INVIO FILE IN CORSO...");
								    	
								    }
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
								    // No returns to Collegati without storing post data or the
								    // send_file option, and does so whatever the value of y.
								    public void onClick(DialogInterface dialog, int which)
								    {
								    	
								    	//reset webview with no URL
								    	resetOpenFileWithCollegatiWebview();
								    	
										Intent myIntent = new Intent(activity,Collegati.class);
										myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									    startActivity(myIntent);
								    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
									    
								    	
								    	System.out.println("LOG: Button NO");
								    
								    }
								}) .setOnCancelListener(new DialogInterface.OnCancelListener() {
								        // Dismissing the dialog with Back or an outside tap
								        // behaves like No.
								        public void onCancel(DialogInterface dialog) {
								        	
								        	//reset webview with no URL
								        	resetOpenFileWithCollegatiWebview();
								        	
											Intent myIntent = new Intent(activity,Collegati.class);
											myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    startActivity(myIntent);
									    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
									    	
									    	System.out.println("LOG: Button CANCEL");
								        }
								    }).show();
							
							}else{
								
								//TOAST
								Toast.makeText(activity, getResources().getString(R.string.cannot_send_files) , Toast.LENGTH_LONG).show();
								
								//reset webview with no URL
								resetOpenFileWithCollegatiWebview();
								
								// Same y-based choice of destination as the oversize branch.
								if(y !=null){
								
								//Torna all'inizio.
								Intent myIntent = new Intent(activity, Collegati.class);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    startActivity(myIntent);
							    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								
								}else{
									
								 Intent myIntent = new Intent(activity, SplashScreen.class);	
								 myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								 startActivity(myIntent);
								 overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								
								}
								
								System.out.println("LOG: CANNOT_SEND_FILES");
								
							}
							
							   
						}}.execute("check_ehr_activation",url,paziente,database,password,codice,numeroDispositivo);
					
					}else{
						
						System.out.println("LOG: file non presente");
						
					}
					
				}
				 
				
			} catch (IOException e) {
			   e.printStackTrace();
			   System.out.println("LOG T1: IOException");
			  }
			  
			}
	}
	
	/**
	 * Installing a plain client first drops the onPageFinished hook, so loading the blank page
	 * does not call handlePDF again with the same intent.
	 */
	void resetOpenFileWithCollegatiWebview(){
		
		System.out.println("LOG: resetWebview OpenFileWithCollegati");
		
		//reset webview with no URL
		WebView myWebView = (WebView) findViewById(R.id.OpenFileWithWebView);
		myWebView.setWebViewClient(new WebViewClient());
		 
		// An empty document replaces the credential page that was on screen.
		myWebView.loadData("<!DOCTYPE html><html><body></body></html>", "text/html", "UTF-8");
		
	}
	
	/**
	 * Sets up the WebView so that posting the credentials comes first and PDF handling runs only
	 * after that page has loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_file_with_collegati);
		System.out.println("LOG: onCreate  OpenFileWithCollegati");
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(Utils.getCliniconline(OpenFileWithCollegati.this));
		
		// Read before postData is built, because the keypass field hashes Utils.getKeypass with y
		// appended.
		y=((MyApplication) getApplication()).getY();
		
		WebView myWebView = (WebView) findViewById(R.id.OpenFileWithWebView);
		myWebView.setWebViewClient(new WebViewClient());
		
		String postData = null;
		
		try {
			// Body of the initial POST: every value is URL-encoded, so postData.getBytes() below
			// produces plain ASCII.
			postData = 
							"user_code=" + URLEncoder.encode(Utils.getPaziente(OpenFileWithCollegati.this), "UTF-8") + "&"
							+ "database="
							+ URLEncoder.encode(Utils.getDatabase(OpenFileWithCollegati.this), "UTF-8") + "&"
							+ "device_number="
							+ URLEncoder.encode(Utils.getDeviceNumber(OpenFileWithCollegati.this), "UTF-8") + "&"
							+ "keycode="
							+ URLEncoder.encode(Utils.getKeycode(OpenFileWithCollegati.this), "UTF-8") + "&"
							+ "keypass="
							+ URLEncoder.encode(Utils.md5(Utils.getKeypass(OpenFileWithCollegati.this) + y), "UTF-8") + "&"
							+ "client_width="
							+ URLEncoder.encode(Integer.toString(Utils.getWidth(OpenFileWithCollegati.this)), "UTF-8") + "&"
							+ "client_height="
							+ URLEncoder.encode(Integer.toString(Utils.getHeight(OpenFileWithCollegati.this)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		// Replaces the plain client set just above. onPageStarted shows progress_bar_1, and
		// onPageFinished hides it and then checks the launch intent. handlePDF therefore runs on
		// every finished page while this client is installed, which is why the reset method swaps
		// it out.
		myWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               
                System.out.println("LOG: webview started");
                
                //Open progress bar
       		 	ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress_bar_1);
        		progressBar1.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
               
            	System.out.println("LOG: webview finished");
            	
            	//Close progress bar
       		 	ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress_bar_1);
        		progressBar1.setVisibility(View.GONE);

		            // Get intent, action and MIME type
		   		 intent_ofw = getIntent();
		   		 action_ofw = intent_ofw.getAction();
		   		 type_ofw = intent_ofw.getType();
			
		   		 // Only ACTION_SEND with MIME type application/pdf is handled; any other action or
		   		 // type leaves the loaded page on screen.
		   		 if(Intent.ACTION_SEND.equals(action_ofw) && type_ofw != null) {
					if ("application/pdf".equals(type_ofw)) {
			
						System.out.println("LOG: pdf file found");
						handlePDF(intent_ofw);
					}
				 } 
            
            }
            
    });
		

		// Settings are applied before postUrl so that the first page loads with them.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		myWebView.getSettings().setSupportMultipleWindows(false);
		myWebView.getSettings().setGeolocationEnabled(true);
		// Used for pages that declare no charset.
		myWebView.getSettings().setDefaultTextEncodingName("ISO-8859-1");
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setAllowFileAccess(true);
		
		
		 // Without y no POST is made, so onPageFinished never fires and handlePDF never runs; the
		 // user is sent to SplashScreen instead.
		 if(y !=null){
		 
		        myWebView.postUrl(Utils.getUrl(OpenFileWithCollegati.this), postData.getBytes());
		        
		        }else{
		        //Notifica di cannot send files
		        //Torna all'inizio.
				Toast.makeText(activity, getResources().getString(R.string.cannot_send_files) , Toast.LENGTH_LONG).show();
					
				Intent	myIntent = new Intent(activity, SplashScreen.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(myIntent);
		        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		        	
		        }
	}
	
	/**
	 * Handles a new share delivered to an existing instance: it rebuilds the client around the new
	 * intent and posts the credentials again, so the PDF flow restarts once the page loads.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);

		System.out.println("LOG: onNewIntent  OpenFileWithCollegati");
		
		//Set TITLE ACTION BAR
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(Utils.getCliniconline(OpenFileWithCollegati.this));
		
		// Read again here so the keypass hash below uses the current value from MyApplication.
		y=((MyApplication) getApplication()).getY();
		
		newIntent=intent;
		webView=(WebView) findViewById(R.id.OpenFileWithWebView);
		webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               
                System.out.println("LOG: webview started");
                
                //Open progress bar
       		 	ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress_bar_1);
        		progressBar1.setVisibility(View.VISIBLE);
        		
            }

            public void onPageFinished(WebView view, String url) {
               
            	System.out.println("LOG: webview finished");
            	
            	//Close progress bar
       		 	ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress_bar_1);
        		progressBar1.setVisibility(View.GONE);
        		
        		// Get intent, action and MIME type
		   		String action = newIntent.getAction();
		   		String type = newIntent.getType();
			
		   		 // Same filter as in onCreate, applied to newIntent instead of getIntent().
		   		 if(Intent.ACTION_SEND.equals(action) && type != null) {
					if ("application/pdf".equals(type)) {
			
						System.out.println("LOG: pdf file found");
						handlePDF(newIntent);
					}
				 } 
            
            }
		
		
		});
		
		String postData = null;
		
		try {
			postData = 
						"user_code=" + URLEncoder.encode(Utils.getPaziente(OpenFileWithCollegati.this), "UTF-8") + "&"
						+ "database="
						+ URLEncoder.encode(Utils.getDatabase(OpenFileWithCollegati.this), "UTF-8") + "&"
						+ "device_number="
						+ URLEncoder.encode(Utils.getDeviceNumber(OpenFileWithCollegati.this), "UTF-8") + "&"
						+ "keycode="
						+ URLEncoder.encode(Utils.getKeycode(OpenFileWithCollegati.this), "UTF-8") + "&"
						+ "keypass="
						+ URLEncoder.encode(Utils.md5(Utils.getKeypass(OpenFileWithCollegati.this) + y), "UTF-8") + "&"
						+ "client_width="
						+ URLEncoder.encode(Integer.toString(Utils.getWidth(OpenFileWithCollegati.this)), "UTF-8") + "&"
						+ "client_height="
						+ URLEncoder.encode(Integer.toString(Utils.getHeight(OpenFileWithCollegati.this)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("ISO-8859-1");
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAllowFileAccess(true);
		
		// Posting fires onPageStarted and onPageFinished of the client above, which leads to
		// handlePDF for a shared PDF.
		webView.postUrl(Utils.getUrl(OpenFileWithCollegati.this), postData.getBytes());
			      
	}

}
