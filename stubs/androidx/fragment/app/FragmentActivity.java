// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library, served only as an
// AAR). Hands on to the framework's android.app.Activity, whose FragmentManager hosts the fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
}
