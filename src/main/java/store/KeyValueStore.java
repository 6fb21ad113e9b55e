/*
 * Serves column values from two maps, strings and byte arrays, both copied at construction so
 * later changes to the caller's maps do not show. Reads return optional values, and a missing key
 * or null value gives an absent one.
 */
package store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.query.ColumnValues;

import lazy.transform.MappedOptional;

import optional.OptionalValue;

import nullable.NullableValue;

import iterators.MergedIterator;

import functions.ValueReader;

public final class KeyValueStore<Contract> implements ColumnValues<Contract>
{
    private final Map<String, String> values;
    private final Map<String, byte[]> binaries;


    public KeyValueStore(Map<String, String> values, Map<String, byte[]> binaries)
    {
        this.values = new HashMap<String, String>(values);
        this.binaries = new HashMap<String, byte[]>(binaries);
    }


    /**
     * The stored string is wrapped as nullable and handed with the reader to MappedOptional, which
     * yields the converted value.
     */
    @Override
    public <ValueType> OptionalValue<ValueType> read(String key, ValueReader<String, ValueType> reader)
    {
        return new MappedOptional<String, ValueType>(reader,
                new NullableValue<String>(values.get(key)));

    }


    /**
     * Covers the keys of both maps, string keys and binary keys.
     */
    @Override
    public Iterator<String> iterator()
    {
        return new MergedIterator<String>(values.keySet().iterator(), binaries.keySet().iterator());
    }


    @Override
    public OptionalValue<byte[]> readBytes(String key)
    {
        return new NullableValue<byte[]>(binaries.get(key));
    }
}
