/*
 * Opens WebSite for a configured first user of cloud clinica1, checks that its WebView posts that
 * user's database to the cloud's website address, and checks that home, with "pre" set to
 * "utenti", starts ElencoUtenti.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class WebSiteTest extends AppTestBase {

	@Test
	public void postsTheDatabaseAndGoesBackToTheScreenBefore() {
		firstUser("Mario", "PAZ001", "clinica1");
		WebSite site = open(WebSite.class, new Intent(app(), WebSite.class).putExtra("pre", "utenti"));
		PostRecordingWebView web = web(site, R.id.webView2);
		assertEquals("https://" + Utils.getUrlWebsite(site), web.postedUrl);
		assertEquals("database=db_clinica1&webcomto=1", web.postedData);
		site.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(ElencoUtenti.class.getName(), nextIntent().getComponent().getClassName());
	}
}
