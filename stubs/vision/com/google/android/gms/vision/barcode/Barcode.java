/*
 * Stand-in for the Mobile Vision Barcode: the value that the detector read, as a Parcelable that
 * QRCodeReader hands back to Collegati in its result Intent.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

	public String displayValue;

	public Barcode(String displayValue) {
		this.displayValue = displayValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(displayValue);
	}

	public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in.readString());
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
