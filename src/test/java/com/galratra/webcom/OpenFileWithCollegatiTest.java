/*
 * Tests sharing a PDF from another app into OpenFileWithCollegati. share() registers SharedFiles
 * as the provider for the file's authority and gives the content resolver the file's bytes for
 * that URI. It then starts the screen with an ACTION_SEND intent, checks that the web view posted
 * to the stored URL, and fires onPageFinished so the screen carries on. The tests then check four
 * outcomes: a confirmed send reaches Collegati as a post, a user without an activated EHR gets the
 * cannot-send toast, a slow activation check does not block the share, and an oversized stream is
 * refused early.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OpenFileWithCollegatiTest extends AppTestBase {

	/** Another app's shared file: its name, as a content provider gives it. */
	public static class SharedFiles extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a PDF, matching the type set on the ACTION_SEND intent.
			return "application/pdf";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A PDF shared to the app, after its page has loaded. */
	static OpenFileWithCollegati share() {
		// The default share carries a short in-memory body, so the test does not depend on any
		// file on disk.
		return share(new ByteArrayInputStream("%PDF-1.4 referto".getBytes()));
	}

	static OpenFileWithCollegati share(InputStream file) {
		// The provider is created under the authority before the URI is used, so the display-name
		// query for that URI goes to SharedFiles.
		Robolectric.buildContentProvider(SharedFiles.class).create("files.example");
		Uri pdf = Uri.parse("content://files.example/referto.pdf");
		shadowOf(app().getContentResolver()).registerInputStream(pdf, file);
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf);
		OpenFileWithCollegati screen = open(OpenFileWithCollegati.class, send.setClass(app(), OpenFileWithCollegati.class));
		PostRecordingWebView web = web(screen, R.id.OpenFileWithWebView);
		// The screen's first post must go to the URL Utils holds for it. onPageFinished is then
		// called by hand, and idle(0) runs what the callback queued on the main looper.
		assertEquals(Utils.getUrl(screen), web.postedUrl);
		web.getWebViewClient().onPageFinished(screen.findViewById(R.id.OpenFileWithWebView), web.postedUrl);
		idle(0);
		return screen;
	}

	@Test
	public void confirmedPdfIsPostedByCollegati() {
		// nextIntent consumes the activity started while the page was set up, so later reads see
		// only what the share starts.
		CollegatiTest.registeredPage("PAZ001", "clinica1");
		nextIntent();
		server.activateEhr("clinica1", "PAZ001");
		share();
		// Pressing the dialog's positive button confirms the send. idle(1) lets the follow-up run
		// before the Collegati intent is read with option send_file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		Intent intent = nextIntent();
		assertEquals("send_file", intent.getStringExtra("option"));
		Collegati page = open(Collegati.class, intent);
		String posted = web(page, R.id.webView1).postedData;
		// The posted form must begin with the filename and the file_base64 field, and carry the
		// send-file option and the user code further on. The application's stored post data must
		// be empty once Collegati has posted it.
		assertTrue(posted, posted.startsWith("filename=referto.pdf&file_base64=JVBERi0xLjQgcmVmZXJ0bw"));
		assertTrue(posted, posted.contains("&option=webcom_ehr_send_file&opzione_in=Invia&user_code=PAZ001&"));
		assertEquals("", myApp().getPostData());
	}

	@Test
	public void withoutEhrTheFileCannotBeSent() {
		// No activateEhr call is made for PAZ003, so the share ends with the cannot-send toast and
		// a return to Collegati.
		CollegatiTest.registeredPage("PAZ003", "clinica1");
		nextIntent();
		share();
		assertEquals(text(R.string.cannot_send_files), toast());
		assertEquals(Collegati.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void slowActivationCheckDoesNotHoldThePage() throws Exception {
		Collegati page = CollegatiTest.registeredPage("PAZ001", "clinica1");
		nextIntent();
		ServerSocket silent = silentServer();
		// The page URL points at a server that never answers. doesNotWait requires share() to
		// return anyway, and the failed check then shows the cannot-send toast.
		Utils.setUrl(url(silent), page);
		doesNotWait(silent, OpenFileWithCollegatiTest::share);
		assertEquals(text(R.string.cannot_send_files), toast());
	}

	@Test
	public void fileOverTheLimitIsRefusedBeforeItIsAllRead() {
		CollegatiTest.registeredPage("PAZ001", "clinica1");
		nextIntent();
		// Each bulk read reports the whole requested length as filled, and the stream ends only
		// past 60,000,000 bytes, twice the 30MB named in the toast. The assertion below 31,000,000
		// shows that reading stops soon after the limit rather than at the end of the stream.
		long[] read = { 0 };
		share(new InputStream() {
			@Override
			public int read() {
				return 0;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				read[0] += length;
				return read[0] > 60000000 ? -1 : length;
			}
		});
		assertEquals(text(R.string.cannot_send_files_max_size) + " 30MB", toast());
		assertTrue("read " + read[0] + " bytes", read[0] < 31000000);
	}
}
