// Stand-in for e3.b_2, a shortened reactive-streams library class: helpers for a disposable held in an
// AtomicReference. b_2.DISPOSED marks a reference whose resource is disposed. a disposes, b tells
// whether disposed, c replaces (without disposing the old one), g sets once, j checks that an
// observer gets its disposable only once.
package e3;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import b3.d_2;

public enum b_2 implements d_2
{
    DISPOSED;


    /**
     * Disposes the resource in the reference and marks it disposed; false if it was disposed already.
     */
    public static boolean a(AtomicReference<d_2> field)
    {
        d_2 current = field.get();
        if (current != DISPOSED)
        {
            current = field.getAndSet(DISPOSED);
            if (current != DISPOSED)
            {
                if (current != null)
                {
                    current.f();
                }
                return true;
            }
        }
        return false;
    }


    public static boolean b(d_2 disposable)
    {
        return disposable == DISPOSED;
    }


    /**
     * Puts the new disposable in the reference without disposing the old one; when the reference is
     * disposed already, the new one is disposed and false returned.
     */
    public static boolean c(AtomicReference<d_2> field, d_2 disposable)
    {
        for (;;)
        {
            d_2 current = field.get();
            if (current == DISPOSED)
            {
                if (disposable != null)
                {
                    disposable.f();
                }
                return false;
            }
            if (field.compareAndSet(current, disposable))
            {
                return true;
            }
        }
    }


    /**
     * Puts the disposable in an empty reference. When the reference is set already, the new one is
     * disposed, and reported unless the reference was disposed.
     */
    public static boolean g(AtomicReference<d_2> field, d_2 disposable)
    {
        Objects.requireNonNull(disposable, "d is null");
        if (!field.compareAndSet(null, disposable))
        {
            disposable.f();
            if (field.get() != DISPOSED)
            {
                reportDisposableSet();
            }
            return false;
        }
        return true;
    }


    /**
     * True when the next disposable may be taken: it is not null and none was taken before; otherwise
     * the next one is disposed and the fault reported.
     */
    public static boolean j(d_2 current, d_2 next)
    {
        if (next == null)
        {
            v3.a_2.r(new NullPointerException("next is null"));
            return false;
        }
        if (current != null)
        {
            next.f();
            reportDisposableSet();
            return false;
        }
        return true;
    }


    private static void reportDisposableSet()
    {
        v3.a_2.r(new IllegalStateException("Disposable already set!"));
    }


    @Override
    public void f()
    {
        // a marker, nothing to dispose
    }


    @Override
    public boolean i()
    {
        return true;
    }
}
