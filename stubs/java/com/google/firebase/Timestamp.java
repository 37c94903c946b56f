// Stand-in for com.google.firebase.Timestamp (firebase-common / firebase-firestore): a point in
// time as whole seconds since 1970-01-01T00:00:00Z plus nanoseconds (0..999,999,999). It is
// what the stand-in Firestore stores for java.util.Date values and for the seed file's
// {"seconds": ..., "nanoseconds": ...} objects. Parcelable, so entities can carry it in a Parcel.
package com.google.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp>, Parcelable {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(long seconds, int nanoseconds) {
        if (nanoseconds < 0 || nanoseconds > 999_999_999)
            throw new IllegalArgumentException("nanoseconds out of range: " + nanoseconds);
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Timestamp(Date date) {
        long millis = date.getTime();
        this.seconds = Math.floorDiv(millis, 1000L);
        this.nanoseconds = (int) Math.floorMod(millis, 1000L) * 1_000_000;
    }

    public long getSeconds() {
        return seconds;
    }

    /** Milliseconds precision: nanoseconds below a millisecond are dropped. */
    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1_000_000);
    }

    @Override
    public int compareTo(Timestamp other) {
        int c = Long.compare(seconds, other.seconds);
        return c != 0 ? c : Integer.compare(nanoseconds, other.nanoseconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && compareTo((Timestamp) o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seconds);
        dest.writeInt(nanoseconds);
    }

    public static final Creator<Timestamp> CREATOR = new Creator<Timestamp>() {
        @Override
        public Timestamp createFromParcel(Parcel in) {
            return new Timestamp(in.readLong(), in.readInt());
        }

        @Override
        public Timestamp[] newArray(int size) {
            return new Timestamp[size];
        }
    };
}
