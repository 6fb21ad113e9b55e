/*
 * A sync entity that exposes its color as a string.
 */
package model.sync;

import model.SyncEntity;

public interface TextItem extends SyncEntity
{
    String getColor();
}
