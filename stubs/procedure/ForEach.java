// Stand-in for the value library's ForEach procedure: runs a procedure for each element of an Iterable,
// or for the value of an optional if it is present.
package procedure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ForEach<T>
{
    private final Iterable<? extends T> elements;


    public ForEach(Iterable<? extends T> elements)
    {
        this.elements = elements;
    }


    public ForEach(lc.a_2<? extends T> optional)
    {
        List<T> elements = new ArrayList<>(1);
        if (optional.a())
        {
            elements.add(optional.value());
        }
        this.elements = elements;
    }


    public void process(Consumer<? super T> procedure)
    {
        for (T element : elements)
        {
            procedure.accept(element);
        }
    }
}
