package org.dmfs.draterix.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This class receives setup links and calls the authenticator's create account activity with the data of the link prefilled. The data of the intent's URI
 * may have the following format:
 * scheme:[//[user[:password]@]server[:port][/path/]][#[name=value]&...]
 * 
 * The fragment parameters are passed as defaults, the parameter 'auth' sets the data of the authenticator intent.
 */
public class SetupLinkReceiver extends Activity
{
	@SuppressWarnings("unused")
	private static final String TAG = "org.dmfs.draterix.lib.SetupLinkReceiver";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A saved state means the activity was recreated after forwarding, so finishing avoids
		// starting setup a second time.
		if (savedInstanceState != null)
		{
			finish();
			return;
		}

		Intent it = getIntent();
		Uri data = it.getData();

		Bundle extras = it.getExtras();
		// build intent for the authenticator
		Intent setupIntent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT");
		// only send the intent back to our internal app
		setupIntent.setPackage(getPackageName());

		// copy all extras
		if (extras != null)
		{
			setupIntent.putExtras(extras);
		}

		// evaluate host
		// build url
		String host = data.getHost();
		if (host != null)
		{
			String path = data.getEncodedPath();
			int port = data.getPort();
			String url = (data.getScheme().endsWith("s") ? "https://" : "http://") + host + (port >= 0 ? ":" + port : "") + (path != null ? path : "");
			setupIntent.putExtra("url", url);
		}

		String authority = data.getUserInfo();
		if (authority != null)
		{
			// first colon is the separator
			int sep = authority.indexOf(":");
			if (sep >= 0)
			{
				// split into username + password
				setupIntent.putExtra("username", authority.substring(0, sep));
				setupIntent.putExtra("password", authority.substring(sep + 1));
			}
			else
			{
				setupIntent.putExtra("username", authority);
			}
		}
		// A password extra overrides one taken from the URI.
		if (extras != null && extras.containsKey("org.dmfs.authenticator.setup.PASSWORD"))
		{
			String password = extras.getString("org.dmfs.authenticator.setup.PASSWORD");
			setupIntent.putExtra("password", password);
		}

		// add anything in the fragment as preset
		Bundle defaults = new Bundle();
		String fragment = data.getEncodedFragment();
		if (fragment != null)
		{
			// Parts are decoded after splitting, so an encoded '&' or '=' stays inside a name or
			// value. A part without '=' is stored as "true", and a repeated name keeps its last
			// value.
			String[] parts = fragment.split("&");
			for (String part : parts)
			{
				try
				{
					int sep = part.indexOf("=");
					if (sep >= 0)
					{
						defaults.putString(URLDecoder.decode(part.substring(0, sep), "UTF-8"), URLDecoder.decode(part.substring(sep + 1), "UTF-8"));
					}
					else
					{
						defaults.putString(URLDecoder.decode(part, "UTF-8"), "true");
					}
				}
				catch (UnsupportedEncodingException e)
				{
					// can't decode this part, so try the next one...
					e.printStackTrace();
				}
			}

			setupIntent.putExtra("defaults", defaults);
		}

		// set auth data if available
		String auth = defaults.getString("auth");
		// Without an "auth" default the intent data is the URI "password:".
		setupIntent.setData(Uri.parse(auth == null ? "password:" : auth));

		// The setup result goes to the caller of this activity, which finishes straight away.
		setupIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		startActivity(setupIntent);

		// we're done here
		finish();
	}

}
