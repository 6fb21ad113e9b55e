// Stands in for the OAuth2 Android flow library's authorization flow: shows the grant's authorization URL in a web
// view fragment (android.app.Fragment) in the given container and, when the provider redirects to the client's
// redirect URI, posts the grant state for that redirect to the cage.
package authflow;

import android.app.Activity;
import android.os.Bundle;

import org.dmfs.pigeonpost.Cage;

import oauth.AuthProvider;

public final class AuthFlow
{
	private final ServiceConfigProvider config;
	private final AuthProvider grant;
	private final int containerId;
	private final Cage<AuthProvider.Factory> cage;


	public AuthFlow(ServiceConfigProvider config, AuthProvider grant, int containerId)
	{
		this(config, grant, containerId, null);
	}


	private AuthFlow(ServiceConfigProvider config, AuthProvider grant, int containerId, Cage<AuthProvider.Factory> cage)
	{
		this.config = config;
		this.grant = grant;
		this.containerId = containerId;
		this.cage = cage;
	}


	public AuthFlow withCage(Cage<AuthProvider.Factory> cage)
	{
		return new AuthFlow(config, grant, containerId, cage);
	}


	public void start(Activity activity)
	{
		Bundle args = new Bundle();
		args.putString(AuthFlowFragment.ARG_URL, grant.authorizationUrl().toASCIIString());
		args.putString(AuthFlowFragment.ARG_REDIRECT, config.entityProvider(activity).redirectUri().toASCIIString());
		args.putSerializable(AuthFlowFragment.ARG_GRANT, grant);
		args.putParcelable(AuthFlowFragment.ARG_CAGE, cage);
		AuthFlowFragment fragment = new AuthFlowFragment();
		fragment.setArguments(args);
		activity.getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}
}
