// Stand-in for Google Play services' Vision Barcode (play-services-vision is not available here).
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/** A recognised barcode, passed between screens as a Parcelable. */
public class Barcode implements Parcelable {
    /** The barcode's value in a form for display. */
    public String displayValue;

    public Barcode() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            Barcode barcode = new Barcode();
            barcode.displayValue = source.readString();
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
