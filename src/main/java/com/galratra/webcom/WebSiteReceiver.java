/*
 * Receives a broadcast and only logs that it arrived to standard output.
 */
package com.galratra.webcom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WebSiteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("LOG: WebSiteReceiver");
	}
}
