// Stand-in for androidx.loader.app.LoaderManager (AndroidX Loader, served only as an AAR; the code calls
// initLoader by its shortened name c). Hands on to the framework's android.app.LoaderManager.
package androidx.loader.app;

import android.os.Bundle;

import androidx.loader.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class LoaderManager extends android.app.LoaderManager
{
	/**
	 * The callbacks of a loader.
	 */
	public interface LoaderCallbacks<D>
	{
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}


	private final android.app.LoaderManager mLoaderManager;


	public LoaderManager(android.app.LoaderManager loaderManager)
	{
		mLoaderManager = loaderManager;
	}


	/**
	 * initLoader(int, Bundle, LoaderCallbacks).
	 */
	public <D> Loader<D> c(int id, Bundle args, final LoaderCallbacks<D> callbacks)
	{
		final Loader<?>[] created = new Loader<?>[1];
		mLoaderManager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>()
		{
			@Override
			public android.content.Loader<D> onCreateLoader(int id, Bundle args)
			{
				Loader<D> loader = callbacks.onCreateLoader(id, args);
				created[0] = loader;
				return loader.framework();
			}


			@SuppressWarnings("unchecked")
			@Override
			public void onLoadFinished(android.content.Loader<D> loader, D data)
			{
				callbacks.onLoadFinished((Loader<D>) created[0], data);
			}


			@SuppressWarnings("unchecked")
			@Override
			public void onLoaderReset(android.content.Loader<D> loader)
			{
				callbacks.onLoaderReset((Loader<D>) created[0]);
			}
		});
		// When a loader with this id already exists, the framework does not call onCreateLoader,
		// so this gives null and the callbacks get a null loader, whereas androidx's initLoader
		// returns the existing loader.
		@SuppressWarnings("unchecked")
		Loader<D> result = (Loader<D>) created[0];
		return result;
	}


	@Override
	public <D> android.content.Loader<D> initLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback)
	{
		return mLoaderManager.initLoader(id, args, callback);
	}


	@Override
	public <D> android.content.Loader<D> restartLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback)
	{
		return mLoaderManager.restartLoader(id, args, callback);
	}


	@Override
	public void destroyLoader(int id)
	{
		mLoaderManager.destroyLoader(id);
	}


	@Override
	public <D> android.content.Loader<D> getLoader(int id)
	{
		return mLoaderManager.getLoader(id);
	}


	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
	{
		mLoaderManager.dump(prefix, fd, writer, args);
	}
}
