package push;

import pushapi.PushFeature;

/**
 * What a collection tells about subscribing to its push notifications: a push transport the server offers for it.
 */
public class PushSubscription extends PushFeature
{
}
