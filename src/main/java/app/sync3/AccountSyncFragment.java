/*
 * Shows, for one account, a list with one section per sync authority, each section filled by an
 * adapter that a bound authority service delivers. F0 sorts the authorities, may request a sync
 * for each, and creates one AuthorityServiceConnection per authority; c1 binds them and d1 unbinds
 * them. When a service connects, its binder is asked to load calendars with this fragment as
 * listener, and onCalendarsReady places the delivered adapter at its authority's index and
 * rebuilds the sectioned list. Section headers show each authority's last sync time and are
 * refreshed by refreshTask, which reschedules itself at each minute boundary, and on every sync
 * status change.
 */
package app.sync3;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.authorityservices.AuthorityService;

import annotation.NamespacedField;
import annotation.PersistKey;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.MenuRes;
import app.ids.main.StringRes;

import fragments.BaseFragment;

public class AccountSyncFragment extends BaseFragment implements CalendarSyncBinder.CalendarListener, AdapterView.OnItemClickListener, SyncStatusObserver
{
    /**
     * One minute in milliseconds, used both to round sync times down to the minute and to time
     * refreshTask.
     */
    private static final long MINUTE_IN_MILLIS = 60000L;

    /**
     * The key matches the "account" entry that newInstance puts into the arguments bundle.
     */
    @PersistKey(key = "account")
    private Account mAccount;

    /**
     * Together with mPositionFromTop, the scroll position captured in V0 and onCalendarsReady and
     * restored with setSelectionFromTop after an adapter swap.
     */
    @NamespacedField
    private int mFirstListIndex = 0;

    @NamespacedField
    private int mPositionFromTop = 0;

    ListView listView;
    /**
     * Sorted authority names; index i here is the same authority as index i in adapters.
     */
    private List<String> accountNames;
    /**
     * One slot per authority, null until that authority's service has delivered its adapter; sized
     * in J0.
     */
    private SelectableListAdapter[] adapters;
    private SectionedListAdapter<SelectableListAdapter> sectionAdapter;
    /**
     * Connections keyed by authority, filled in F0.
     */
    private Map<String, AuthorityServiceConnection> syncTasks = new HashMap<String, AuthorityServiceConnection>(5);

    /**
     * Handle returned by addStatusChangeListener in a1, needed to remove that same listener in V0.
     */
    private Object statusHandle;

    /**
     * Writes the relative time of the authority's last sync into the header; the header text is
     * left untouched when the connection or context is missing or no sync time is recorded (zero).
     */
    private final SectionedListAdapter.HeaderBinder itemBinder = new SectionedListAdapter.HeaderBinder()
    {
        @Override
        public void bindHeader(View view, int position)
        {
            View title = view.findViewById(android.R.id.text1);
            String authority = accountNames.get(position);
            AuthorityServiceConnection task = syncTasks.get(authority);
            Context context = w();
            if (title instanceof TextView && task != null && context != null)
            {
                long lastSync = task.binder.getLastSync(mAccount);
                // The time is truncated to whole minutes, e.g. 125000 ms becomes 125000 / 60000 *
                // 60000 = 120000, so the text only changes at minute steps.
                if (lastSync != 0)
                {
                    ((TextView) title).setText(context.getString(StringRes.last_sync, DateUtils.getRelativeDateTimeString(context,
                            lastSync / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS, MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 589840)));
                }
            }
        }
    };

