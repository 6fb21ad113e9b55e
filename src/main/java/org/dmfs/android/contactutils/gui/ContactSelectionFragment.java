/*
 * Shows the device's contacts by display name and reports the ids of the checked rows to the host
 * activity, which onAttach requires to implement ContactsSelectionInterface. z0 builds a
 * CursorLoader over ContactsContract.Contacts, registers this fragment as its listener and
 * attaches an empty ContactAdapter. Each finished load reaches onLoadComplete, which swaps the
 * cursor into the adapter. Menu items check or uncheck every row, the button sends the checked
 * item ids, and N0 resets the loader.
 */
package org.dmfs.android.contactutils.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.MenuRes;

public class ContactSelectionFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor>, View.OnClickListener {
    public interface ContactsSelectionInterface {
        /**
         * Called when the user has selected a set of contacts.
         *
         * @param selectedContactIds
         *            Array of all selected contact ids.
         */
        public void onContactsSelected(long[] selectedContactIds);
    }

    /**
     * Binds only the display name. columnIndex is looked up per cursor in changeCursor, so
     * bindView depends on changeCursor having run for the current cursor.
     */
    public class ContactAdapter extends CursorAdapter {
        LayoutInflater inflater;
        int columnIndex;

        public ContactAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactItemView accountView = (ContactItemView) view;
            accountView.setContactName(cursor.getString(columnIndex));
        }


        @TargetApi(11)
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(LayoutRes.contact_item, parent, false);
        }

    }

    private ContactsSelectionInterface callback;

    private ListView listView;
    private Button selectButton;
    private CursorAdapter adapter;
    private Loader<Cursor> loader;


    /**
     * Walks every row the ListView reports; before any cursor arrives, the adapter count is zero
     * and nothing changes.
     */
    private void setAllChecked(boolean value) {
        for (int i = 0; i < listView.getCount(); ++i)
            listView.setItemChecked(i, value);
    }


    @Override
    public void onAttach(Activity activity) {
        // Any host that does not implement the callback is rejected before super.onAttach runs.
        if (activity instanceof ContactsSelectionInterface)
            callback = (ContactsSelectionInterface) activity;
        else
            throw new IllegalArgumentException(activity.toString()
                    + "should implement ContactsSelectionInterface to use this fragment.");
        super.onAttach(activity);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void F0(Bundle savedInstanceState) {
        Q1(true);
        super.F0(savedInstanceState);

        // getActionBar exists only from API 11, hence the version check before enabling the up
        // affordance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            w().getActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.contact_selection, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both views are kept because z0 later sets the adapter and the click listener on them.
        LinearLayout rootView = (LinearLayout) inflater.inflate(LayoutRes.contact_selection, container, false);
        listView = rootView.findViewById(android.R.id.list);
        selectButton = rootView.findViewById(android.R.id.button1);
        return rootView;
    }


    @Override
    public boolean T0(MenuItem item) {
        int itemId = item.getItemId();
        // Handled items still fall through to super.T0, and its result is what gets returned.
        if (itemId == IdRes.select_all) {
            setAllChecked(true);
        } else if (itemId == IdRes.select_none) {
            setAllChecked(false);
        } else if (itemId == android.R.id.home) {
            L().a1();
        }
        return super.T0(item);
    }


    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        // CursorAdapter.changeCursor closes the previous cursor, and the override above then
        // refreshes the name column index for the new one.
        adapter.changeCursor(data);
    }


    @Override
    public void N0() {
        super.N0();
        // the query stops observing the contacts and closes its last cursor
        if (loader != null) {
            loader.reset();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            // getCheckedItemIds returns adapter ids, which CursorAdapter takes from the _id
            // column, so these are contact ids; with nothing checked the array is empty.
            long[] ids = listView.getCheckedItemIds();
            callback.onContactsSelected(ids);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);
        Activity activity = w();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String projection[] = new String[3];
        // CursorAdapter needs a column named _id, and that column also supplies the ids that
        // onClick reports.
        projection[0] = ContactsContract.Contacts._ID;
        projection[1] = ContactsContract.Contacts.DISPLAY_NAME;
        projection[2] = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;

        // With no selection, arguments or sort order, every contact is returned in the provider's
        // default order.
        loader = new CursorLoader(activity, uri, projection,
                null, null, null);
        loader.registerListener(1, this);
        loader.x();
        // The adapter starts with a null cursor and shows no rows until onLoadComplete hands it
        // one.
        adapter = new ContactAdapter(activity, null, false);
        listView.setAdapter(adapter);
        selectButton.setOnClickListener(this);
    }

}
