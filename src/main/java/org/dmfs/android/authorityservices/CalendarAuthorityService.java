/*
 * Calendar flavour of AuthorityService: the authority action always gets a new
 * CalendarSyncBinderImpl, and the settings action gets a settings binder for the given uri.
 */
package org.dmfs.android.authorityservices;

import android.net.Uri;

import app.sync3.CalendarSyncBinder;
import app.sync3.CalendarSyncBinderImpl;

public class CalendarAuthorityService extends AuthorityService
{
    @Override
    protected CalendarSyncBinder createAuthorityManager(String authority)
    {
        return new CalendarSyncBinderImpl(this);
    }

    @Override
    protected DataBinder createSettingsManager(Uri uri)
    {
        return new app.sync3.CalendarAuthorityService(this, uri);
    }
}
