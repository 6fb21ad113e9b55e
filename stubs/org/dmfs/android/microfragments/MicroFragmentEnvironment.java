// Stand-in for org.dmfs.android.microfragments.MicroFragmentEnvironment (dmfs microfragments library,
// not served by any registry): what a step's Fragment sees of its step and its host.
package org.dmfs.android.microfragments;

public interface MicroFragmentEnvironment<T>
{
    /**
     * microFragment(): the step the Fragment shows.
     */
    MicroFragment<T> D();

    /**
     * host(): the host that shows the step.
     */
    MicroFragmentHost e();
}
