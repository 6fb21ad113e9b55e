/*
 * Turns start commands and local broadcasts into BaseTask jobs and tracks a State, copy counters
 * and UI registrations to drive the progress notification. An insert request submits an
 * AccountSyncTask and then either a ContactServiceTask copy job at once or, when the destination
 * needs an initial sync, parks the account in pendingAccounts and requests a sync; the
 * account_synced broadcast later submits an AccountRemoveTask and the copy job.
 * ContactCopyExecutor reports copy progress through copyListener, and onTaskComplete removes
 * finished tasks and stops the service once the state is COMPLETE or STOPPED and nothing is queued
 * or waiting for sync.
 */
package org.dmfs.android.contactutils.service;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.ContactsContract;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import contacts.copy.ContactCopier;
import helper.ContactsHelper;
import notifier.CopyNotifier;
import app.records.CopyRecordIterator;
import org.dmfs.android.contactutils.gui.ImportNotification;
import tasks.AccountRemoveTask;
import tasks.AccountSyncTask;
import tasks.BaseTask;
import tasks.CalendarSyncTask;
import tasks.ContactServiceTask;
import tasks.ContactSyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Every submitted job gets this service as listener, so each reports back through onTaskComplete;
 * the executor has one thread and an unbounded queue, so jobs run one at a time in submission
 * order.
 */
