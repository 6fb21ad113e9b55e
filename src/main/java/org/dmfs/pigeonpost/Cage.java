package org.dmfs.pigeonpost;

import android.os.Parcelable;

import ui.contract.ContextAction;

/**
 * Something to contain Parcelable objects of a certain type. It creates {@link ContextAction ContextActions} to send its contained data.
 */
public interface Cage<T> extends Parcelable
{

    /**
     * Creates a new {@link ContextAction} which can be used to send the data.
     *
     * @param data
     *         the data to send upon {@link ContextAction#attach(android.content.Context)}.
     *
     * @return a new {@link ContextAction}
     */
    public ContextAction<T> createAction(T data);

}
