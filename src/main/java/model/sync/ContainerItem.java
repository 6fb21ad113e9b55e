/*
 * A sync entity that holds child entities and accepts a tag string.
 */
package model.sync;

import java.util.Set;

import model.SyncEntity;

/**
 * Container for SyncEntities
 */
public interface ContainerItem extends SyncEntity
{
    Set<SyncEntity> getChildren() throws Exception;

    @Override
    String getId();

    void setTag(String tag);
}
