package model.sync;

import model.SyncEntity;

/**
 * An entity that stores a boolean value
 */
public interface FlagItem extends SyncEntity
{
    /**
     * The stored boolean; a primitive, so it is never null.
     */
    boolean isEnabled();
}
