/*
 * Measures a ContentProviderOperation by writing it into a freshly obtained Parcel. Every Number
 * accessor repeats the whole write, so each call costs one serialisation.
 */
package provider.cursor;

import android.content.ContentProviderOperation;
import android.os.Parcel;

/**
 * The size of an operation when written to a {@link Parcel}.
 */
public final class OperationSize extends Number {
    private final ContentProviderOperation operation;

    public OperationSize(ContentProviderOperation operation) {
        this.operation = operation;
    }

    private int parcelSize() {
        Parcel parcel = Parcel.obtain();
        // The flag 0 asks for no special write behaviour.
        this.operation.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        // dataSize is read before recycle because recycling hands the Parcel back to the pool and
        // drops its contents.
        parcel.recycle();
        return size;
    }

    @Override
    public int intValue() {
        return parcelSize();
    }

    @Override
    public long longValue() {
        return (long) parcelSize();
    }

    @Override
    public float floatValue() {
        return (float) parcelSize();
    }

    @Override
    public double doubleValue() {
        return (double) parcelSize();
    }
}
