package org.dmfs.android.authorityservices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import xml.CodecRegistry;

/**
 * Binder part of an authority service, able to connect to GUI components in order to access and edit entity metadata - preferences and settings.
 *
 * It is returned by {@link AuthorityService#onBind(android.content.Intent)} for the settings manager action.
 *
 */
public interface DataBinder extends IBinder
{

    /**
     * Specifies which column values GUI can modify.
     *
     * @param key
     *         The key of the value.
     *
     * @return TRUE if the value can be modified, otherwise FALSE.
     */
    public boolean isEditable(CodecRegistry<?> key);

    /**
     * Close the binder connection. Manager must clean all associated resources and free references.
     */
    void close();

    /**
     * May return null; AuthorityBinder always does.
     */
    Drawable getIcon(Context ctx);

    /**
     * Connect the content loader with content handlers to the service and populate with initial data. Also notifies the listener about cancelation and
     * completion.
     */
    void connect(Listener contentLoadedListener);

    /**
     * Save data back to the provider.
     */
    void save();


    /**
     * Getter for the handler values.
     *
     * @param key
     *         The key of the value.
     */
    <V> V getValue(CodecRegistry<V> key);


    /**
     * Set a new value for the key.
     *
     * @param key
     *         The key to set.
     * @param value
     *         The new value to set.
     */
    <V> V setValue(CodecRegistry<V> key, V value);

    /**
     * AuthorityBinder calls onCancel on a null cursor and onUpdate only when a mapper reports a
     * change.
     */
    public static interface Listener
    {
        /**
         * Listener callback executed when the edition is cancelled.
         */
        void onCancel();

        /**
         * Fire by the binder when values are ready to be retrieved.
         */
        void onUpdate();
    }
}
