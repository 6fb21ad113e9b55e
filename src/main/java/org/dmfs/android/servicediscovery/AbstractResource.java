package org.dmfs.android.servicediscovery;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Parcelable;

/**
 * This abstract class declares no CREATOR of its own, so the lint check that requires one is
 * suppressed.
 */
@SuppressLint({ "ParcelCreator" })
public abstract class AbstractResource implements Parcelable {

    /**
     * Returns the name of the resource.
     *
     * @return The name as {@link String}.
     */
    public abstract String getName();

    /**
     * Returns the {@link Uri} of the resource.
     *
     * @return The {@link Uri}.
     */
    public abstract Uri getUri();

}
