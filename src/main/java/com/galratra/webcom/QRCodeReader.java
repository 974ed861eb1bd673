/*
 * Scans a barcode with the camera and returns it to the caller. onCreate finds the preview
 * SurfaceView, and createCameraSource links a Mobile Vision BarcodeDetector to a CameraSource. The
 * camera starts when the surface is created, or after the camera permission is granted. The first
 * detection goes into the result under "barcode" with CommonStatusCodes.SUCCESS, and the activity
 * finishes. Denying the permission, the cancel button or the Up button open Collegati instead, and
 * the Back key is swallowed.
 */
package com.galratra.webcom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRCodeReader extends Activity {

	SurfaceView cameraPreview;
	CameraSource cameraSource;
	private static final int REQUEST_CAMERA_PERMISSION = 100;
	public String y="";
	/**
	 * Lets the surface callback pass the Activity as a context, where this would mean the callback
	 * object.
	 */
	Activity activity=this;

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar() {
		// getActionBar and the Up button exist from Honeycomb on; the guard keeps older platforms
		// from calling them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.out.println("LOG: "+Utils.getHeight(this));
		System.out.println("LOG: "+Utils.getWidth(this));
		//Mantengo verticale solo se il display ha risoluzioni ridotte
		if(Utils.getRealHeight(this)<1024 && Utils.getRealWidth(this)<1024){
				// Portrait is locked only when both real dimensions are under 1024 pixels; a
				// 720×1280 screen, for example, can still rotate because its height is not under
				// 1024.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		y=((MyApplication) getApplication()).getY();
		
		setContentView(R.layout.activity_qrcode_reader);

		setupActionBar();

		cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);

		// Called after cameraPreview is assigned, because it registers the surface callback on
		// that view's holder.
		createCameraSource();

	}

	private void createCameraSource() {

		//Create new BarcodeDetector.Builder
		
		BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
		
		//createCameraSource and set barcodeDetector as a detector parameter
		
		cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).build();

		// Add callback to cameraPreview to start cameraSource when it is ready
		cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Stops the camera when the surface goes away, so preview frames are not sent to a
				// destroyed surface.
				cameraSource.stop();

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {

					// Without the permission it requests it and returns; the camera is then
					// started in onRequestPermissionsResult.
					if (ActivityCompat.checkSelfPermission(QRCodeReader.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.requestPermissions(QRCodeReader.this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);

						return;
					}

					cameraSource.start(cameraPreview.getHolder());
					
					Size camera_size=cameraSource.getPreviewSize();
					System.out.println("LOG CAMERA SIZE WIDTH: "+camera_size.getWidth());
					System.out.println("LOG CAMERA SIZE HEIGHT: "+camera_size.getHeight());
					
					FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
						
					if(QRCodeReader.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						//I preset the width to the screen width
						params.width=Utils.getWidth(activity);
						// Scales the preview to fill the screen width while keeping its aspect,
						// with the camera's width and height swapped for portrait. A 1280×720
						// preview on a screen 1080 wide gives a height of 1280×1080/720 = 1920;
						// multiplying before dividing keeps integer precision.
						params.height=camera_size.getWidth()*params.width/camera_size.getHeight();
						
					}else{
						//I preset the height to the screen height
						params.height=Utils.getHeight(activity);
						// Landscape keeps the camera's own aspect: with a screen height of 1080,
						// the same 1280×720 preview gives a width of 1280×1080/720 = 1920.
						params.width=camera_size.getWidth()*params.height/camera_size.getHeight();
						
					}
					
					System.out.println("LOG PARAMS SIZE WIDTH: "+params.width);
					System.out.println("LOG PARAMS SIZE HEIGHT: "+params.height);
					cameraPreview.setLayoutParams(params);

				} catch (IOException e) {
					e.printStackTrace();

				}

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}
		});

		// Add processor to barcodeDetector
		
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				// Only the item at index 0 is returned; frames with no detections are ignored, so
				// scanning goes on.
				if (barcodes.size() > 0) {
					Barcode barcode = barcodes.valueAt(0);
					Intent returnIntent = new Intent();
					returnIntent.putExtra("barcode", barcode);
					// The result is set before finish so the caller receives it when this activity
					// closes.
					setResult(CommonStatusCodes.SUCCESS, returnIntent);
					finish();
				}

			}
		});
		
	
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CAMERA_PERMISSION:
			// An empty grantResults, as when the request is interrupted, counts as a denial and
			// leads to Collegati.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					cameraSource.start(cameraPreview.getHolder());
				} catch (SecurityException e) {

				} catch (IOException e) {
					
				}
			} else {
				Intent myIntent = new Intent(QRCodeReader.this, Collegati.class);
			    startActivity(myIntent);
			}
			break;
		}
	}

	/**
	 * Its View parameter fits an android:onClick handler; it opens Collegati without setting a
	 * result or finishing this activity.
	 */
	public void cancel(View v){
		
		Intent myIntent = new Intent(QRCodeReader.this, Collegati.class);
		startActivity(myIntent);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up goes to Collegati with CLEAR_TOP, bringing back an existing instance rather than
			// stacking a new one.
			Intent myIntent = new Intent(QRCodeReader.this,Collegati.class);

			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(myIntent);
		    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		    return true;

		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/* back button clicked on activity */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true, so it does nothing. Every other key returns false without calling
        // super, so the activity does not handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	return true;
               
        } 
        return false;
    }

}
