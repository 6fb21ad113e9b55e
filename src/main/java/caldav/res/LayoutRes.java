package caldav.res;

import com.taltevel.auerswald.R;

/**
 * Layout ids the code reads from this package.
 */
public final class LayoutRes
{
	public static final int CALENDAR_ITEM = R.layout.calendar_item;
	public static final int ATTACHMENT_LIST = R.layout.attachment_list;
	public static final int ATTACHMENT_ITEM = R.layout.attachment_item;
	public static final int activity_extended_event_details = R.layout.activity_extended_event_details;
	// the WebCal subscription screen; the name activity_authenticator is taken by the account setup screen, whose views differ
	public static final int activity_authenticator = R.layout.webcal_authenticator;
	// the OAuth2 setup with the authorization flow in its container
	public static final int oauth_authenticator = R.layout.oauth_authenticator;


	private LayoutRes()
	{
	}
}
