/*
 * Target authentication handler whose scheme preference order is the list given at construction;
 * the base handler consults it when choosing among the challenged schemes.
 */
package httpauth;

import java.util.List;

import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;

public class PreferredTargetAuthHandler extends DefaultTargetAuthenticationHandler
{
	private final List<String> authPreferences;


	public PreferredTargetAuthHandler(List<String> authPreferences)
	{
		this.authPreferences = authPreferences;
	}


	@Override
	protected List<String> getAuthPreferences()
	{
		return authPreferences;
	}

}
