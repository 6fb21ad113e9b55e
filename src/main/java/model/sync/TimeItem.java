/*
 * A sync entity that exposes one android.text.format.Time value.
 */
package model.sync;

import android.text.format.Time;

import model.SyncEntity;

public interface TimeItem extends SyncEntity
{
    public Time getTime();
}
