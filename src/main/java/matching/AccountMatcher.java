package matching;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

/**
 * Pairs the elements of two lists that are sorted by the same key: each element comes once, either with the element of
 * the other list that compares equal to it, or alone when the other list has no such element.
 */
public final class AccountMatcher<L, R> implements Iterable<AccountMatcher.Match<L, R>>
{
    private final Iterable<L> left;
    private final Iterable<R> right;
    private final BiFunction<L, R, Integer> comparator;


    public AccountMatcher(Iterable<L> left, Iterable<R> right, BiFunction<L, R, Integer> comparator)
    {
        this.left = left;
        this.right = right;
        this.comparator = comparator;
    }


    @Override
    public Iterator<Match<L, R>> iterator()
    {
        final Iterator<L> lefts = left.iterator();
        final Iterator<R> rights = right.iterator();
        return new Iterator<Match<L, R>>()
        {
            private L nextLeft = lefts.hasNext() ? lefts.next() : null;
            private R nextRight = rights.hasNext() ? rights.next() : null;


            @Override
            public boolean hasNext()
            {
                return nextLeft != null || nextRight != null;
            }


            @Override
            public Match<L, R> next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                int comparison = nextLeft == null ? 1 : nextRight == null ? -1 : comparator.apply(nextLeft, nextRight);
                Match<L, R> result = new Match<>(comparison <= 0 ? nextLeft : null, comparison >= 0 ? nextRight : null);
                if (comparison <= 0)
                {
                    nextLeft = lefts.hasNext() ? lefts.next() : null;
                }
                if (comparison >= 0)
                {
                    nextRight = rights.hasNext() ? rights.next() : null;
                }
                return result;
            }
        };
    }


    /**
     * An element of the left list, of the right list or of both. The missing side is {@code null}.
     */
    public static final class Match<L, R>
    {
        public final L left;
        public final R right;


        Match(L left, R right)
        {
            this.left = left;
            this.right = right;
        }
    }
}
