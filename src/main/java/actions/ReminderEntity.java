package actions;

import android.content.Context;

/**
 * One action to take, e.g. creating, updating or removing an account.
 */
public interface ReminderEntity
{
    void run(Context context);
}
