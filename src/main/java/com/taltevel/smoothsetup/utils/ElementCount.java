package com.taltevel.smoothsetup.utils;

import java.util.Iterator;

/**
 * The number of elements the given {@link Iterator} returns. The elements are counted (and the iterator used up) on each
 * call.
 */
public final class ElementCount extends Number
{
    private final Iterator<?> mIterator;


    public ElementCount(Iterator<?> iterator)
    {
        mIterator = iterator;
    }


    @Override
    public int intValue()
    {
        return (int) longValue();
    }


    @Override
    public long longValue()
    {
        long count = 0;
        while (mIterator.hasNext())
        {
            mIterator.next();
            ++count;
        }
        return count;
    }


    @Override
    public float floatValue()
    {
        return longValue();
    }


    @Override
    public double doubleValue()
    {
        return longValue();
    }
}
