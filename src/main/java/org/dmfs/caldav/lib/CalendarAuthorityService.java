/*
 * Supplies the two objects its AuthorityService base asks for: a new CalendarSyncBinder for any
 * authority string, and a settings DataBinder built from this service and the account URI.
 */
package org.dmfs.caldav.lib;

import android.net.Uri;

import org.dmfs.android.authorityservices.DataBinder;

import caldav.res.CalendarSyncBinder;

import org.dmfs.android.authorityservices.AuthorityService;

public class CalendarAuthorityService extends AuthorityService
{
	@Override
	protected CalendarSyncBinder createAuthorityManager(String authority)
	{
		return new CalendarSyncBinder();
	}

	@Override
	protected DataBinder createSettingsManager(Uri accountUri)
	{
		return new caldav.res.CalendarAuthorityService(this, accountUri);
	}
}
