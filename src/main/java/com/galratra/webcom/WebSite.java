package com.galratra.webcom;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebSite extends Activity {
	WebView wv;
	String y = "";
	String pre = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_site);
		
		// Disable rotation for phone
		if (Utils.getRealHeight(this) < 1024 && Utils.getRealWidth(this) < 1024) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		y = ((MyApplication) this.getApplication()).getY();
		// The "pre" extra must be present; "collegati", "configurazione" or "utenti" selects
		// Home's target.
		pre = (String) getIntent().getExtras().get("pre");
		
		ActionBar aBar = getActionBar();
		// The same address is loaded below, so the title shows the page being posted to.
		String title = "https://" + Utils.getUrlWebsite(this);
		
		aBar.setTitle(title);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setHomeButtonEnabled(true);
		
		wv = (WebView) findViewById(R.id.webView2);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		wv.setWebViewClient(new WebViewClient());
		 
	    String postData = null;
		try {
			// Body such as "database=<encoded name>&webcomto=1"; the name is URL-encoded as UTF-8.
			postData = "database=" + URLEncoder.encode(Utils.getDatabase(this), "UTF-8") + "&webcomto=" + "1";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    String myUrl = "https://" + Utils.getUrlWebsite(this);
		
	    wv.postUrl(myUrl, postData.getBytes());
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    wv.getSettings().setSupportMultipleWindows(true);
	    wv.getSettings().setBuiltInZoomControls(true);
	    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = null;
			// Unlike Version, this screen can also return to ElencoUtenti.
			if (pre.equals("collegati")) {
				intent = new Intent(this, Collegati.class);
			} else if (pre.equals("configurazione")) {
				intent = new Intent(this, Configurazione.class);
			} else if (pre.equals("utenti")) {
				intent = new Intent(this, ElencoUtenti.class);
			}
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear back stack	
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Show Action Bar Navigation Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_site, menu);
		return true;
	}
	
	//back key pressed: consumed, nothing happens
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the WebView page history cannot be walked with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
