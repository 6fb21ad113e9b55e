// Stand-in for oc.c_2, a shortened library class: the optional of another optional's value mapped by a
// function; absent when the other is absent. b(fallback) gives the value or the fallback.
package oc;

import mapping.ValueMapper;
import optional.OptionalValue;

public final class c_2<From, To> implements OptionalValue<To>
{
    private final ValueMapper<? super From, ? extends To> mapper;
    private final lc.a_2<From> source;


    public c_2(ValueMapper<? super From, ? extends To> mapper, lc.a_2<From> source)
    {
        this.mapper = mapper;
        this.source = source;
    }


    @Override
    public boolean hasValue()
    {
        return source.a();
    }


    @Override
    public To value()
    {
        return mapper.value(source.value());
    }


    /**
     * The mapped value, or the fallback when the source is absent.
     */
    public To b(To fallback)
    {
        return hasValue() ? value() : fallback;
    }
}
