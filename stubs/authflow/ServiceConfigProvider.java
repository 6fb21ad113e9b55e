// Stands in for the OAuth2 Android flow library's client factory: makes the OAuth2 client for a context.
package authflow;

import android.content.Context;

import oauth.EntityProvider;

public interface ServiceConfigProvider
{
	EntityProvider entityProvider(Context context);
}
