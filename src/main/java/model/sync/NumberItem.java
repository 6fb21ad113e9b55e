/*
 * A sync entity that reports a single integer version number.
 */
package model.sync;

import model.SyncEntity;

public interface NumberItem extends SyncEntity
{
    int getVersion();
}
