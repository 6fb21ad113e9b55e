package font.loader;

import android.provider.FontRequest;


/**
 * A request for a downloadable font: the font provider (authority and package) and the query it answers.
 */
final class AttendeeWriter
{
	private final FontRequest request;
	private final String identifier;


	AttendeeWriter(String providerAuthority, String providerPackage, String query)
	{
		request = new FontRequest(providerAuthority, providerPackage, query);
		identifier = providerAuthority + "-" + providerPackage + "-" + query;
	}


	String getIdentifier()
	{
		return identifier;
	}


	FontRequest getRequest()
	{
		return request;
	}
}
