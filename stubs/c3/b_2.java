// Stand-in for c3.b_2, a shortened reactive-streams library class: exception helpers. a turns any
// throwable into one that can be thrown unchecked; b rethrows fatal errors (those a program can't go on
// after), so they are never swallowed.
package c3;

public final class b_2
{
    private b_2()
    {
    }


    public static RuntimeException a(Throwable error)
    {
        if (error instanceof Error)
        {
            throw (Error) error;
        }
        if (error instanceof RuntimeException)
        {
            return (RuntimeException) error;
        }
        return new RuntimeException(error);
    }


    public static void b(Throwable error)
    {
        if (error instanceof VirtualMachineError)
        {
            throw (VirtualMachineError) error;
        }
        if (error instanceof ThreadDeath)
        {
            throw (ThreadDeath) error;
        }
        if (error instanceof LinkageError)
        {
            throw (LinkageError) error;
        }
    }
}
