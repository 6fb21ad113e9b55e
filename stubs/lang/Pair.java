// Stand-in for the language library's key/value pair.
package lang;

public interface Pair<Key, Value>
{
    Key key();

    Value value();
}
