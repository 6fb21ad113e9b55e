// Stand-in for androidx.appcompat.widget.Toolbar (AndroidX AppCompat, served only as an AAR).
// Hands on to the framework's android.widget.Toolbar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
	public Toolbar(Context context)
	{
		super(context);
	}


	public Toolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
