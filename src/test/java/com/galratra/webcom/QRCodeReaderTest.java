/*
 * Tests autologin and autologout by QR code from the Collegati menu. autologin() opens
 * QRCodeReader from the menu item's intent, and qrPicture() writes the text as a PNG for the
 * camera. The reader reads that picture when its preview surface is created, and its result is
 * handed back to Collegati, whose toast tells whether the code was accepted. A code issued by the
 * server logs in and allows logout; an unknown code fails both.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class QRCodeReaderTest extends AppTestBase {

	/** The camera pointed at a QR code of text, read by QRCodeReader; returns Collegati's toast. */
	static String autologin(Collegati page, String text) throws Exception {
		page.onOptionsItemSelected(menu(page).findItem(R.id.autologin));
		// The menu item's started intent is kept as the request that the reader's result answers.
		Intent request = nextIntent();
		QRCodeReader reader = open(QRCodeReader.class, request);
		// The picture path goes into the system property named by CameraSource.PICTURE_PROPERTY,
		// and the camera permission is granted, both before the surface callbacks run.
		System.setProperty(CameraSource.PICTURE_PROPERTY, qrPicture(text));
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		SurfaceView preview = reader.findViewById(R.id.camera_preview);
		// Every callback registered on the preview's holder gets surfaceCreated. The reader must
		// have read the code and be finishing by the time they return.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		assertEquals(true, reader.isFinishing());
		// receiveResult passes the reader's result code and intent to Collegati as if the reader
		// had closed.
		shadowOf(page).receiveResult(request, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		return toast();
	}

	static String qrPicture(String text) throws Exception {
		// The 200 by 200 QR matrix is copied pixel by pixel, with set bits black on white. The PNG
		// goes to a temp file deleted when the JVM exits.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
		File file = File.createTempFile("qrcode", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		return file.getPath();
	}

	@Test
	public void issuedQrCodeLogsInAndThenOut() throws Exception {
		Collegati page = CollegatiTest.registeredPage("PAZ001", "clinica1");
		assertEquals(text(R.string.autologin_successful), autologin(page, server.issueQrCode("clinica1")));
		page.onOptionsItemSelected(menu(page).findItem(R.id.autologout));
		assertEquals(text(R.string.autologout_successful), toast());
	}

	@Test
	public void unknownQrCodeAndLogoutWithoutLoginFail() throws Exception {
		Collegati page = CollegatiTest.registeredPage("PAZ002", "clinica1");
		// mai-emesso was never issued by the server, so login fails and the later logout also
		// fails.
		assertEquals(text(R.string.autologin_failed), autologin(page, "mai-emesso"));
		page.onOptionsItemSelected(menu(page).findItem(R.id.autologout));
		assertEquals(text(R.string.autologout_failed), toast());
	}
}
