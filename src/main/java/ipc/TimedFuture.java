/*
 * A pending result of type T that callers wait for up to a timeout, then release.
 */
package ipc;

import java.util.concurrent.TimeoutException;

import remote.SyncServiceException;

public interface TimedFuture<T>
{
    T awaitResult(long timeout) throws InterruptedException, TimeoutException, SyncServiceException;


    void release();
}
