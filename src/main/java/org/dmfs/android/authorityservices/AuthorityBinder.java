/*
 * Abstract binder that loads one row from uri and exposes its columns as typed values, keeping the
 * user's edits apart from the loaded values until save writes them back. connect creates the
 * loader and passes it id 1 and this binder; p then receives the cursor, fills loadedValues
 * through the subclass's ColumnMapper handlers and notifies the listener. getValue and setValue
 * throw until that first non-null cursor has arrived, and getValue prefers a pending edit over the
 * loaded value. save turns the pending edits into ContentValues, updates getContentUri(), may
 * request a sync and then folds the edits into loadedValues.
 */
package org.dmfs.android.authorityservices;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import m0.b_2;
import m0.c_2;

import columns.ColumnMapper;

import dav.sync.SyncKeys;

import xml.CodecRegistry;

public abstract class AuthorityBinder extends Binder implements DataBinder, c_2.c_3<Cursor>
{

    /**
     * Held weakly, so connect and save throw IllegalStateException once the service has been
     * collected.
     */
    protected final WeakReference<Service> serviceRef;
    protected Uri uri;

    /**
     * Values read from the cursor; pendingValues holds only edits that differ from them, and its
     * keys shadow these in getValue.
     */
    private Map<CodecRegistry<?>, Object> loadedValues = new HashMap<>(16);
    private Map<CodecRegistry<?>, Object> pendingValues = new HashMap<>(16);
    private Listener listener;
    /**
     * Set by the first non-null cursor and never reset; it gates getValue and setValue.
     */
    private boolean loaded = false;
    private b_2 loader;

    public AuthorityBinder(Service service, Uri uri)
    {
        if (service == null)
        {
            throw new IllegalArgumentException("The given service must not be null.");
        }
        if (uri == null)
        {
            throw new IllegalArgumentException("The given uri must not be null.");
        }

        this.serviceRef = new WeakReference<>(service);
        this.uri = uri;
    }

    @Override
    public boolean isEditable(CodecRegistry<?> key)
    {
        return true;
    }

    @Override
    public void close()
    {
        // loader is only created in connect, so close does nothing if connect never ran.
        if (loader != null)
        {
            loader.A(this);
            loader.b();
            loader.y();
        }
    }

    @Override
    public Drawable getIcon(Context ctx)
    {
        return null;
    }

    @Override
    public void connect(Listener contentLoadedListener)
    {
        Service service = serviceRef.get();
        if (service == null)
        {
            throw new IllegalStateException("Not connected to service.");
        }

        listener = contentLoadedListener;
        loader = new b_2(service, uri, null, null, null, null);
        loader.u(1, this);
        loader.x();
    }

    protected abstract Map<CodecRegistry<?>, ColumnMapper<?>> getHandlers();

    protected abstract Uri getContentUri();

    protected abstract boolean shouldSync(ContentValues data);

    @Override
    public final void p(c_2<Cursor> loader, Cursor data)
    {
        // Only callbacks from the loader whose j() is 1 are handled, matching the 1 passed in
        // connect.
        if (loader == null || 1 != loader.j())
        {
            return;
        }

        if (data == null)
        {
            if (listener != null)
            {
                listener.onCancel();
            }
            return;
        }

        // Only the first row feeds the handlers.
        data.moveToFirst();

        loaded = true;
        boolean changed = false;

        for (Map.Entry<CodecRegistry<?>, ColumnMapper<?>> entry : getHandlers().entrySet())
        {
            // The non-short-circuit |= makes every handler read its column even after an earlier
            // one reported a change.
            changed |= entry.getValue().readFrom(data, loadedValues);
        }

        if (listener != null && changed)
        {
            listener.onUpdate();
        }
    }

    @Override
    public void save()
    {
        // Returns before touching the service when nothing was edited.
        if (pendingValues.size() == 0)
        {
            return;
        }

        Service service = serviceRef.get();
        if (service == null)
        {
            throw new IllegalStateException("Not connected to service.");
        }

        ContentValues contentValues = new ContentValues(10);
        Map<CodecRegistry<?>, ColumnMapper<?>> handlers = getHandlers();

        for (Map.Entry<CodecRegistry<?>, Object> entry : pendingValues.entrySet())
        {
            ColumnMapper<?> handler = handlers.get(entry.getKey());
            if (handler != null)
            {
                // Each handler gets the whole pending map and writes its own columns into
                // contentValues.
                handler.writeTo(pendingValues, contentValues);
            }
        }

        // The pending-operations handler writes its columns even when its key was not edited.
        ColumnMapper<?> lDirtyHandler = handlers.get(SyncKeys.PENDING_OPERATIONS);
        if (lDirtyHandler != null)
        {
            lDirtyHandler.writeTo(pendingValues, contentValues);
        }

        if (contentValues.size() == 0)
        {
            return;
        }
        // Updates with no selection, so every row under getContentUri() receives the values.
        service.getContentResolver().update(getContentUri(), contentValues, null, null);

        if (shouldSync(contentValues))
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            // The account comes from the loaded or pending values, the authority from uri.
            ContentResolver.requestSync(getValue(SyncKeys.ACCOUNT), uri.getAuthority(), bundle);
        }

        // Reached only after the update returned, so if it throws the edits stay pending for a
        // later save.
        loadedValues.putAll(pendingValues);
        pendingValues.clear();
    }

    @Override
    public final <V> V getValue(CodecRegistry<V> key)
    {
        if (!loaded)
        {
            throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
        }

        Map<CodecRegistry<?>, Object> sourceMap = null;
        if (pendingValues.containsKey(key))
        {
            sourceMap = pendingValues;
        }
        else if (loadedValues.containsKey(key))
        {
            sourceMap = loadedValues;
        }
        else
        {
            return null;
        }

        return (V) sourceMap.get(key);
    }

    @Override
    public final <V> V setValue(CodecRegistry<V> key, V value)
    {
        if (!loaded)
        {
            throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
        }

        if (!isEditable(key))
        {
            // A key that can't be edited is left unchanged and its current value returned.
            return getValue(key);
        }

        // a value equal to the loaded one drops any pending change
        Object previousValue = loadedValues.get(key);
        if ((previousValue == null && value == null) || (previousValue != null && previousValue.equals(value)))
        {
            pendingValues.remove(key);
            return (V) previousValue;
        }
        else
        {
            // Returns the previous pending value: loaded "A", setValue "B" returns null, then
            // setValue "C" returns "B", then setValue "A" drops the edit and returns "A".
            return (V) pendingValues.put(key, value);
        }
    }

}
