// Stand-in for the content-provider library's scope that an operation is built in: entities bind
// through the batch's resolver, so an operation can refer to rows inserted earlier in the batch.
package operation;

import app.query.Entity;
import app.query.Scope;
import app.query.Writer2;

public final class BackReferenceBuilder implements Scope
{
    private final Scope resolver;

    public BackReferenceBuilder(Scope resolver)
    {
        this.resolver = resolver;
    }

    @Override
    public <T> Writer2<T> bind(Entity<T> instance)
    {
        return resolver.bind(instance);
    }
}
