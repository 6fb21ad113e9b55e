package transforms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import keyfunctions.KeyExtractor;

/**
 * The elements of a list, sorted by their keys, so that two such lists can be compared element by element (see
 * matching.AccountMatcher). The list is read and sorted on each iteration.
 */
public final class ListDiffer<T> implements Iterable<T>
{
    private final KeyExtractor<T> keyExtractor;
    private final Iterable<T> elements;


    public ListDiffer(KeyExtractor<T> keyExtractor, Iterable<T> elements)
    {
        this.keyExtractor = keyExtractor;
        this.elements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        List<T> result = new ArrayList<>();
        for (T element : elements)
        {
            result.add(element);
        }
        result.sort(Comparator.comparing(keyExtractor));
        return result.iterator();
    }
}
