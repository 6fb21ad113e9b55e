// Stand-in for the HTTP library's form of the fields an iterable yields.
package formparams;

import java.util.Iterator;

import form.FormParameter;
import form.FormParameters;

public final class IterableFormParameters implements FormParameters
{
    private final Iterable<? extends FormParameter> parameters;


    public IterableFormParameters(Iterable<? extends FormParameter> parameters)
    {
        this.parameters = parameters;
    }


    @SuppressWarnings("unchecked")
    @Override
    public Iterator<FormParameter> iterator()
    {
        return (Iterator<FormParameter>) parameters.iterator();
    }
}
