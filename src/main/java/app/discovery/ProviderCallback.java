package app.discovery;

/**
 * The host of the provider list.
 */
public interface ProviderCallback
{
	void onProviderSelected(String provider);
}
