/*
 * Plugs addressbook behaviour into the base authority service by returning an
 * AddressbookAuthorityManager for each authority string and an AddressbookSettingsManager for each
 * settings URI tag, each built with this service and the given key.
 */
package org.dmfs.draterix.authorityservices;

import android.net.Uri;

import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.android.authorityservices.DataBinder;

import app.sync3.CalendarSyncBinder;

import addressbook.AddressbookAuthorityManager;
import addressbook.AddressbookSettingsManager;

/**
 * An authority service for addressbooks.
 */
public class AddressbookAuthorityService extends AuthorityService
{
    @Override
    protected CalendarSyncBinder createAuthorityManager(String authority)
    {
        return new AddressbookAuthorityManager(this, authority);
    }


    @Override
    protected DataBinder createSettingsManager(Uri tag)
    {
        return new AddressbookSettingsManager(this, tag);
    }

}
