package function;

/**
 * Combines a value of type U and a value of type V into a value of type T.
 */
public interface Accumulator<U, V, T>
{
    T accumulate(U first, V second);
}
