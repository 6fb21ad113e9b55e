/*
 * A sync entity with an id, a detail text and an active flag.
 */
package model.sync;

import model.SyncEntity;

public interface StatusItem extends SyncEntity
{

    @Override
    String getId();

    String getDetail();

    boolean isActive();
}
