/*
 * Stand-in for the Mobile Vision CameraSource. The camera is a device: this one takes its frame
 * from the picture file that the system property webcom.camera.picture names, and on start hands
 * that frame to its detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

	public static final String PICTURE_PROPERTY = "webcom.camera.picture";

	private final Detector<?> detector;
	private Size previewSize;

	private CameraSource(Detector<?> detector) {
		this.detector = detector;
	}

	public static class Builder {
		private final Detector<?> detector;

		public Builder(Context context, Detector<?> detector) {
			this.detector = detector;
		}

		public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(detector);
		}
	}

	public CameraSource start(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(PICTURE_PROPERTY);
		if (path == null)
			throw new IOException("no camera: the property " + PICTURE_PROPERTY + " names no picture");
		BufferedImage frame = ImageIO.read(new File(path));
		if (frame == null)
			throw new IOException("not a picture: " + path);
		int width = frame.getWidth();
		int height = frame.getHeight();
		previewSize = new Size(width, height);
		detector.receiveFrame(width, height, frame.getRGB(0, 0, width, height, null, 0, width));
		return this;
	}

	public void stop() {
	}

	public Size getPreviewSize() {
		return previewSize;
	}
}
