/*
 * A sync entity with description and summary text; reading its id or its active flag may throw.
 */
package model.sync;

import model.SyncEntity;

public interface ValueItem extends SyncEntity
{


    String getDescription();

    @Override
    String getId() throws Exception;

    String getSummary();

    boolean isActive() throws Exception;
}
