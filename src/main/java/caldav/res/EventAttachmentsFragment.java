package caldav.res;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import annotation.PersistKey;
import calendar.sync.AttachmentInfo;
import calendar.sync.ExtendedProperty;
import calendar.sync.LinkedAttachment;
import provider.CalendarContract2;
import fragments.BaseFragment;
import logging.Logger;

/**
 * Lists the extended properties of one event whose name ends in "Attachment". Tapping an item
 * opens its URL.
 */
public class EventAttachmentsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    /**
     * The key must match the argument key used in newInstance, or the id is not restored.
     */
    @PersistKey(key = "eventid")
    private long mEventId;

    /**
     * Creates a new instance of the fragment
     * 
     * @param eventId
     *            The id of the event
     * @return An instance of the fragment
     */
    public static final EventAttachmentsFragment newInstance(long eventId)
    {
        // create new fragment
        EventAttachmentsFragment f = new EventAttachmentsFragment();
        // create arguments
        Bundle args = new Bundle();
        // set event id
        args.putLong("eventid", eventId);
        // sign the arguments
        f.O1(args);
        // return the fragment
        return f;
    }

    /**
     * Created in onCreateView before the loader is started, so the loader callbacks can use it.
     */
    private CursorAdapter attachmentAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutRes.ATTACHMENT_LIST, container, false);

        // get the view
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // set the on item click listener
        list.setOnItemClickListener(this);

        // create the adapter
        attachmentAdapter = new AttachmentAdapter(w(), null);
        // initialize the loader
        getLoaderManager().c(0, null, this);
        // set the adapter
        list.setAdapter(attachmentAdapter);

        // The log call uses an empty tag.
        Logger.log("", mEventId + "");

        return view;
    }


    /**
     * swapCursor does not close the old cursor, because the loader owns and closes it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // change the cursor
        attachmentAdapter.swapCursor(cursor);
    }


    /**
     * The reference is dropped so the adapter does not use a cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0)
    {
        // remove the cursor
        attachmentAdapter.swapCursor(null);

    }


    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
    {

        // The event id is a long placed straight into the selection. The LIKE pattern
        // "%Attachment" matches any name ending in Attachment.
        return new CursorLoader(w(), CalendarContract2.ExtendedProperties.CONTENT_URI, null, "event_id=" + mEventId + " and name like ?",
                new String[] { "%Attachment" }, null);
    }

    /**
     * A ViewAdapter for attachments.
     */
    private final class AttachmentAdapter extends CursorAdapter
    {

        // the inflater
        private final LayoutInflater inflater;

        // the application context
        private final Context appContext;


        /**
         * Create a new {@link AttachmentAdapter} for the specified {@link Cursor}.
         * 
         * @param context
         *            The {@link Context} to use.
         * @param c
         *            The {@link Cursor} to load the entries from.
         */
        public AttachmentAdapter(Context context, Cursor c)
        {
            // Automatic requery is off, because new data arrives through the loader instead.
            super(context, c, false);

            // Only the application context is kept, for formatting sizes.
            appContext = context.getApplicationContext();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            AttachmentInfo info;
            try
            {
                // Rows that cannot be read as an AttachmentInfo are shown empty and without a tag.
                info = (AttachmentInfo) ExtendedProperty.fromCursor(cursor);
            }
            catch (Exception e)
            {
                view.setTag(null);
                ((TextView) view.findViewById(android.R.id.title)).setText(null);
                ((TextView) view.findViewById(android.R.id.text2)).setText(null);
                return;
            }

            // onItemClick reads this tag to find the URL to open.
            view.setTag(info);

            String name = info.getFileName();

            // If the attachment has no name but a URL we derive the name from the URL.
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(info.getUrl()))
            {
                // Linked attachments show the full URL. Others show the last path segment, e.g.
                // .../docs/report.pdf gives report.pdf, which is null for a URL without a path.
                if (info instanceof LinkedAttachment)
                {
                    // linked attachments don't have a name but might have a nice URL
                    name = info.getUrl();
                }
                else
                {
                    // we just use the last path segment of the URL otherwise
                    name = Uri.parse(info.getUrl()).getLastPathSegment();
                }
            }

            // set the name
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            // name may still be null or empty here.
            titleView.setText(name);
            // select the view, so that long names are scrolled
            titleView.setSelected(true);
            // set the file size
            ((TextView) view.findViewById(android.R.id.text2)).setText(formatSize(info.getSize()));

        }


        /**
         * Format a file size in to a suitable string (bytes, kilo bytes, etc.).
         * 
         * @param size
         *            The file size as {@link Long}.
         * @return A {@link String} representation of the size.
         */
        private String formatSize(long size)
        {
            // Negative sizes are not caught here and fall into the bytes branch.
            if (size == 0)
            {
                // 0 bytes is invalid
                return "";
            }

            if (size < 1024)
            {
                // render as bytes
                return appContext.getString(StringRes.FORMAT_BYTES, size);
            }
            else
            {
                int fm;
                float fs;

                // 1023 shows as bytes, 1536 gives 1.5 KB and 1048575 gives about 1024.0 KB, with one
                // decimal.
                if (size < (1024 * 1024))
                {
                    // render as kilo-bytes
                    fm = StringRes.FORMAT_KILOBYTES;
                    // The float cast keeps the fraction. Integer division would turn 1536 into 1.
                    fs = (float) size / 1024;
                }
                else
                {
                    // render as mega-bytes
                    fm = StringRes.FORMAT_MEGABYTES;
                    // There is no larger unit, so 2147483648 bytes gives 2048.0.
                    fs = (float) size / (1024 * 1024);
                }

                return appContext.getString(fm, fs);
            }
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return inflater.inflate(LayoutRes.ATTACHMENT_ITEM, parent, false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) When the item is clicked the
     * attachment URL is opened
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // retrieve the properties from the view's tag
        AttachmentInfo prop = (AttachmentInfo) view.getTag();

        // check if the properties are not null
        if (prop != null && !TextUtils.isEmpty(prop.getUrl()))
        {
            // create new intent
            Intent actionViewIntent = new Intent(Intent.ACTION_VIEW);
            // set the data to the URI
            actionViewIntent.setData(Uri.parse(prop.getUrl()));
            // start the intent
            try
            {
                w().startActivity(actionViewIntent);
            }
            catch (ActivityNotFoundException e)
            {
                Logger.log("", "no activity found for " + prop.getUrl());
            }
        }
    }
}
