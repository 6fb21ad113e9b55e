// Stand-in for the iterable library's mapping of diff pairs (diffing.SortedDiff): a pair with both sides
// goes to the first function, one with the left side only to the second, one with the right side only to
// the third.
package pairing;

import java.util.function.BiFunction;
import java.util.function.Function;

import mapping.ValueMapper;
import optional.OptionalValue;
import pair.Pair;

public final class SideMapping<Left, Right, Result> implements ValueMapper<Pair<OptionalValue<Left>, OptionalValue<Right>>, Result>
{
    private final BiFunction<? super Left, ? super Right, ? extends Result> both;
    private final Function<? super Left, ? extends Result> leftOnly;
    private final Function<? super Right, ? extends Result> rightOnly;


    public SideMapping(BiFunction<? super Left, ? super Right, ? extends Result> both, Function<? super Left, ? extends Result> leftOnly,
        Function<? super Right, ? extends Result> rightOnly)
    {
        this.both = both;
        this.leftOnly = leftOnly;
        this.rightOnly = rightOnly;
    }


    @Override
    public Result value(Pair<OptionalValue<Left>, OptionalValue<Right>> pair)
    {
        if (pair.first().hasValue())
        {
            return pair.second().hasValue() ? both.apply(pair.first().value(), pair.second().value()) : leftOnly.apply(pair.first().value());
        }
        return rightOnly.apply(pair.second().value());
    }
}
