// Stand-in for m0.c_2, the shortened name of androidx.loader.content.Loader (AndroidX Loader, served
// only as an AAR; the code calls it by shortened member names). Hands on to the framework's
// android.content.Loader.
package m0;

public class c_2<D>
{
	/**
	 * Loader.OnLoadCompleteListener: p is onLoadComplete.
	 */
	public interface c_3<D>
	{
		void p(c_2<D> loader, D data);
	}


	private final android.content.Loader<D> mLoader;
	private android.content.Loader.OnLoadCompleteListener<D> mListener;


	protected c_2(android.content.Loader<D> loader)
	{
		mLoader = loader;
	}


	/**
	 * registerListener(int, OnLoadCompleteListener).
	 */
	public void u(int id, final c_3<D> listener)
	{
		mListener = new android.content.Loader.OnLoadCompleteListener<D>()
		{
			@Override
			public void onLoadComplete(android.content.Loader<D> loader, D data)
			{
				listener.p(c_2.this, data);
			}
		};
		mLoader.registerListener(id, mListener);
	}


	/**
	 * unregisterListener(OnLoadCompleteListener).
	 */
	public void A(c_3<D> listener)
	{
		if (mListener != null)
		{
			mLoader.unregisterListener(mListener);
			mListener = null;
		}
	}


	/**
	 * getId().
	 */
	public int j()
	{
		return mLoader.getId();
	}


	/**
	 * startLoading().
	 */
	public void x()
	{
		mLoader.startLoading();
	}


	/**
	 * cancelLoad().
	 */
	public boolean b()
	{
		return mLoader.cancelLoad();
	}


	/**
	 * reset().
	 */
	public void y()
	{
		mLoader.reset();
	}
}
