/*
 * Supplies the two factory hooks of AuthorityService: for each authority string it builds an
 * ExtendedProperty as the authority manager, and for each URI a SettingsManager built with this
 * service.
 */
package org.dmfs.caldav.lib;

import android.net.Uri;

import caldav.ExtendedProperty;
import caldav.SettingsManager;

import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.android.authorityservices.DataBinder;

import app.sync3.CalendarSyncBinder;

public class TasksAuthorityService extends AuthorityService
{

	@Override
	protected CalendarSyncBinder createAuthorityManager(String authority)
	{
		return new ExtendedProperty(authority);
	}

	@Override
	protected DataBinder createSettingsManager(Uri uri)
	{
		return new SettingsManager(this, uri);
	}

}
