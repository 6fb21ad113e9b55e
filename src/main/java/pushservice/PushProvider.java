package pushservice;

/**
 * A push message delivery (e.g. GCM) the device may or may not support.
 */
public interface PushProvider
{
	boolean isSupported();
}
