package lazy.transform;

import caching.CachingValue;
import mapping.ValueMapper;
import optional.OptionalValue;

/**
 * A value backed by another OptionalValue that gets mapped to an OptionalValue by a ValueMapper on access.
 */
public final class MappedLazy<From, To> extends DelegatingLazy<To>
{
    public MappedLazy(ValueMapper<From, OptionalValue<To>> transform, OptionalValue<From> source)
    {
        // The mapper yields an OptionalValue, so the result can be empty even when source has a
        // value.
        super(new CachingValue<>(new MappedOptional<>(transform, source)));
    }
}
