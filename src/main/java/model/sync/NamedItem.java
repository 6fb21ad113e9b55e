/*
 * A sync entity with a name, a label, an index, a limit and an offset.
 */
package model.sync;

import model.SyncEntity;

public interface NamedItem extends SyncEntity
{
    String getName();

    Integer getIndex();

    Integer getLimit();

    Integer getOffset();

    String getLabel();

}
