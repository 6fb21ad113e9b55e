// Stand-in for the iterable library's diff of two sorted Iterables: walks both in the order of the given
// comparator and yields a pair for each element, holding the element of each side that has it (both when
// they compare equal, one side only otherwise). Both inputs must be sorted by that comparator.
package diffing;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import optional.OptionalValue;
import optionals.Absent;
import optionals.Present;
import pair.Pair;

public final class SortedDiff<Left, Right> implements Iterable<Pair<OptionalValue<Left>, OptionalValue<Right>>>
{
    private final Iterable<? extends Left> left;
    private final Iterable<? extends Right> right;
    private final BiFunction<? super Left, ? super Right, Integer> comparator;


    public SortedDiff(Iterable<? extends Left> left, Iterable<? extends Right> right, BiFunction<? super Left, ? super Right, Integer> comparator)
    {
        this.left = left;
        this.right = right;
        this.comparator = comparator;
    }


    @Override
    public Iterator<Pair<OptionalValue<Left>, OptionalValue<Right>>> iterator()
    {
        final Iterator<? extends Left> lefts = left.iterator();
        final Iterator<? extends Right> rights = right.iterator();
        return new Iterator<Pair<OptionalValue<Left>, OptionalValue<Right>>>()
        {
            private Left nextLeft;
            private boolean hasLeft;
            private Right nextRight;
            private boolean hasRight;


            @Override
            public boolean hasNext()
            {
                return hasLeft || hasRight || lefts.hasNext() || rights.hasNext();
            }


            @Override
            public Pair<OptionalValue<Left>, OptionalValue<Right>> next()
            {
                if (!hasLeft && lefts.hasNext())
                {
                    nextLeft = lefts.next();
                    hasLeft = true;
                }
                if (!hasRight && rights.hasNext())
                {
                    nextRight = rights.next();
                    hasRight = true;
                }
                if (!hasLeft && !hasRight)
                {
                    throw new NoSuchElementException();
                }
                int order = !hasLeft ? 1 : !hasRight ? -1 : comparator.apply(nextLeft, nextRight);
                OptionalValue<Left> l = Absent.absent();
                OptionalValue<Right> r = Absent.absent();
                if (order <= 0)
                {
                    l = new Present<Left>(nextLeft);
                    hasLeft = false;
                }
                if (order >= 0)
                {
                    r = new Present<Right>(nextRight);
                    hasRight = false;
                }
                return pair(l, r);
            }
        };
    }


    private static <L, R> Pair<L, R> pair(final L first, final R second)
    {
        return new Pair<L, R>()
        {
            @Override
            public L first()
            {
                return first;
            }


            @Override
            public R second()
            {
                return second;
            }
        };
    }
}
