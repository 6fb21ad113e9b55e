/*
 * Marks a value holder that can also be written to a parcel.
 */
package org.dmfs.android.microwizard.box;

import android.os.Parcelable;

import holder.ValueHolder;

public interface Box<T> extends ValueHolder<T>, Parcelable
{
}
