/*
 * Lists accounts in a ListView and reports the user's selection to the host activity, which
 * onAttach requires to implement AccountSelectionCallback. newInstance packs every option into a
 * Bundle under the same keys that the @PersistKey fields carry. z0 looks up the list and progress
 * views and calls loadAccounts. loadAccounts either fills the list at once with syncable accounts
 * or runs AccountLoadTask, whose onPostExecute calls showAccounts. The shared accounts list backs
 * the AccountAdapter rows, and onItemClick maps the checked positions back into it, passing each
 * selected Account with the callback id.
 */
package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import annotation.PersistKey;
import fragments.BaseFragment;
import contacts.copy.AccountEntry;
import contacts.copy.AccountLister;
import res.DrawableRes;
import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import res.PluralsRes;
import res.StringRes;

/**
 * A fragment that lists accounts and lets the user select one or more of them. The calling activity must implement
 * {@link AccountSelectionCallback}.
 *
 * @see AccountSelectionFragment.AccountSelectionCallback
 */
public class AccountSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    public interface AccountSelectionCallback
    {
        /**
         * Called when the user clicks an account, with all currently selected accounts.
         *
         * @param callbackId
         *         the id passed to {@link #newInstance}.
         * @param accounts
         *         the selected accounts.
         */
        void onAccountsSelected(int callbackId, Account[] accounts);


        /**
         * Called when the fragment is removed.
         *
         * @param callbackId
         *         the id passed to {@link #newInstance}.
         */
        void onCancel(int callbackId);
    }


    /**
     * Set in onAttach before super.onAttach runs; onItemClick calls it without a null check, so
     * clicks rely on onAttach having run first.
     */
    private AccountSelectionCallback callback;

    private ListView accountList;
    private View progressView;

    /**
     * The key matches the one newInstance writes for callbackId, and the value is handed back
     * unchanged in both callback methods.
     */
    @PersistKey(key = "callback_id")
    private int mCallbackId;

    /**
     * Passed only to AccountLister.findMatchingAccounts, so it affects the background listing and
     * not the writable-only one.
     */
    @PersistKey(key = "ignored_account_type")
    private Account mIgnoredAccount;

    /**
     * When true, z0 picks CHOICE_MODE_SINGLE instead of CHOICE_MODE_MULTIPLE, and getView hides
     * each row's CheckBox.
     */
    @PersistKey(key = "select single")
    private boolean mSelectSingle = false;

    /**
     * When true, loadAccounts lists syncable accounts on the calling thread and never shows the
     * progress view.
     */
    @PersistKey(key = "show_writeable_accounts")
    private boolean mShowWritable = false;

    /**
     * Controls both the visibility of each row's count view and the middle-dot prefix in front of
     * the account type text.
     */
    @PersistKey(key = "show_contact_count")
    private boolean mShowCount = false;

    /**
     * Given to both AccountLister lookups; a newInstance call with no trailing types stores an
     * empty array here, not null.
     */
    @PersistKey(key = "account_types")
    private String[] mAccountTypes;

    /**
     * Index-aligned with the list rows, since onItemClick reads accounts.get(i) for checked
     * position i. AccountLoadTask writes it from its worker thread, and showAccounts and
     * onItemClick read it on the UI thread.
     */
    private ArrayList<AccountEntry> accounts;

    public final static String TAG = "AccountSelectionFragment";


    /**
     * Sizes the result array in onItemClick. From API 11 the ListView reports the count directly.
     * Earlier releases walk every adapter position and count the true entries: with positions 0
     * and 2 checked among 4 rows, the result is 2.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getCheckedCount(ListView view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return view.getCheckedItemCount();
        }
        else
        {
            SparseBooleanArray checkedPositions = view.getCheckedItemPositions();
            int count = 0;
            for (int i = 0; i < view.getAdapter().getCount(); i++)
            {
                if (checkedPositions.get(i))
                {
                    ++count;
                }
            }
            return count;
        }
    }


    /**
     * Load the list of accounts. Writable accounts are listed right away, all others are loaded in background.
     */
    private void loadAccounts()
    {
        // The writable-only listing runs inline and sets the adapter immediately. Any other
        // listing goes through AccountLoadTask, and the progress view stays visible until
        // showAccounts hides it.
        if (mShowWritable)
        {
            accounts = AccountLister.getSyncableAccounts(w(), mAccountTypes);
            accountList.setAdapter(new AccountAdapter(w(), LayoutRes.account_item, accounts));
        }
        else
        {
            progressView.setVisibility(View.VISIBLE);
            new AccountLoadTask().execute();
        }
    }


    /**
     * Create a new instance of this fragment with the given argument.
     *
     * @param callbackId
     *         An arbitrary id that will be returned as first parameter of the
     *         {@link AccountSelectionCallback#onAccountsSelected(int, Account[])} or
     *         {@link AccountSelectionCallback#onCancel(int)}.
     * @param ignoredAccount
     *         An {@link Account} to ignore when loading the accounts.
     * @param hideEmpty
     *         Stored in the arguments as <code>hide_empty_accounts</code>.
     * @param showWriteableAccounts
     *         If <code>true</code> list only writable {@link Account}s.
     * @param selectSingle
     *         If <code>true</code> allow only a single selection and hide the check boxes.
     * @param showCount
     *         If <code>true</code> display the number of contacts in the accounts.
     * @param accountTypes
     *         The account types to list.
     */
    public static AccountSelectionFragment newInstance(int callbackId, Account ignoredAccount, boolean hideEmpty, boolean showWriteableAccounts, boolean selectSingle, boolean showCount, String... accountTypes)
    {
        // Each key matches a @PersistKey name above, including the space in the select-single key,
        // so renaming one side alone separates them.
        AccountSelectionFragment ret = new AccountSelectionFragment();
        Bundle arg = new Bundle();
        arg.putInt("callback_id", callbackId);
        arg.putBoolean("hide_empty_accounts", hideEmpty);
        arg.putBoolean("show_writeable_accounts", showWriteableAccounts);
        arg.putBoolean("select single", selectSingle);
        arg.putParcelable("ignored_account_type", ignoredAccount);
        arg.putStringArray("account_types", accountTypes);
        arg.putBoolean("show_contact_count", showCount);
        ret.O1(arg);
        return ret;
    }


    /**
     * Show the accounts after they have been loaded.
     */
    private void showAccounts()
    {
        // Reached from onPostExecute on the UI thread; a new adapter is built over the freshly
        // assigned accounts list.
        progressView.setVisibility(View.GONE);
        accountList.setAdapter(new AccountAdapter(w(), LayoutRes.account_item, accounts));
    }


    @Override
    public void onAttach(Activity activity)
    {
        // Any activity that does not implement AccountSelectionCallback fails here with an
        // IllegalArgumentException, before super.onAttach is reached.
        if (activity instanceof AccountSelectionCallback)
        {
            callback = (AccountSelectionCallback) activity;
        }
        else
        {
            throw new IllegalArgumentException("The activity should implement the AccountSelectionInterface");
        }
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflated here; the list and progress views are looked up later in z0 through the
        // activity.
        View rootView = inflater.inflate(LayoutRes.account_selection, container, false);
        return rootView;
    }


    @Override
    public void a1()
    {
        // callback stays null only if onAttach never assigned it. When it is set, the host
        // receives onCancel with the same id it gave newInstance.
        if (callback != null)
        {
            callback.onCancel(mCallbackId);
        }
        super.a1();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Every click reports the whole current selection, not only the clicked row. With rows 1
        // and 3 of 4 checked, ret has length 2 and holds accounts.get(1) then accounts.get(3), in
        // list order. In single choice mode it holds at most one account.
        Account[] ret = new Account[getCheckedCount(accountList)];
        final int count = parent.getCount();
        int pos = 0;
        SparseBooleanArray checked = accountList.getCheckedItemPositions();
        for (int i = 0; i < count; ++i)
        {
            if (checked.get(i))
            {
                ret[pos++] = accounts.get(i).account;
            }
        }
        callback.onAccountsSelected(mCallbackId, ret);
    }


    @Override
    public void z0(Bundle savedInstanceState)
    {
        super.z0(savedInstanceState);
        Activity activity = w();
        // The views are found through the activity, so the fragment's layout must already be in
        // the activity's view hierarchy. Both fields must be assigned before loadAccounts, which
        // uses them.
        accountList = activity.findViewById(IdRes.account_list);
        progressView = activity.findViewById(IdRes.progress_view);
        loadAccounts();
        accountList.setChoiceMode(mSelectSingle ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        accountList.setOnItemClickListener(this);
    }

    /**
     * An AsyncTask that loads the accounts in background.
     */
    class AccountLoadTask extends AsyncTask<String, String, String>
    {
        /**
         * Captured when the task is constructed, so doInBackground uses this field and never calls
         * w() itself.
         */
        private final Activity mActivity = w();

        @Override
        protected String doInBackground(String... params)
        {
            // Assigns the outer fragment's accounts field from the worker thread; showAccounts
            // reads it only after onPostExecute has returned to the UI thread.
            accounts = AccountLister.findMatchingAccounts(mActivity, mIgnoredAccount, mAccountTypes);
            return null;
        }


        @Override
        protected void onPostExecute(String result)
        {
            // The views are updated only when w() is non-null; otherwise the loaded list stays in
            // accounts without being shown.
            if (w() != null)
            {
                showAccounts();
            }
            super.onPostExecute(result);
        }

    }


    /**
     * Renders each AccountEntry into an AccountItemView row inflated from the layout resource
     * passed to the constructor.
     */
    private class AccountAdapter extends ArrayAdapter<AccountEntry>
    {

        LayoutInflater inflater;
        int layoutResId;


        public AccountAdapter(Context context, int resource, List<AccountEntry> objects)
        {
            super(context, resource, objects);
            layoutResId = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public boolean hasStableIds()
        {
            return true;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AccountEntry item = getItem(position);

            AccountItemView itemView;
            // Recycled rows are reused as they are, so every visibility and text below is set on
            // each call to overwrite what the previous entry left.
            if (convertView == null)
            {
                itemView = (AccountItemView) inflater.inflate(layoutResId, parent, false);
            }
            else
            {
                itemView = (AccountItemView) convertView;
            }

            TextView titleView = itemView.findViewById(IdRes.account_name);
            TextView accountTypeView = itemView.findViewById(IdRes.account_type);
            TextView countView = itemView.findViewById(IdRes.contact_count);
            countView.setVisibility(mShowCount ? View.VISIBLE : View.GONE);
            // An entry with a null account shows the local account title and hides the type line,
            // even though the type text is still set further down.
            accountTypeView.setVisibility(item.account == null ? View.GONE : View.VISIBLE);

            if (item.account != null)
            {

                // The LOCAL_ACCOUNT constant gets the localized local account name instead of the
                // entry's own label.
                if (AccountLister.LOCAL_ACCOUNT.equals(item.account))
                    titleView.setText(StringRes.local_account);
                else
                    titleView.setText(item.label);
                // When counts are shown, the type text is preceded by a middle dot and a space.
                String prefix = mShowCount ? "\u00b7 " : "";
                CharSequence desc = "";
                if (item.description != null)
                {
                    Context context = w();
                    PackageManager pm = context.getPackageManager();
                    try
                    {
                        // Resolves the authenticator's label from its own package through labelId.
                        // If that package cannot be found, the exception is logged and the raw
                        // account type string is shown instead.
                        ApplicationInfo appInfo = pm.getApplicationInfo(item.description.packageName,
                                PackageManager.GET_META_DATA);
                        desc = pm.getText(item.description.packageName, item.description.labelId, appInfo);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        Log.e("AccountSelectionFragment", "no package for authenticator " + item.description.packageName + " found",
                                e);
                        desc = item.description.type;
                    }
                }
                else
                {
                    // A null description is shown as the local account type.
                    desc = h0(StringRes.local_account_type);
                }
                accountTypeView.setText(prefix + desc);
            }
            else
            {
                titleView.setText(StringRes.local_account);
                accountTypeView.setText(StringRes.local_account_type);
            }

            ImageView accountIcon = itemView.findViewById(android.R.id.icon1);
            accountIcon.setVisibility(View.VISIBLE);

            // Falls back to the bundled account icon when the entry carries no drawable.
            if (item.icon != null)
            {
                accountIcon.setImageDrawable(item.icon);
            }
            else
            {
                accountIcon.setImageResource(DrawableRes.account_icon);
            }

            CheckBox accountCheck = itemView.findViewById(android.R.id.checkbox);
            // In single choice mode the checkbox is hidden; the selection itself still comes from
            // the ListView's checked state.
            accountCheck.setVisibility(mSelectSingle ? View.GONE : View.VISIBLE);

            if (mShowCount)
            {
                // item.count serves as both the plural quantity and the format argument. A count
                // of 1 selects the singular form, and 5 selects the other form with 5 filled in.
                Resources R = Y();
                countView.setText(R.getQuantityString(PluralsRes.contact_count, item.count,
                        item.count));
            }

            return itemView;
        }

    }

}
