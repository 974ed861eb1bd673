/*
 * Tests smaller pieces of the app. MainActivity2 rebuilds the cloud settings when URL, database
 * and XML status are blank, and carries on when that lookup fails or hangs. WebSiteReceiver prints
 * one log line per broadcast, MyDatabase stores and lists devices, and
 * CustomOnItemSelectedListener reopens ElencoUtenti on the chosen cloud. Each test sets
 * preferences through Utils before the code under test runs and reads them back afterwards.
 */
package com.galratra.webcom;

import java.net.ServerSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** MainActivity2, WebSiteReceiver, MyDatabase and CustomOnItemSelectedListener. */
public class OtherPartsTest extends AppTestBase {

	@Test
	public void olderHomeLooksTheCloudUpThroughGetXml() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		// The URL is kept before it is blanked, so the test can check that MainActivity2 restores
		// the same value, together with database db_clinica1 and XML status 1.
		String url = Utils.getUrl(settings);
		Utils.setUrl("", settings);
		Utils.setDatabase("", settings);
		Utils.setXmlStatus("0", settings);
		MainActivity2 home = open(MainActivity2.class);
		assertEquals(url, Utils.getUrl(home));
		assertEquals("db_clinica1", Utils.getDatabase(home));
		assertEquals("1", Utils.checkXmlStatus(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.Collegati).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.orange).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.no_internet_connection).getVisibility());
	}

	@Test
	public void receiverLogsEachBroadcast() {
		// System.out is swapped for a buffer, and the finally block puts it back even if the
		// broadcast throws, so later tests still print. trim drops the newline println adds.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			app().sendBroadcast(new Intent("com.galratra.webcom.TEST").setClass(app(), WebSiteReceiver.class));
			idle(1);
		} finally {
			System.setOut(out);
		}
		assertEquals("LOG: WebSiteReceiver", log.toString().trim());
	}

	@Test
	public void myDatabaseStoresAndListsDevices() {
		MyDatabase devices = new MyDatabase(app());
		devices.open();
		devices.insertDevice("D1", "Bilancia", null, "0000", "1");
		// Of the two devices inserted, fetchDevices returns only the first: the one with a null
		// code does not appear.
		devices.insertDevice(null, "Senza codice", null, "0000", "1");
		Cursor rows = devices.fetchDevices();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("Bilancia", rows.getString(rows.getColumnIndex("descrizione")));
		rows.close();
		devices.close();
	}

	@Test
	public void selectionReopensTheUserListOnThatFilter() {
		ElencoUtentiTest.twoUsers();
		ElencoUtenti list = open(ElencoUtenti.class);
		Spinner filter = new Spinner(list);
		filter.setAdapter(new android.widget.ArrayAdapter<String>(list, android.R.layout.simple_spinner_item,
				Utils.getCloudServersPlus(list)));
		CustomOnItemSelectedListener listener = new CustomOnItemSelectedListener(list);
		// Position 3 of the cloud list maps to clinica2. With change at its starting value, a
		// selection only records the option and starts nothing. After change is set to 1, the same
		// selection reopens ElencoUtenti, filtered to the one user on clinica2.
		listener.onItemSelected(filter, null, 3, 3);
		assertEquals("clinica2", listener.option);
		assertEquals(null, nextIntent());
		listener.change = 1;
		listener.onItemSelected(filter, null, 3, 3);
		ElencoUtenti filtered = next(ElencoUtenti.class);
		assertEquals(1, ElencoUtentiTest.rows(filtered).size());
		assertTrue(ElencoUtentiTest.name(ElencoUtentiTest.rows(filtered).get(0)).equals("Anna"));
	}

	@Test
	public void olderHomeGoesOnWhenTheLookupFailsAndDoesNotWait() throws Exception {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		// The lookup URL is pointed at the cloud address while the cloud URL is blank. The lookup
		// then gives no result: XML status stays 0 and the configuration button is shown.
		Utils.setGalratraUrl(Utils.getUrl(settings), settings);
		Utils.setUrl("", settings);
		Utils.setXmlStatus("0", settings);
		MainActivity2 home = open(MainActivity2.class);
		assertEquals("0", Utils.checkXmlStatus(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_configurazione_cliniconline).getVisibility());

		ServerSocket silent = silentServer();
		Utils.setGalratraUrl(url(silent), settings);
		// A one-slot array carries the opened screen out of the lambda, since the lambda cannot
		// assign a local variable.
		MainActivity2[] slow = new MainActivity2[1];
		doesNotWait(silent, () -> slow[0] = open(MainActivity2.class));
		assertEquals(View.VISIBLE, slow[0].findViewById(R.id.no_internet_connection).getVisibility());
	}
}
