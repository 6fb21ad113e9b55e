// Part of the stand-in for the reactive-streams library: the emitter a3.g_2.e hands to its source:
// i() tells whether the receiver is gone, b gives the item, a the error.
package a3;

public interface MaybeEmitter<T>
{
    boolean i();

    void b(T item);

    void a(Throwable error);
}
