package boxing;

import org.dmfs.android.microwizard.box.Box;

/**
 * Something that can put itself into a {@link Box}, so it can be written to a Parcel.
 */
public interface Boxable<T>
{
    Box<T> boxed();
}
