package model.sync;

import android.text.format.Time;

import java.util.List;

import model.SyncEntity;

/**
 * Gets a list of times
 */
public interface TimeListItem extends SyncEntity
{
    /**
     * Returns android.text.format.Time objects, which are mutable.
     */
    List<Time> getTimes();
}
