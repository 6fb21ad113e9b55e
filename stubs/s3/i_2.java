// Stand-in for s3.i_2, a shortened reactive-streams library class: signals as queue entries. e wraps an
// item, d an error, c is completion; a delivers an entry to an observer and tells whether it ended the
// stream.
package s3;

import a3.n_2;

public final class i_2
{
    private final static Object COMPLETE = new Object()
    {
        @Override
        public String toString()
        {
            return "NotificationLite.Complete";
        }
    };


    private final static class ErrorNotification
    {
        final Throwable error;


        ErrorNotification(Throwable error)
        {
            this.error = error;
        }
    }


    private final static class NullItem
    {
    }


    private final static NullItem NULL = new NullItem();


    private i_2()
    {
    }


    public static Object c()
    {
        return COMPLETE;
    }


    public static Object d(Throwable error)
    {
        return new ErrorNotification(error);
    }


    public static <T> Object e(T item)
    {
        return item == null ? NULL : item;
    }


    @SuppressWarnings("unchecked")
    public static <T> boolean a(Object entry, n_2<? super T> observer)
    {
        if (entry == COMPLETE)
        {
            observer.c();
            return true;
        }
        if (entry instanceof ErrorNotification)
        {
            observer.a(((ErrorNotification) entry).error);
            return true;
        }
        observer.e(entry == NULL ? null : (T) entry);
        return false;
    }
}
