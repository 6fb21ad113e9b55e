package lazy.transform;

import defaulting.DefaultableValue;
import mapping.ValueMapper;
import optional.OptionalValue;

/**
 * A value that is backed by another OptionalValue and gets mapped by a ValueMapper on access.
 */
public final class MappedOptional<From, To> implements DefaultableValue<To>
{
    private final ValueMapper<From, To> transform;
    private final OptionalValue<From> source;

    public MappedOptional(ValueMapper<From, To> transform, OptionalValue<From> source)
    {
        this.transform = transform;
        this.source = source;
    }

    @Override
    public boolean hasValue()
    {
        return source.hasValue();
    }

    /**
     * Consults source only; the mapper is never called when source is empty.
     */
    public To getOrElse(To orElse)
    {
        return hasValue() ? value() : orElse;
    }

    @Override
    public To value()
    {
        // Runs the mapper on every call; nothing is cached at this level.
        return transform.value(source.value());
    }
}
