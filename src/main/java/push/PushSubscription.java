package push;

/**
 * What a collection tells about subscribing to its push notifications (minimal: the push transport fills it in).
 */
public class PushSubscription
{
}
