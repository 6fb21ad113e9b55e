// Stand-in for p2.d_2, a shortened library type: the factory a wizard service asks for the first
// step of its wizard.
package p2;

import android.content.Context;
import android.content.Intent;

import org.dmfs.android.microfragments.MicroFragment;

public interface d_2
{
    /**
     * The first MicroFragment of the wizard, for the intent that started it.
     */
    MicroFragment<?> a(Context applicationContext, Intent intent);
}
