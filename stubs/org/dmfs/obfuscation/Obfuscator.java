// Stand-in for the obfuscation library's Obfuscator interface (not served by any registry): called members only.
package org.dmfs.obfuscation;

import android.content.Context;

public interface Obfuscator
{
	String encrypt(Context context, String salt, String plain);

	String decrypt(Context context, String salt, String encrypted);
}
