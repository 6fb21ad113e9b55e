// Stand-in for m0.b_2, the shortened name of androidx.loader.content.CursorLoader (AndroidX Loader,
// served only as an AAR). The framework's android.content.CursorLoader runs the query.
package m0;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class b_2 extends c_2<Cursor>
{
	public b_2(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder));
	}
}
