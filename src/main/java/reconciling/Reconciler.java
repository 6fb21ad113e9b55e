package reconciling;

import android.content.Context;
import android.util.Log;

import actions.ReminderEntity;

/**
 * Runs the given actions one after the other. An action that fails is logged and the others still run.
 */
public final class Reconciler<T extends ReminderEntity>
{
    private final Iterable<T> actions;


    public Reconciler(Iterable<T> actions)
    {
        this.actions = actions;
    }


    public void run(Context context)
    {
        for (T action : actions)
        {
            try
            {
                action.run(context);
            }
            catch (RuntimeException e)
            {
                Log.e("Reconciler", "action failed", e);
            }
        }
    }
}
