package org.dmfs.android.asd;

import obfuscation.DefaultObfuscator;
import org.dmfs.obfuscation.Obfuscator;
import org.dmfs.obfuscation.ObfuscatorLoader;

/**
 * Provides the obfuscator implementation
 */
public class OP implements ObfuscatorLoader.ObfuscatorFactory
{
    @Override
    public Class<? extends Obfuscator> getProviderClass()
    {
        // Returns a Class, not an instance, of the implementation to use.
        return DefaultObfuscator.class;
    }
}
