package com.galratra.webcom;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView, recording what a page posts as Robolectric's records what it loads. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {

	String postedUrl;
	String postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = new String(postData, StandardCharsets.UTF_8);
		loadUrl(url);
	}
}
