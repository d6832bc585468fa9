package pl.VALDATRO.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An office from the office directory: its name, the address of its server and its id there.
 */
public class Office implements Parcelable {

    public String Caption;
    public String Url;
    public int Id;

    public Office(String caption, String url, int id) {
        Caption = caption;
        Url = url;
        Id = id;
    }

    protected Office(Parcel in) {
        this(in.readString(), in.readString(), in.readInt());
    }

    public static final Creator<Office> CREATOR = new Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel in) {
            return new Office(in);
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Caption);
        dest.writeString(Url);
        dest.writeInt(Id);
    }

    // The spinner shows an office by its name.
    @Override
    public String toString() {
        return Caption;
    }
}
