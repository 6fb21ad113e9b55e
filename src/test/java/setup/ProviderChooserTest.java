/*
 * Builds the chooser with an origin extra, checks that its list holds one provider named by the
 * app's provider_name string, then clicks that row and checks the intent started for a result: the
 * setup action, data with the password scheme, and the origin passed along.
 */
package setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.dmfs.draterix.lib.AccountChooserActivity2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.Provider;


/**
 * The provider chooser lists the providers of the XML resource its meta data names and starts the setup of the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderChooserTest
{
	@Test
	public void pickedProviderStartsItsSetup()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountChooserActivity2.class).putExtra("origin", "test");
		// setup() runs create, start and resume, so the list adapter is filled before it is read.
		AccountChooserActivity2 activity = Robolectric.buildActivity(AccountChooserActivity2.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(activity.getString(com.taltevel.auerswald.R.string.provider_name), ((Provider) list.getAdapter().getItem(0)).name);

		shadowOf(list).performItemClick(0);
		// This is null if the click started nothing, so the next line would then fail with a
		// NullPointerException.
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals("password", setup.getData().getScheme());
		assertEquals("test", setup.getStringExtra("origin"));
	}
}
