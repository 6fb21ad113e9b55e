/*
 * Collects sets produced under one delegate codec entry into a single set while reading, and
 * writes a set back out one element at a time. begin either clears and reuses a set passed in or
 * creates a new HashSet. accumulate merges only children whose tag is the delegate instance
 * itself. serialize sends each element through the delegate as its own one-element set.
 */
package app.util.collect;

import output.OutputException;
import output.Target;
import output.Writer;

import java.util.HashSet;
import java.util.Set;

import accumulating.Accumulator;

import xml.CodecRegistry;

import settings.BaseSettings;

public class SetAccumulator<T> extends Accumulator<Set<T>>
{
    private final CodecRegistry<Set<T>> delegate;
    private final int initialCapacity;


    public SetAccumulator(CodecRegistry<Set<T>> delegate)
    {
        // 16 matches HashSet's own default capacity.
        this(delegate, 16);
    }


    public SetAccumulator(CodecRegistry<Set<T>> delegate, int initialCapacity)
    {

        this.delegate = delegate;
        this.initialCapacity = initialCapacity;
    }


    @Override
    public Set<T> begin(CodecRegistry<Set<T>> tag, Set<T> value, BaseSettings settings)
    {
        if (value != null)
        {
            // A reused set loses whatever elements it held before.
            value.clear();
            return value;
        }

        return new HashSet<>(initialCapacity);
    }


    @Override
    public <V> Set<T> accumulate(CodecRegistry<Set<T>> tag, Set<T> pVal, CodecRegistry<V> sTag, V sVal, BaseSettings env)
    {
        // Tags are compared by identity, so an equal but distinct registry is ignored. Null child
        // values are skipped and are not recorded in env either.
        if (sTag == delegate && sVal != null)
        {
            pVal.addAll((Set<T>) sVal);
            env.record(sTag, sVal);
        }

        return pVal;
    }


    @Override
    public void serialize(CodecRegistry<Set<T>> tag, Set<T> value, Writer.ChildWriter parser, Target bearer) throws OutputException
    {
        if (value != null)
        {
            // One set object is cleared and refilled for each element, so the delegate sees the
            // same instance with different content each time. A null set writes nothing.
            Set<T> elementSet = new HashSet<>(1);

            // each element is written on its own as a single-element set
            for(T element : value)
            {
                elementSet.clear();
                elementSet.add(element);

                parser.write(delegate, elementSet, bearer);
            }
        }
    }
}
