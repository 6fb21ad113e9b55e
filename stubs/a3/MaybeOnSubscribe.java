// Part of the stand-in for the reactive-streams library: the source a3.g_2.e creates a maybe from.
package a3;

public interface MaybeOnSubscribe<T>
{
    void a(MaybeEmitter<T> emitter) throws Throwable;
}