@TargetApi (Build.VERSION_CODES.GINGERBREAD)
public class CopyWorkerService extends Service implements BaseTask.TaskListener
{
	/**
	 * The copy notifier.
	 */
	private CopyNotifier copyNotifier;
	/**
	 * The copy job listener.
	 */
	private ContactCopyExecutor.CopyListener copyListener;
	/**
	 * The import progress notification.
	 */
	private ImportNotification progressNotification;
	/**
	 * The contacts helper.
	 */
	private ContactsHelper contactsHelper;
	/**
	 * The number of registered UI components.
	 */
	private int registrationCount;
	/**
	 * The contact copy executor.
	 */
	private ContactCopyExecutor copyExecutor;
	/**
	 * The total number of contacts to copy.
	 */
	private int totalCount = 0;
	/**
	 * The number of contacts already copied.
	 */
	private int copiedCount = 0;
	/**
	 * The default job threadPoolExecutor.
	 */
	private final CopyJobExecutor jobExecutor = new CopyJobExecutor(1, 1, 1, TimeUnit.MINUTES,
		new LinkedBlockingQueue<Runnable>());
	/**
	 * The current state.
	 */
	private State state = State.WAITING;
	/**
	 * Whether the progress notification should be shown.
	 */
	private boolean showNotification = false;
	/**
	 * An array list containing accounts that must be sync first;
	 */
	private ArrayList<Account> pendingAccounts = new ArrayList<Account>();
	/**
	 * Local broadcast receiver.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
				if ("contact_copy_worker_service_broadcast".equals(intent.getAction()))
				{
					// Register, unregister, boot and shutdown extras are ignored once the service
					// is stopping or stopped.
					if (state != State.STOPPING && state != State.STOPPED)
						if (intent.hasExtra("extra_unregister")
							&& intent.getBooleanExtra("extra_unregister", false))
						{
							ContactCopier.log("ContactCopyWorkerService", "Broadcast received: Unregister progress dialog");
							// Decrement first, then test: with two registered dialogs the first
							// unregister leaves 1 and keeps the notification off, the second
							// leaves 0 and turns it on; the <= also covers a count driven below
							// zero.
							if (--registrationCount <= 0)
							{
								showNotification = true;
							}
							updateNotification();
						}
						else if (intent.hasExtra("extra_register")
							&& intent.getBooleanExtra("extra_register", false))
						{
							ContactCopier.log("ContactCopyWorkerService", "Broadcast received: Register progress dialog");
							registrationCount++;
							showNotification = false;
							// After a surplus unregister the count can be -1, so this increment
							// yields 0 and the notification is left as it is.
							if (registrationCount > 0)
							{
								progressNotification.cancel(1);
							}
							// Replays the current state to the newly registered UI so it starts in
							// step.
							if (state == State.WAITING)
							{
								copyNotifier.notifyWaiting();
							}
							else if (state == State.COPYING)
							{
								copyNotifier.notifyProgress(totalCount, copiedCount);
							}
							else
								copyNotifier.notifyComplete();
						}
						else if (intent.hasExtra("extra_boot")
							&& intent.getBooleanExtra("extra_boot", false))
						{
							ContactCopier.log("ContactCopyWorkerService", "Broadcast received: Booted");
						}
						else if (intent.hasExtra("extra_shutdown")
							&& intent.getBooleanExtra("extra_shutdown", false))
						{
							ContactCopier.log("ContactCopyWorkerService", "Broadcast received: Shutdown");
							// Only changes the state; running and queued jobs are not cancelled,
							// unlike the shutdown action, which calls stopAllJobs.
							state = State.STOPPING;
						}
				}
				else if ("account_synced".equals(intent.getAction())
					&& "com.android.contacts".equals(intent.getStringExtra("authority")))
				{
					ContactCopier.log("ContactCopyWorkerService", "Broadcast received: Sync finished");
					Account account = intent.getParcelableExtra(ContentResolver.SYNC_EXTRAS_ACCOUNT);
					// Each pending entry equal to the synced account is removed and gets its own
					// AccountRemoveTask plus copy job; iterator.remove keeps the loop valid, and a
					// null account matches nothing.
					Iterator<Account> iterator = pendingAccounts.iterator();
					while (iterator.hasNext())
					{
						Account acc = iterator.next();
						if (acc.equals(account))
						{
							iterator.remove();
							startAccountSyncJob(account);
							startCopyJob();
							ContactCopier.log("ContactCopyWorkerService", "Adding copy job for account: " + Integer.toString(account.name.hashCode()));
						}
					}
				}

				else if ("shutdown".equals(intent.getAction()))
				{
					stopAllJobs();
				}
				else if ("cleanup".equals(intent.getAction()))
				{
					handleCleanup(intent);
				}
				else if ("cancel_pending_records".equals(intent.getAction()))
				{
					handleCancelPending(intent);
				}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			handleIntent(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		contactsHelper = new ContactsHelper(this);
		// copyListener is already set here because the instance initializer block after the binder
		// field runs during construction, before onCreate.
		copyExecutor = new ContactCopyExecutor(CopyWorkerService.this, new CopyRecordIterator(this),
			copyListener);
		progressNotification = new ImportNotification(getApplicationContext());
		copyNotifier = new CopyNotifier(this);
		LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
		// One receiver serves all five actions; onReceive tells them apart by the intent action.
		localBroadcaster.registerReceiver(broadcastReceiver,
			new IntentFilter("contact_copy_worker_service_broadcast"));
		localBroadcaster.registerReceiver(broadcastReceiver,
			new IntentFilter("account_synced"));
		localBroadcaster.registerReceiver(broadcastReceiver,
			new IntentFilter("shutdown"));
		localBroadcaster.registerReceiver(broadcastReceiver,
			new IntentFilter("cleanup"));
		localBroadcaster.registerReceiver(broadcastReceiver,
			new IntentFilter("cancel_pending_records"));
		ContactCopier.log("ContactCopyWorkerService", "WorkerService onCreate");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (intent != null)
		{
			// Binding with insert_records queues the same work as a start command; the returned
			// LocalBinder has no methods of its own.
			if ("insert_records".equals(intent.getAction()))
			{
				// insert new records
				handleIntent(intent);
			}
		}
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	// With syncable accounts the copy waits for one account_synced broadcast per account; with
	// none, the copy job starts at once.
	private void handleBoot(Intent intent)
	{
		ContactCopier.log("ContactCopyWorkerService", "onBoot");
		if (intent.hasExtra("extra_show_notification"))
		{
			showNotification = intent.getBooleanExtra("extra_show_notification", false);
			updateNotification();
		}
		contactsHelper.open();
		Account[] syncableAccounts = contactsHelper.getSyncableAccounts(true);
		contactsHelper.close();
		if (syncableAccounts != null && syncableAccounts.length > 0)
		{
			// request a contacts sync for each syncable account
			for (Account account : syncableAccounts)
			{
				pendingAccounts.add(account);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
				state = State.WAITING;
				copyNotifier.notifyWaiting();
				updateNotification();
			}
		}
		else
		{
			startCopyJob();
		}
	}

	// Submits a CalendarSyncTask; for a critical account, every listed job is first asked to
	// prepare through stopAllJobs.
	private void handleCancelPending(Intent intent)
	{
		// update state
		state = State.STOPPING;
		// stop all pending jobs if a critical account is affected
		if (intent.getBooleanExtra("critical_account", false))
		{
			stopAllJobs();
		}
		startCancelJob();
	}

	// Submits a ContactSyncTask whose completion in onTaskComplete sets STOPPED and shows the done
	// state.
	private void handleCleanup(Intent intent)
	{
		// update state
		state = State.STOPPING;
		// stop all pending jobs if a critical account is affected
		if (intent.getBooleanExtra("critical_account", false))
		{
			stopAllJobs();
		}
		startCleanupJob();
	}

	private void handleIntent(Intent intent)
	{
		ContactCopier.log("ContactCopyWorkerService", "WorkerService onStart");
		String action = intent.getAction();
		if ("insert_records".equals(action))
		{
			state = State.WAITING;
			if (intent.hasExtra("extra_show_notification"))
			{
				showNotification = intent.getBooleanExtra("extra_show_notification", false);
				updateNotification();
			}
			startInsertJob(intent);
		}
		else if ("cleanup".equals(action))
		{
			// clean up
			handleCleanup(intent);
		}
		else if ("boot".equals(action))
		{
			// reset state
			state = State.WAITING;
			handleBoot(intent);
		}
		// The list is read after this call's submissions, so it is empty only when no earlier job
		// is still listed and the action queued nothing, as for an action other than
		// insert_records, cleanup or boot.
		if (jobExecutor.pendingJobs.size() == 0 && pendingAccounts.size() == 0)
		{
			// if no job is pending, enter and leave the foreground once, then stop the service
			startForeground(2, progressNotification
				.getBuilder(2).build());
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void onTaskComplete(BaseTask task)
	{
		if (task != null)
		{
			// remove task from pending list
			jobExecutor.removeJob(task);

			// refresh the total number of records to copy
			if (task instanceof AccountSyncTask)
			{
				// A finished AccountSyncTask changes the set of records, so the total is recounted
				// and progress restarts from zero.
				refreshCopyTotal();
				state = State.WAITING;
			}
			else if (task instanceof AccountRemoveTask)
			{
				refreshCopyTotal();
			}
			else if (task instanceof ContactServiceTask)
			{
				// Only a running copy is moved to COMPLETE; a state already set by onCopyComplete
				// or by a stop request is kept.
				if (state == State.COPYING)
				{
					state = State.COMPLETE;
				}
			}
			else if (task instanceof ContactSyncTask)
			{
				state = State.STOPPED;
				copyNotifier.notifyComplete();
				updateNotification();
			}

		}
		// stop service if everything is completed/stopped and the executor pool is empty
		if (state == State.COMPLETE || state == State.STOPPED)
		{
			if (jobExecutor != null)
			{
				// getQueue holds only jobs not yet started, so a job that is still running does
				// not keep the service alive here.
				if (jobExecutor.getQueue().size() == 0 && pendingAccounts.size() == 0)
				{
					ContactCopier.log("ContactCopyWorkerService", "Completed all jobs. Stop service.");
					stopSelf();
				}
			}
		}
	}

	// Counts through getCopyRecordCount(false, true) and resets copiedCount, so a following
	// progress notification starts at 0 of the new total.
	private void refreshCopyTotal()
	{
		// get total count of all accounts
		contactsHelper.open();
		totalCount = contactsHelper
			.getCopyRecordCount(false, true);
		copiedCount = 0;
		contactsHelper.close();
	}

	private void startCancelJob()
	{
		BaseTask job = new CalendarSyncTask(this);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	private void startCleanupJob()
	{
		BaseTask job = new ContactSyncTask(this);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	private void startCopyJob()
	{
		BaseTask job = new ContactServiceTask(copyExecutor);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	private void startInsertJob(Intent intent)
	{
		ContactCopier.log("ContactCopyWorkerService", "starting insert job");
		// get source accounts from intent
		Parcelable[] parcelables = intent.getParcelableArrayExtra("source_accounts");
		// The intent must carry source_accounts, because it is dereferenced without a null
		// check.
		Account[] sourceAccounts = new Account[parcelables.length];
		for (int i = 0; i < parcelables.length; i++)
		{
			sourceAccounts[i] = (Account) parcelables[i];
		}
		// get destination account from intent;
		Account destinationAccount = intent.getParcelableExtra("destination_account");
		// A sync is needed only when initial_sync is set and a destination account is present;
		// without a destination the copy starts directly.
		boolean isSyncRequired = intent.getBooleanExtra("initial_sync", false)
			&& destinationAccount != null;

		// get configuration flags from intent
		boolean shouldTagRawContacts = intent.getBooleanExtra("merge_source_raw_contacts", true);
		boolean shouldMergeDestination = intent.getBooleanExtra("should_merge_destination", true);
		// The extra keys are read exactly as written here, so senders must use the same spellings.
		boolean shouldOverridePhotos = intent.getBooleanExtra("shoul_override_photos", true);

		// if sync os required, add destination account to pending accounts
		// don't start the copy job yet
		if (isSyncRequired)
		{
			// The account is listed before requestSync is called, so the account_synced broadcast
			// that follows can find it.
			pendingAccounts.add(destinationAccount);
			ContactCopier.log("ContactCopyWorkerService",
				Integer.toString(destinationAccount.name.hashCode()) + " is waiting for sync");
		}

		ContactCopier.log("ContactCopyWorkerService", "Start Insert job for " + (destinationAccount == null ? "null" : Integer.toString(destinationAccount.name.hashCode())));
		// The AccountSyncTask is queued in both branches, and with a single pool thread the copy
		// job queued below runs only after it.
		BaseTask job = new AccountSyncTask(this, sourceAccounts, destinationAccount, shouldTagRawContacts,
			isSyncRequired, shouldMergeDestination, shouldOverridePhotos);
		job.setListener(this);
		jobExecutor.submitJob(job);

		if (!isSyncRequired)
		{
			// if no sync is required, start the copy job as well
			ContactCopier.log("ContactCopyWorkerService", "not waiting for sync, will start directly");
			startCopyJob();
		}
		else
		{
			// init sync for destination account, sync job will start after sync is completed
			ContactCopier.log("ContactCopyWorkerService", "Sync started");
			ContentResolver.requestSync(destinationAccount, ContactsContract.AUTHORITY, new Bundle());
		}
	}

	private void startAccountSyncJob(Account account)
	{
		BaseTask job = new AccountRemoveTask(this, account);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	// Dropping to STOPPING makes updateNotification show the done state and leave the foreground;
	// cancelJobs only calls prepare on listed jobs and removes none of them from the queue.
	private void stopAllJobs()
	{
		// interrupt all jobs immediatly and update state
		state = State.STOPPING;
		updateNotification();
		// reset the progress notification
		copyNotifier.notifyComplete();
		jobExecutor.cancelJobs();
	}

	// Shows nothing while any UI component is registered. WAITING and COPYING keep the service in
	// the foreground under notification id 1, and every other state shows done and calls
	// stopForeground(false), which keeps the notification visible; the return skips
	// startForeground.
	private void updateNotification()
	{
		if (showNotification)
		{
			// don't show notification if a UI component is in foreground
			if (registrationCount <= 0)
			{
				switch (state)
				{
					case WAITING:
						progressNotification.showIndeterminate(1);
						break;
					case COPYING:
						progressNotification.showProgress(1,
							totalCount, copiedCount);
						break;
					default: // COMPLETE || STOPPING || STOPPED
						progressNotification.showDone(1);
						stopForeground(false);
						return;
				}
				startForeground(1, progressNotification
					.getBuilder(1).build());
			}
		}
	}

	/**
	 * The binder.
	 */
	private final IBinder binder = new LocalBinder();
	{
		/**
		 * This listener listens to events from the copy executor thread.
		 */
		copyListener = new ContactCopyExecutor.CopyListener()
		{
			@Override
			public void onRecordsCopied(int count)
			{
				// The count argument is not used: copiedCount rises by one per call, and the
				// executor calls once per copied batch; with totalCount 3 the first two calls keep
				// COPYING and the third sets COMPLETE.
				copiedCount++;
				ContactCopier.log("ContactCopyWorkerService", "onCopiedContacts " + copiedCount + "/" + totalCount);
				if (copiedCount < totalCount)
				{
					state = State.COPYING;
					copyNotifier.notifyProgress(totalCount, copiedCount);
				}
				else
				{
					state = State.COMPLETE;
					copyNotifier.notifyComplete();
				}
				updateNotification();
			}

			@Override
			public void onCopyStart()
			{
				ContactCopier.log("ContactCopyWorkerService", "onCopyStart");
				// copiedCount is reset but totalCount keeps the value from the last
				// refreshCopyTotal.
				state = State.COPYING;
				copiedCount = 0;
				copyNotifier.notifyProgress(totalCount, copiedCount);
				updateNotification();
			}

			@Override
			public void onCopyComplete()
			{
				ContactCopier.log("ContactCopyWorkerService", "onCopyComplete");
				state = State.COMPLETE;
				copyNotifier.notifyComplete();
				updateNotification();
			}
		};
	}

	public class LocalBinder extends Binder
	{
	}

	// WAITING until a copy starts, COPYING while batches report, COMPLETE after the copy, STOPPING
	// after shutdown, cleanup or cancel, STOPPED once the cleanup task finishes.
	private enum State
	{
		WAITING, COPYING, COMPLETE, STOPPING, STOPPED;
	}

}
