// Stand-in for the XML library's base of elements that are another element: name and parameters are
// the delegate's.
package element;

import c9.d_2;
import param.Parameter;

public abstract class DelegatingElement implements d_2
{
    private final BasicElement delegate;


    public DelegatingElement(BasicElement delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final String name()
    {
        return delegate.name();
    }


    @Override
    public final String namespace()
    {
        return delegate.namespace();
    }


    public final Iterable<Parameter> parameters()
    {
        return delegate.parameters();
    }
}
