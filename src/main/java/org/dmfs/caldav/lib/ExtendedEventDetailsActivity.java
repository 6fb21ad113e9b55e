/*
 * Shows the attachments of one calendar event by putting an EventAttachmentsFragment for that
 * event into the fragment container of its layout. The event id is the numeric last path segment
 * of the intent's data URI, read with ContentUris.parseId, so the launching intent has to carry
 * such a URI.
 */
package org.dmfs.caldav.lib;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r_2;

import annotation.PersistKey;

import caldav.res.EventAttachmentsFragment;
import caldav.res.FragmentIds;
import caldav.res.LayoutRes;

import logging.Logger;

import org.dmfs.android.retentionmagic.FragmentActivity;

public class ExtendedEventDetailsActivity extends FragmentActivity
{

	@PersistKey(key = "customAppUri")
	private String mCustomAppUri;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activity_extended_event_details);

		Intent intent = getIntent();
		FragmentManager fm = C();

		if (getIntent().getExtras() != null)
		{
			Logger.debug("", getIntent().getExtras().keySet().toString());
		}
		Logger.debug("", mCustomAppUri + " " + intent.getData().toString() + "   " + ContentUris.parseId(intent.getData()));

		// Runs only on a fresh start. On recreation savedInstanceState is non-null and this block
		// is skipped, so no second fragment is added here.
		if (savedInstanceState == null)
		{
			r_2 ft = fm.m();
			ft.p(FragmentIds.fragment_container, EventAttachmentsFragment.newInstance(ContentUris.parseId(intent.getData())));

			// commit
			ft.h();
		}

	}
}
