// Stand-in for s3.g_2, a shortened reactive-streams library class: exception helpers. b makes the
// NullPointerException of a null where a value is required. TERMINATED marks an error holder that
// takes no more errors.
package s3;

public final class g_2
{
    public final static Throwable TERMINATED = new Throwable("No further exceptions")
    {
        @Override
        public synchronized Throwable fillInStackTrace()
        {
            return this;
        }
    };


    private g_2()
    {
    }


    public static NullPointerException b(String message)
    {
        return new NullPointerException(message + " Null values are generally not allowed.");
    }
}
