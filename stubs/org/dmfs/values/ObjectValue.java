// Stand-in for the library's ObjectValue: a selection argument that holds any object and gives its
// text form (null stays null).
package org.dmfs.values;

import app.query.Projection;
import optionals.Absent;

public final class ObjectValue implements Projection.Column
{
    private final Object value;

    public ObjectValue(Object value)
    {
        this.value = value;
    }

    @Override
    public String value()
    {
        return value == null ? null : value.toString();
    }

    @Override
    public lc.a_2<Integer> countAsync()
    {
        // a plain value has no count to give
        return Absent.absent();
    }
}
