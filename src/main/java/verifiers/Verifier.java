/*
 * Declares one check of a certificate string against a URI, given an Android context.
 */
package verifiers;

import android.content.Context;

import java.net.URI;

public interface Verifier
{

	boolean verify(Context context, URI url, String certificate);
}
