/*
 * Stand-in for the Mobile Vision Detector, which no registry serves: the members that QRCodeReader
 * calls, and receiveFrame, through which the CameraSource stand-in hands over a picture.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

	private Processor<T> processor;

	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {
		private final SparseArray<T> detectedItems;

		public Detections(SparseArray<T> detectedItems) {
			this.detectedItems = detectedItems;
		}

		public SparseArray<T> getDetectedItems() {
			return detectedItems;
		}
	}

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	/** Finds the items in one frame of ARGB pixels. */
	protected abstract SparseArray<T> detect(int width, int height, int[] pixels);

	/** Hands what one frame holds to the processor, as the real detector does for every frame. */
	void receiveFrame(int width, int height, int[] pixels) {
		if (processor != null)
			processor.receiveDetections(new Detections<T>(detect(width, height, pixels)));
	}
}
