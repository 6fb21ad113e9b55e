package pushclient;

import pushservice.SyncRequester;

/**
 * The push service's side towards the transport handlers: they ask it for the sync a push message calls for.
 */
public interface PushRegistry extends SyncRequester
{
}
