/*
 * Stand-in for the Mobile Vision BarcodeDetector: the barcodes in a frame are found for real by
 * ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {

	private BarcodeDetector() {
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}

	@Override
	protected SparseArray<Barcode> detect(int width, int height, int[] pixels) {
		SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
		try {
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
			barcodes.append(0, new Barcode(text));
		} catch (NotFoundException e) {
			// no barcode in this frame
		}
		return barcodes;
	}
}
