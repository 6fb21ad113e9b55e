/*
 * Wraps Context.bindService in a lazily created, process-wide singleton. The public bind methods
 * all go through bindServiceAs, which always asks for the stopped-package check. A bind whose
 * explicit component belongs to a stopped package is therefore logged and refused rather than
 * attempted. Unbinding passes straight through to the context.
 */
package connection.tracker;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import platform.AttendeeEntity;

import java.util.Collections;

public class ConnectionTracker {
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile ConnectionTracker instance;
    private static final Object lock = new Object();

    private ConnectionTracker() {
        Collections.emptyList();
    }

    public void stopBinding(Context context, ServiceConnection connection, String action, Intent intent) {
    }

    public void releaseBinding(Context context, ServiceConnection connection) {

    }

    /**
     * The unlocked first check skips the lock once the instance exists. The second check inside
     * the lock stops two racing threads from each creating one.
     */
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    @SuppressLint({"UntrackedBindService"})
    private static boolean bindServiceInternal(Context context, String action, Intent intent, ServiceConnection connection, int flags, boolean forceBind) {
        if (forceBind) {
            ComponentName componentName = intent.getComponent();
            // Only explicit intents carry a component. An implicit intent has a null component,
            // skips the check and goes straight to bindService.
            if ((componentName == null ? false : AttendeeEntity.isPackageStopped(context, componentName.getPackageName()))) {
                Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                return false;
            }
        }
        return context.bindService(intent, connection, flags);
    }

    /**
     * The context's class name is passed on as the action argument.
     */
    public boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return bindServiceAs(context, context.getClass().getName(), intent, connection, flags);
    }

    @SuppressLint({"UntrackedBindService"})
    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    public boolean bindServiceAs(Context context, String action, Intent intent, ServiceConnection connection, int flags) {
        return bindServiceInternal(context, action, intent, connection, flags, true);
    }
}
