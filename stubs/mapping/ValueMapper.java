// Stand-in for the value library's mapping function: turns one value into another.
package mapping;

public interface ValueMapper<From, To>
{
    To value(From from);
}
