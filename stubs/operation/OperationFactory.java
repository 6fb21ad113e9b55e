// Stand-in for the content-provider library's empty transaction scope: nothing has been written yet,
// so every entity binds to itself.
package operation;

import app.query.Entity;
import app.query.Scope;
import app.query.Writer2;

public final class OperationFactory
{
    public static final Scope DEFAULT = new Scope()
    {
        @Override
        public <T> Writer2<T> bind(Entity<T> instance)
        {
            return instance;
        }
    };

    /**
     * The scope a new batch starts with.
     */
    public static final Scope operations = DEFAULT;

    private OperationFactory()
    {
    }
}
