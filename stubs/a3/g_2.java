// Stand-in for a3.g_2, a shortened reactive-streams library class: a maybe, at most one item or an
// error. e creates one from a source, l holds an item, g is empty; i maps the item to another maybe,
// u turns it into a flowable, c waits for the item (null when empty, the error thrown unchecked).
// Like the stand-in's flowables it runs synchronously on the subscriber's thread.
package a3;

import java.util.function.Function;

public final class g_2<T>
{
    private final MaybeOnSubscribe<T> source;


    private g_2(MaybeOnSubscribe<T> source)
    {
        this.source = source;
    }


    public static <T> g_2<T> e(MaybeOnSubscribe<T> source)
    {
        return new g_2<T>(source);
    }


    public static <T> g_2<T> l(T item)
    {
        return new g_2<T>(emitter -> emitter.b(item));
    }


    public static <T> g_2<T> g()
    {
        return new g_2<T>(emitter -> {
        });
    }


    public <R> g_2<R> i(Function<? super T, ? extends g_2<? extends R>> mapper)
    {
        return new g_2<R>(emitter -> {
            FlowableFrom.drain(u(), item -> {
                FlowableFrom.drain(mapper.apply(item).u(), value -> {
                    emitter.b(value);
                    return false;
                });
                return false;
            });
        });
    }


    public c_2<T> u()
    {
        return new FlowableFrom<T>(sink -> {
            final Throwable[] error = new Throwable[1];
            final boolean[] done = new boolean[1];
            final Object[] item = new Object[1];
            source.a(new MaybeEmitter<T>()
            {
                @Override
                public boolean i()
                {
                    return done[0];
                }


                @Override
                public void b(T value)
                {
                    if (!done[0])
                    {
                        done[0] = true;
                        item[0] = value;
                    }
                }


                @Override
                public void a(Throwable e)
                {
                    if (!done[0])
                    {
                        done[0] = true;
                        error[0] = e;
                    }
                }
            });
            if (error[0] != null)
            {
                throw error[0];
            }
            if (done[0])
            {
                @SuppressWarnings("unchecked")
                T value = (T) item[0];
                sink.next(value);
            }
        });
    }


    public T c()
    {
        final Object[] result = new Object[1];
        try
        {
            FlowableFrom.drain(u(), item -> {
                result[0] = item;
                return false;
            });
        }
        catch (Throwable e)
        {
            throw c3.b_2.a(e);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
