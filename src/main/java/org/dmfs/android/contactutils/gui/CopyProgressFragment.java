/*
 * Displays the state of a contact copy carried out by CopyWorkerService and lets the user leave or
 * cancel it. onAttach registers progressReceiver for progress, waiting and completion broadcasts
 * and binds the service. It binds either with the intent given to setCopyIntent or without
 * auto-creation, and once connected it broadcasts a register request. The receiver drives
 * updateProgress, showWaiting and showCompleted, and the waiting flag decides whether the
 * secondary button also broadcasts a cancel. N0 unbinds, sends an unregister request unless a
 * cancel was sent, and removes the receiver.
 */
package org.dmfs.android.contactutils.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import contacts.copy.ContactCopier;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import app.ids.main.LayoutRes;
import res.StringRes;

public class CopyProgressFragment extends Fragment implements View.OnClickListener {
    protected static final String TAG = "CopyProgressFragment";
    private Button primaryButton;
    private Button secondaryButton;
    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Application context taken in onAttach; all LocalBroadcastManager lookups use it, so
     * registration and unregistration reach the same instance.
     */
    private Context context;
    private Activity activity;

    /**
     * Only used if setCopyIntent is called before onAttach; otherwise onAttach binds without
     * auto-creation.
     */
    private Intent copyIntent;

    /**
     * True from onServiceConnected until a disconnect or the completion broadcast clears it.
     */
    protected boolean serviceBound;

    /**
     * Set only when the secondary button sends a cancel while waiting; N0 then skips the
     * unregister broadcast.
     */
    protected boolean cancelRequested;

    /**
     * Set by a waiting broadcast and cleared by the next progress update that gets applied; it
     * gates the cancel broadcast in onClick.
     */
    protected boolean waiting;


    private void cancelPendingRecords() {
        Intent broadcast = new Intent("cancel_pending_records");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.d(broadcast);
    }


    /**
     * Sent from onServiceConnected; unregisterWorkerService sends the matching request on the same
     * action with extra_unregister.
     */
    private void registerWorkerService() {
        Intent broadcast = new Intent("contact_copy_worker_service_broadcast");
        broadcast.putExtra("extra_register", true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.d(broadcast);
    }


    private void unregisterWorkerService() {
        Intent broadcast = new Intent("contact_copy_worker_service_broadcast");
        broadcast.setPackage(w().getPackageName());
        broadcast.putExtra("extra_unregister", true);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.d(broadcast);
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0. A copied count of 1 is treated as the first record and
            // logged as the start.
            if (intent.getAction().equals("contact_copy_progress_broadcast")) {
                int pending_contacts = intent.getIntExtra("pending_contacts", 0);
                int copied_contacts = intent.getIntExtra("copied_contacts", 0);
                if (copied_contacts == 1) {
                    ContactCopier.log(TAG, "Broadcast received: Copy started");
                }
                updateProgress(pending_contacts, copied_contacts, "");
            } else if (intent.getAction().equals("contact_copy_waiting_broadcast")) {
                ContactCopier.log(TAG, "Broadcast received: Waiting to copy");
                // Remembered so that onClick knows a cancel may be broadcast.
                waiting = true;
                showWaiting();
            } else if (intent.getAction().equals("contact_copy_complete")) {
                ContactCopier.log(TAG, "Broadcast received: Copy complete");
                showCompleted();
                // unbindService throws IllegalArgumentException if the connection is no longer
                // bound. N0 unbinds again and ignores that exception.
                if (serviceBound) {
                    try {
                        activity.unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {}
                }
                serviceBound = false;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Announces this fragment to the worker through a local broadcast; the IBinder argument is
        // not used.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ContactCopier.log(TAG, "onServiceConnected");
            registerWorkerService();
            serviceBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            ContactCopier.log(TAG, "onServiceDisconnected");
            serviceBound = false;
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // One receiver is registered under three filters; LocalBroadcastManager.unregisterReceiver
        // in N0 removes all three at once.
        manager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_progress_broadcast"));
        manager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_waiting_broadcast"));
        manager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_complete"));
        // A copy intent binds with BIND_AUTO_CREATE, which creates the service if needed. Without
        // one, flags 0 do not create it, and a false return from bindService finishes the
        // activity.
        if (copyIntent != null) {
            ContactCopier.log(TAG, "Copy intent received. Starting worker service");
            activity.bindService(copyIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            ContactCopier.log(TAG, "No copy intent received. Binding worker service");
            Intent Service = new Intent(activity, CopyWorkerService.class);
            if (!activity.bindService(Service, serviceConnection, 0))
                this.activity.finish();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.copy_progress, container, false);

        progressBar = rootView.findViewById(android.R.id.progress);
        statusText = rootView.findViewById(android.R.id.text1);
        primaryButton = rootView.findViewById(android.R.id.button1);
        secondaryButton = rootView.findViewById(android.R.id.button2);

        // Starts with the running label; showWaiting, updateProgress and showCompleted change it
        // later.
        primaryButton.setText(e0(StringRes.copy_running_button));
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void N0() {
        super.N0();
        try {
            // The completion broadcast may already have unbound, so the IllegalArgumentException
            // thrown then is ignored.
            activity.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {}
        if (!cancelRequested)
            unregisterWorkerService();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
    }


    protected void showCompleted() {
        progressBar.setIndeterminate(false);
        // Fills the bar to its maximum regardless of the last percentage shown.
        progressBar.setProgress(progressBar.getMax());
        statusText.setText(StringRes.copy_complete);
        primaryButton.setText(e0(StringRes.copy_done_button));
    }


    protected void showWaiting() {
        progressBar.setIndeterminate(true);
        // Shows the secondary button, which sends the cancel in this state; updateProgress hides
        // it again.
        secondaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(e0(StringRes.copy_running_button));
    }


    /**
     * Set the intent used to bind the worker service when the fragment is attached.
     */
    public void setCopyIntent(Intent copyIntent) {
        this.copyIntent = copyIntent;
    }


    protected void updateProgress(int pending_contacts, int copied_contacts, String account) {
        // Nothing is changed unless n0() returns true, and waiting also stays as it was in that
        // case.
        if (n0()) {
            progressBar.setIndeterminate(false);
            waiting = false;
            // Percentage of pending records copied: 3 of 12 gives 0.25 * 100 = 25. The float cast
            // keeps integer division from truncating the ratio to 0.
            progressBar.setProgress((int) ((copied_contacts / (float) pending_contacts) * 100f));
            String progress = String.format(e0(StringRes.copy_progress),
                    copied_contacts, pending_contacts);
            statusText.setText(progress);
            // The button switches to the done label once the counts match, for example 12 of 12.
            primaryButton.setText(e0(copied_contacts == pending_contacts
                    ? StringRes.copy_done_button
                    : StringRes.copy_running_button));
            secondaryButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == primaryButton) {
            activity.finish();
        } else if (v == secondaryButton) {
            // A cancel is broadcast only in the waiting state; otherwise this button, like the
            // primary one, just finishes the activity.
            if (waiting) {
                cancelPendingRecords();
                cancelRequested = true;
            }
            activity.finish();
        }
    }

}
