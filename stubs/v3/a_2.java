// Stand-in for v3.a_2, a shortened reactive-streams library class: r reports an error that can't be
// delivered (the stream is over already): printed, then handed to the thread's uncaught exception
// handler.
package v3;

public final class a_2
{
    private a_2()
    {
    }


    public static void r(Throwable error)
    {
        if (error == null)
        {
            error = new NullPointerException("onError called with a null Throwable.");
        }
        error.printStackTrace();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        if (handler != null)
        {
            handler.uncaughtException(thread, error);
        }
    }
}
