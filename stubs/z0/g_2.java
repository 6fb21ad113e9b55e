// Stands in for androidx.core.util.ObjectsCompat (shortened z0.g_2), members as called.
package z0;

import java.util.Objects;


public final class g_2
{
	private g_2()
	{
	}


	/** hash */
	public static int b(Object... values)
	{
		return Objects.hash(values);
	}
}
