// Stand-in for org.dmfs.parcel.BoxSource (dmfs parcel library, not served by any registry):
// something that can put itself into a parcelable Box.
package org.dmfs.parcel;

import org.dmfs.android.microwizard.box.Box;

public interface BoxSource<T>
{
    Box<T> boxed();
}
