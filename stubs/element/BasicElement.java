// Stand-in for the XML library's element: a name and the element's parameters (the defaults first,
// then the ones given).
package element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import c9.d_2;
import param.Parameter;

public final class BasicElement implements d_2
{
    private final d_2 name;
    private final Iterable<? extends Parameter> defaults;
    private final Iterable<? extends Parameter> parameters;


    public BasicElement(d_2 name)
    {
        this(name, Collections.<Parameter>emptyList(), Collections.<Parameter>emptyList());
    }


    public BasicElement(d_2 name, Iterable<? extends Parameter> defaults, Iterable<? extends Parameter> parameters)
    {
        this.name = name;
        this.defaults = defaults;
        this.parameters = parameters;
    }


    @Override
    public String name()
    {
        return name.name();
    }


    @Override
    public String namespace()
    {
        return name.namespace();
    }


    /**
     * The default parameters followed by the given ones.
     */
    public Iterable<Parameter> parameters()
    {
        List<Parameter> result = new ArrayList<Parameter>();
        for (Parameter parameter : defaults)
        {
            result.add(parameter);
        }
        for (Parameter parameter : parameters)
        {
            result.add(parameter);
        }
        return result;
    }
}
