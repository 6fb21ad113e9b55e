package app.db.selection;

import app.query.Projection;
import app.query.Selection;

/**
 * A {@link Selection} that combines other {@link Selection}s with an "AND" operator.
 */
public final class AndSelection<Contract> extends DelegatingSelection<Contract>
{

    @SafeVarargs
    public AndSelection(Projection<? super Contract>... selections)
    {
        // With no selections the result is "1", which matches every row.
        super(new CompoundSelection<Contract>("and", selections));
    }
}
