// Stand-in for r6.a_2, a shortened library type: something that can put itself into a parcelable Box.
package r6;

import org.dmfs.android.microwizard.box.Box;

public interface a_2<T>
{
    /**
     * A Box that holds this value and can be written to a Parcel.
     */
    Box<T> m();
}
