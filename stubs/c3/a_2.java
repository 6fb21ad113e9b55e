// Stand-in for c3.a_2, a shortened reactive-streams library exception: several errors that happened
// together; b() lists them.
package c3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class a_2 extends RuntimeException
{
    private final List<Throwable> errors;


    public a_2(List<Throwable> errors)
    {
        super(errors.size() + " exceptions occurred");
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }


    public List<Throwable> b()
    {
        return errors;
    }
}
