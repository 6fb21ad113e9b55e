// Stand-in for the value library's pair of two values.
package pair;

public interface Pair<Left, Right>
{
    Left first();

    Right second();
}
