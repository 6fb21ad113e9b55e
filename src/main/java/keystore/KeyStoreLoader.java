package keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

import logging.Logger;


/**
 * Gives the key store of an account: the one its configuration builds (a {@link KeyStore.Builder}) or else the app's store.
 *
 * @param <T>
 *         The type of the configuration.
 */
public final class KeyStoreLoader<T>
{
	private final T config;
	private final KeyStore fallback;


	public KeyStoreLoader(T config, KeyStore fallback)
	{
		this.config = config;
		this.fallback = fallback;
	}


	public KeyStore value()
	{
		if (config instanceof KeyStore.Builder)
		{
			try
			{
				return ((KeyStore.Builder) config).getKeyStore();
			}
			catch (KeyStoreException e)
			{
				Logger.e("KeyStoreLoader", "can't load configured key store", e);
			}
		}
		if (config instanceof KeyStore)
		{
			return (KeyStore) config;
		}
		return fallback;
	}
}
