// Stand-in for the language library's value: gives a value when asked.
package lang;

public interface Value<T>
{
    T value();
}
