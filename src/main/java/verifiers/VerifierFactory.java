/*
 * Creates the Verifier whose class name is configured as a string resource, or returns null when
 * that resource is empty.
 */
package verifiers;

import android.content.Context;
import android.text.TextUtils;

import app.ids.main.ResourceIdGroupK;

public class VerifierFactory
{

	public static Verifier createVerifier(Context context)
	{
		String className = context.getString(ResourceIdGroupK.verifier_class);
		if (!TextUtils.isEmpty(className))
		{
			try
			{
				// Uses the public no-argument constructor; a missing class, failed construction or
				// wrong type becomes a RuntimeException naming the class.
				return (Verifier) Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException("could not instantiate verifier '" + className + "'", e);
			}
		}
		else
		{
			return null;
		}

	}

}
