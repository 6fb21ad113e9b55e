package listeners;

import android.content.Context;

import ui.contract.ContextAction;

/**
 * {@link ContextAction} implementation that does nothing.
 */
public final class NoOpContextHandler<T> implements ContextAction<T>
{
    /**
     * Ignores the context, for places that need a ContextAction but no action.
     */
    @Override
    public void attach(Context context)
    {
    }
}
