package app.db.selection;

import app.query.Selection;

/**
 * A {@link Selection} that combines other {@link Selection}s with an "OR" operator.
 */
public final class OrSelection<Contract> extends DelegatingSelection<Contract>
{

    @SafeVarargs
    public OrSelection(Selection<? super Contract>... selections)
    {
        // With no selections the result is also "1", which matches every row rather than none.
        super(new CompoundSelection<Contract>("or", selections));
    }

}
