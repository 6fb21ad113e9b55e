/*
 * An activity that asks for an account name and a read-write choice, checks them when OK is
 * pressed, and returns them to the caller as "aname" and "rw" extras with RESULT_OK. Back returns
 * RESULT_CANCELED with an empty intent. A failed check opens a numbered dialog instead of
 * finishing: ids 1 to 3 are errors that only close and leave the form open for editing. Id 4 is a
 * warning about turning off read-write access whose OK button still returns the result, so it acts
 * as a confirmation.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import caldav.res.FragmentIds;
import app.ids.main.LayoutRes;
import caldav.res.StringRes;

/**
 * Activity which asks the user for an account name and whether the account should be writable.
 */
public class GetAccountNameActivity extends Activity
{
    private final static String TAG = "org.dmfs.draterix.autheticator.GetAccountNameActivity";

    private boolean initialReadWrite;
    private String accountType;
    private EditText accountNameEdit;
    private CheckBox readWriteCheckBox;
    private AccountManager accountManager;


    /**
     * Scans every account of the given type and compares names with equals, so the match is exact
     * and case-sensitive.
     */
    private boolean accountExists(String accountName, String accountType)
    {
        for (Account account : accountManager.getAccountsByType(accountType))
        {
            if (account.name.equals(accountName))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * The ids match the dialog ids 1, 2 and 3 in onCreateDialog; any other id gets an empty message.
     */
    private String getErrorMessage(int id)
    {
        switch (id)
        {
            case 1:
                return getString(StringRes.error_account_exists);

            case 2:
                return getString(StringRes.error_account_name_empty);

            case 3:
                return "The account name must not contain an apostrophe (').";

            default:
                return "";
        }
    }


    public void onBackClick(View view)
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        accountManager = AccountManager.get(this);

        setContentView(LayoutRes.get_account_name);

        Intent intent = getIntent();

        String accountName = intent.getStringExtra("aname");
        intent.getStringExtra("mail");
        boolean readWrite = intent.getBooleanExtra("rw", false);
        accountType = intent.getStringExtra("atype");

        accountNameEdit = (EditText) findViewById(FragmentIds.account_name);
        readWriteCheckBox = (CheckBox) findViewById(FragmentIds.read_write);

        if (!TextUtils.isEmpty(accountName))
        {
            accountNameEdit.setText(accountName);
        }
        // initialReadWrite keeps the checkbox state from the layout before the intent's flag is
        // applied; the box ends up checked if either is true.
        initialReadWrite = readWriteCheckBox.isChecked();
        readWriteCheckBox.setChecked((readWrite || initialReadWrite));

        // When the caller asks for read-write the box is locked on. For example, rw=true gives
        // checked and disabled; rw=false with an unchecked layout default gives unchecked, enabled
        // and initialReadWrite false.
        readWriteCheckBox.setEnabled(!readWrite);
    }


    // dialog ids: 1 account exists, 2 empty account name, 3 apostrophe in account name, 4 read-write access was turned off
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder build = null;

        switch (id)
        {
            case 1:
            case 2:
            case 3:
                build = new AlertDialog.Builder(this).setTitle(getString(StringRes.error_title)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getErrorMessage(id));
                build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // The empty listener only closes the dialog, so the user stays on the form to
                    // correct the name.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                break;

            case 4:
                build = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringRes.read_only_warning_title))
                        .setMessage(getString(StringRes.read_only_warning_message));
                build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Values are read again at click time, so the result matches what
                        // onOkClick would have returned without the warning.
                        String accountName = accountNameEdit.getText().toString();
                        Intent intent = new Intent();
                        intent.putExtra("aname", accountName);
                        intent.putExtra("rw", readWriteCheckBox.isChecked());

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }

        // Ids outside 1 to 4 leave the builder null and yield no dialog.
        if (build != null)
        {
            return build.create();
        }

        return null;
    }


    public void onOkClick(View view)
    {
        String accountName = accountNameEdit.getText().toString();

        // The checks run in a fixed order and the first match wins; an empty name is never looked
        // up, and a name like "a'b" that already exists reports id 1, not 3.
        int errorId = 0;
        if (TextUtils.isEmpty(accountName))
        {
            errorId = 2;
        }
        else if (accountExists(accountName, accountType))
        {
            errorId = 1;
        }
        else if (accountName.contains("'"))
        {
            errorId = 3;
        }
        else if (!readWriteCheckBox.isChecked() && initialReadWrite)
        {
            errorId = 4;
        }

        if (errorId != 0)
        {
            // show error and prevent going further
            showDialog(errorId);
            return;
        }

        // return back to calling activity, otherwise
        Intent intent = new Intent();
        intent.putExtra("aname", accountName);
        intent.putExtra("rw", readWriteCheckBox.isChecked());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