    /**
     * Notifies the section adapter's observers so headers are bound again, then schedules its next
     * run.
     */
    private final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (AccountSyncFragment.this.x0())
            {
                sectionAdapter.notifyObservers();
            }
            // refresh again at the start of the next minute
            listView.postDelayed(refreshTask, MINUTE_IN_MILLIS - System.currentTimeMillis() % MINUTE_IN_MILLIS);
        }
    };

    /**
     * Creates the fragment with the account stored in its arguments under "account".
     */
    public static AccountSyncFragment newInstance(Account account)
    {
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        AccountSyncFragment fragment = new AccountSyncFragment();
        fragment.O1(args);
        return fragment;
    }

    /**
     * Loads and sorts the authorities, then creates one service connection per authority; the sync
     * with the collections extra is requested only when savedInstanceState is null, so recreating
     * from saved state does not start new syncs.
     */
    @Override
    public void F0(Bundle savedInstanceState)
    {
        super.F0(savedInstanceState);
        FragmentActivity activity = w();

        accountNames = SyncUtils.getSyncAuthorities(mAccount, true, true);
        // Sorting fixes the section order and the index shared by accountNames and adapters.
        Collections.sort(accountNames);

        if (activity != null && accountNames != null)
        {
            for (String authority : accountNames)
            {
                if (savedInstanceState == null)
                {
                    Bundle extras = new Bundle();
                    extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
                    ContentResolver.requestSync(mAccount, authority, extras);
                }
                // Connections are only created here; binding happens in c1.
                syncTasks.put(authority, new AuthorityServiceConnection(activity, mAccount, authority, this));
            }
        }
    }

    /**
     * Calls reset on every loaded section adapter; empty slots are skipped.
     */
    private void refreshAdapters()
    {
        for (AuthorityServiceConnection task : syncTasks.values())
        {
            for (SelectableListAdapter adapter : adapters)
            {
                if (adapter != null)
                {
                    adapter.reset();
                }
            }
        }
    }

    /**
     * Hides the sync settings item when createAccountSettingsIntent finds nothing that can handle
     * the request.
     */
    @Override
    public void I0(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuRes.account_sync, menu);
        if (createAccountSettingsIntent() == null)
        {
            MenuItem item = menu.findItem(IdRes.menu_sync_settings);
            if (item != null)
            {
                item.setVisible(false);
            }
        }
        super.I0(menu, inflater);
    }

    /**
     * Inflates the list, sizes adapters from accountNames (which must be non-null here) and
     * installs an empty sectioned adapter that onCalendarsReady later replaces.
     */
    @Override
    public View J0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutRes.account_sync_fragment, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        adapters = new SelectableListAdapter[accountNames.size()];

        sectionAdapter = new SectionedListAdapter<SelectableListAdapter>(w(), LayoutRes.section_header);
        listView.setAdapter(sectionAdapter);
        listView.setOnItemClickListener(this);
        // The delay reaches the next whole minute: at 45000 ms past a minute it is 60000 - 45000 =
        // 15000 ms.
        listView.postDelayed(refreshTask, MINUTE_IN_MILLIS - System.currentTimeMillis() % MINUTE_IN_MILLIS);
        Q1(true);

        return v;
    }

    /**
     * The sync settings item passes the settings intent to a2; sync now resets the adapters and
     * passes an ACTION_SYNC intent, limited to this app's package and carrying the account, to a2.
     * Other items go straight to the superclass.
     */
    @Override
    public boolean T0(MenuItem item)
    {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == IdRes.menu_sync_settings)
        {
            intent = createAccountSettingsIntent();
            a2(intent);
        }
        else if (itemId == IdRes.menu_sync_now)
        {
            refreshAdapters();
            intent = new Intent(android.content.Intent.ACTION_SYNC);
            intent.setPackage(w().getPackageName());
            intent.putExtra("account", mAccount);
            a2(intent);
        }

        return super.T0(item);
    }

    /**
     * Returns an ACCOUNT_SYNC_SETTINGS intent for the account, or null when w() yields null or no
     * activity resolves the intent; I0 treats null as the option being unavailable.
     */
    private Intent createAccountSettingsIntent()
    {
        Activity activity = w();
        if (activity == null)
        {
            return null;
        }

        Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
        intent.putExtra("account", mAccount);

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        if (resolved.size() == 0)
        {
            return null;
        }
        return intent;
    }

    /**
     * Saves the scroll position, removes the listener registered in a1 and cancels any pending
     * refreshTask run.
     */
    @Override
    public void V0()
    {
        super.V0();
        mFirstListIndex = listView.getFirstVisiblePosition();
        View childAtTop = listView.getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        mPositionFromTop = (childAtTop == null) ? 0 : (childAtTop.getTop() - listView.getPaddingTop());
        ContentResolver.removeStatusChangeListener(statusHandle);
        listView.removeCallbacks(refreshTask);
    }

    /**
     * Registers for active-sync status changes and restarts the minute timer; removing callbacks
     * first keeps the run scheduled in J0 from running alongside this one.
     */
    @Override
    public void a1()
    {
        super.a1();
        statusHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
        listView.removeCallbacks(refreshTask);
        listView.postDelayed(refreshTask, MINUTE_IN_MILLIS - System.currentTimeMillis() % MINUTE_IN_MILLIS);
    }

    /**
     * Stores the adapter at its authority's index and builds a fresh sectioned adapter from every
     * loaded slot, in sorted authority order, titled with provider labels; e.g. with authorities
     * [a, b, c] and only b loaded, the new adapter has one section for b. The list is swapped only
     * if the slot actually changed, so delivering the same adapter again keeps the current adapter
     * and scroll.
     */
    @Override
    public void onCalendarsReady(String authority, SelectableListAdapter adapter)
    {
        if (!n0())
        {
            // this fragment isn't attached to an activity
            return;
        }

        SectionedListAdapter<SelectableListAdapter> newSectionAdapter = new SectionedListAdapter<SelectableListAdapter>(w(), LayoutRes.section_header);
        mFirstListIndex = listView.getFirstVisiblePosition();
        View childAtTop = listView.getChildAt(0);
        // offset of the first visible item relative to the top of the list
        mPositionFromTop = (childAtTop == null) ? 0 : (childAtTop.getTop() - listView.getPaddingTop());

        boolean changed = false;
        int size = adapters.length;
        for (int i = 0; i < size; i++)
        {
            if (TextUtils.equals(accountNames.get(i), authority) && adapters[i] != adapter)
            {
                adapters[i] = adapter;
                changed = true;
            }
            if (adapters[i] != null)
            {
                newSectionAdapter.addSection(adapters[i], itemBinder, SyncUtils.getProviderLabel(w(), accountNames.get(i)));
            }
        }

        if (changed)
        {
            // sectionAdapter is replaced as well, so onItemClick, onStatusChanged and refreshTask
            // use the new adapter.
            listView.setAdapter(sectionAdapter = newSectionAdapter);
            listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
            // The saved position is applied once more from a posted runnable, after the list has
            // processed the adapter change.
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
                }
            });
        }
    }

    /**
     * Binds every authority connection, which bind ignores when already bound or connecting, then
     * posts a check of the global auto-sync setting; if it is off, a snackbar offers to switch it
     * on and confirms when tapped.
     */
    @Override
    public void c1()
    {
        super.c1();
        for (AuthorityServiceConnection task : syncTasks.values())
        {
            task.bind();
        }

        final View view = i0();
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ContentResolver.getMasterSyncAutomatically())
                {
                    Snackbar notification = Snackbar.make(view, StringRes.master_sync_disabled, 10000);
                    notification.setAction(StringRes.enable_master_sync, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View button)
                        {
                            ContentResolver.setMasterSyncAutomatically(true);
                            Snackbar.make(view, StringRes.master_sync_enabled, Snackbar.LENGTH_SHORT).R();
                        }
                    });
                    notification.g0(0xff4caf50);
                    notification.F().setBackgroundColor(0xd0000000);
                    notification.R();
                }
            }
        });
    }

    /**
     * Resets the adapters and unbinds every connection, the counterpart of the binding in c1.
     */
    @Override
    public void d1()
    {
        super.d1();
        refreshAdapters();
        for (AuthorityServiceConnection task : syncTasks.values())
        {
            task.unbind();
        }
    }

    //
    // AdapterView.OnItemClickListener
    //

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SelectableListAdapter adapter = sectionAdapter.getSectionAdapter(position);
        int sectionPosition = sectionAdapter.getPositionInSection(position);

        adapter.isSelectable(sectionPosition);
    }

    /**
     * The change is posted to the list view so the adapter is notified on the thread that handles
     * that view.
     */
    @Override
    public void onStatusChanged(final int which)
    {
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                sectionAdapter.notifyObservers();
            }
        });
    }

    @Override
    public void z0(Bundle savedInstanceState)
    {
        super.z0(savedInstanceState);
    }

    /**
     * Binds to the authority service of one authority and, once connected, asks the binder to load
     * calendars for the account with the given callback. connecting and bound track the binding,
     * and every change to them happens while holding this object's lock.
     */
    private class AuthorityServiceConnection implements ServiceConnection
    {
        private final CalendarSyncBinder.CalendarListener callback;
        private final Activity activity;
        private final Account account;
        private final Intent serviceIntent;
        private CalendarSyncBinder binder;
        private boolean connecting = false;
        private boolean bound = false;

        public AuthorityServiceConnection(Activity activity, Account account, String authority, CalendarSyncBinder.CalendarListener callback)
        {
            this.activity = activity;
            this.account = account;
            this.callback = callback;
            serviceIntent = AuthorityService.buildServiceIntent(w(), "org.dmfs.action.AUTHORITY_MANAGER", Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority));
        }

        public void bind()
        {
            synchronized (this)
            {
                if (connecting || bound || serviceIntent == null)
                {
                    // already connected or connecting, or there is nothing to bind to
                    return;
                }

                connecting = true;
                // connecting is set before bindService so another bind call during the connection
                // attempt returns early.
                activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
        }

        public void unbind()
        {
            synchronized (this)
            {
                if (bound || connecting)
                {
                    try
                    {
                        activity.unbindService(this);
                        // The flags are cleared only after a successful unbind.
                        bound = false;
                        connecting = false;
                    }
                    catch (NullPointerException e)
                    {
                    }
                }
            }
        }

        /**
         * The service must return a CalendarSyncBinder instance, since the cast fails for any
         * other binder; calendar loading starts right after the flags are updated.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            synchronized (this)
            {
                binder = (CalendarSyncBinder) service;
                bound = true;
                connecting = false;
                binder.loadCalendars(activity, account, callback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (this)
            {
                // The binder reference is kept. The binding stays registered until unbind, so it
                // counts as connecting.
                bound = false;
                connecting = true;
            }
        }
    }
}
