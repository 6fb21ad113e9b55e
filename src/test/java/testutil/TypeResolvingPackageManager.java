package testutil;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;


/**
 * Android's package manager resolves the type of an intent's content uri with the uri's provider before it matches the intent filters;
 * Robolectric's matches the uri as it is.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class TypeResolvingPackageManager extends ShadowApplicationPackageManager
{
	private static Intent typed(Intent intent)
	{
		if (intent.getType() != null || intent.getData() == null || !"content".equals(intent.getData().getScheme()))
		{
			return intent;
		}
		return new Intent(intent).setDataAndType(intent.getData(), RuntimeEnvironment.getApplication().getContentResolver().getType(intent.getData()));
	}


	@Implementation
	@Override
	protected ResolveInfo resolveActivity(Intent intent, int flags)
	{
		return super.resolveActivity(typed(intent), flags);
	}


	@Implementation
	@Override
	protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags)
	{
		return super.queryIntentActivities(typed(intent), flags);
	}


	@Implementation
	@Override
	protected List<ResolveInfo> queryIntentServices(Intent intent, int flags)
	{
		return super.queryIntentServices(typed(intent), flags);
	}
}
