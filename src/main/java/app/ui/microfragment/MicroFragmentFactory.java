/*
 * Creates a MicroFragment from an Android Context and a value of type V, and is itself Boxable.
 */
package app.ui.microfragment;

import android.content.Context;

import org.dmfs.android.microfragments.MicroFragment;

import boxing.Boxable;

public interface MicroFragmentFactory<V> extends Boxable<MicroFragmentFactory<V>>
{
    MicroFragment<?> createFragment(Context context, V value);
}
