package org.dmfs.caldav.lib;

import android.net.Uri;

import org.dmfs.android.authorityservices.AuthorityBinder;

import caldav.CalendarAccountBinder;
import caldav.CalendarSyncBinder;

import org.dmfs.android.authorityservices.AuthorityService;

/**
 * Hands out binders for the authority service.
 */
public class CalendarAuthorityService extends AuthorityService
{
	@Override
	protected AuthorityBinder a(String authority)
	{
		// The authority argument is ignored, and each call returns a new CalendarSyncBinder.
		return new CalendarSyncBinder();
	}

	@Override
	protected org.dmfs.android.authorityservices.b_2 b(Uri accountUri)
	{
		return new CalendarAccountBinder(this, accountUri);
	}
}
