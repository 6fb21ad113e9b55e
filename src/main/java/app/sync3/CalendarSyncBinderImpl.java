/*
 * Queries the Calendars table for one account's calendars and hands the resulting cursor, wrapped
 * in a CalendarAdapter, to a listener.
 */
package app.sync3;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.provider.CalendarContract;

import java.lang.ref.WeakReference;

@TargetApi(14)
public final class CalendarSyncBinderImpl extends Binder implements CalendarSyncBinder, m0.c_2.c_3<Cursor> {

		/**
		 * Held weakly so a pending query doesn't keep the caller alive; if it has been collected,
		 * p drops the result.
		 */
		private WeakReference<CalendarListener> listener;
		private Context context;
		private m0.b_2 loader;

		public CalendarSyncBinderImpl(Context context) {
			this.context = context;
		}

		@Override
		public void p(m0.c_2<Cursor> complete, Cursor data) {
			final CalendarListener listener = this.listener.get();
			if (listener != null) {
				listener.onCalendarsReady("com.android.calendar", new CalendarAdapter(context, data));
			}
		}

		@Override
		public void loadCalendars(Activity activity, Account account,
				CalendarListener listener) {
			// Each call replaces the context, listener and loader, so any result goes to the
			// latest listener.
			this.context = activity;
			this.listener = new WeakReference<CalendarSyncBinder.CalendarListener>(listener);
			loader = new m0.b_2(this.context, CalendarContract.Calendars.CONTENT_URI, null,
					"account_name = ? and account_type = ?",
					new String[] { account.name, account.type }, null);
			loader.u(1, this);

			loader.x();
		}

		@Override
		public long getLastSync(Account account) {
			return 0;
		}

	}
