/*
 * Stand-in for androidx.loader.content.Loader, with the members the code calls under the names it calls them; hands on to the framework's
 * android.content.Loader.
 */
package androidx.loader.content;

public class Loader<D>
{
	/**
	 * Receives the loader's results.
	 */
	public interface OnLoadCompleteListener<D>
	{
		void onLoadComplete(Loader<D> loader, D data);
	}


	final android.content.Loader<D> loader;


	protected Loader(android.content.Loader<D> loader)
	{
		this.loader = loader;
	}


	public void registerListener(int id, final OnLoadCompleteListener<D> listener)
	{
		loader.registerListener(id, new android.content.Loader.OnLoadCompleteListener<D>()
		{
			@Override
			public void onLoadComplete(android.content.Loader<D> l, D data)
			{
				listener.onLoadComplete(Loader.this, data);
			}
		});
	}


	/**
	 * The framework loader this one hands on to, for the other stand-ins (the loader manager).
	 */
	public android.content.Loader<D> framework()
	{
		return loader;
	}


	/** startLoading */
	public void x()
	{
		loader.startLoading();
	}


	public void stopLoading()
	{
		loader.stopLoading();
	}


	public void reset()
	{
		loader.reset();
	}


	/** isAbandoned */
	public boolean k()
	{
		return loader.isAbandoned();
	}
}
