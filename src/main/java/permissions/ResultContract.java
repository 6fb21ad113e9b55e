package permissions;

import android.content.Context;
import android.content.Intent;


/**
 * A contract for starting an activity for a result: how the request is made, answered at once if possible, and how the
 * result is read.
 */
public abstract class ResultContract<I, O>
{
	public abstract Intent createIntent(Context context, I input);


	/**
	 * Returns the result without starting the activity, or {@code null} if the activity must be started.
	 */
	public ContractResult<O> getSynchronousResult(Context context, I input)
	{
		return null;
	}


	public abstract O parseResult(int resultCode, Intent intent);
}
