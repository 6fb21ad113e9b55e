/*
 * A sync entity that exposes its status and its method as integers.
 */
package model.sync;

import model.SyncEntity;

public interface MethodEntry extends SyncEntity
{
    public int getStatus();


    public int getMethod();


}
