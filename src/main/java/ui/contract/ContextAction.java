package ui.contract;

import android.content.Context;

/**
 * Actions which are attached to a context
 */
public interface ContextAction<T>
{
    /**
     * Called with the Context the action is attached to.
     */
    public void attach(Context context);
}
