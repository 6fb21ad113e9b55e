// Stand-in for the XML library's default element parameters: the parameters every element has unless
// it is given others (none by default).
package common;

import java.util.Collections;

import param.Parameter;

public final class Defaults
{
    private Defaults()
    {
    }


    public static Iterable<Parameter> get()
    {
        return Collections.emptyList();
    }
}
