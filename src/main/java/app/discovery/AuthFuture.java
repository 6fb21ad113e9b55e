package app.discovery;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


/**
 * The credentials of a login, available once the user has entered them.
 */
public final class AuthFuture
{
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile LoginInfo loginInfo;


	/**
	 * Completes this future with the given login.
	 */
	public void set(LoginInfo loginInfo)
	{
		this.loginInfo = loginInfo;
		done.countDown();
	}


	public boolean isDone()
	{
		return done.getCount() == 0;
	}


	/**
	 * Waits for the login.
	 */
	public LoginInfo get() throws InterruptedException, ExecutionException
	{
		done.await();
		return loginInfo;
	}


	/**
	 * Waits at most the given time for the login.
	 */
	public LoginInfo get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		if (!done.await(timeout, unit))
		{
			throw new TimeoutException("no login within " + timeout + " " + unit);
		}
		return loginInfo;
	}
}
