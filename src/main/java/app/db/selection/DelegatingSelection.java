package app.db.selection;

import app.query.Scope;
import app.query.Selection;

/**
 * A special {@link Selection} decorator that forwards all calls to delegate selection which is built by the constructors.
 *
 * @param <Contract>
 *            The contract class.
 *
 */
public abstract class DelegatingSelection<Contract> implements Selection<Contract>
{
    /**
     * Both methods are final. Subclasses can only pick the delegate in their constructor, never
     * change how it is described or bound.
     */
    private final Selection<Contract> mDelegate;

    /**
     * Create a new {@link DelegatingSelection} that forwards to the delegate selection.
     *
     * @param delegate
     *            The selection to forward to.
     */
    public DelegatingSelection(Selection<Contract> delegate)
    {
        mDelegate = delegate;
    }


    @Override
    public final CharSequence describe(Scope scope)
    {
        return mDelegate.describe(scope);
    }


    @Override
    public final Iterable<Column> columns(Scope scope)
    {
        return mDelegate.columns(scope);
    }

}
