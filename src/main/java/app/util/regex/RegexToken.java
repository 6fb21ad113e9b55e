/*
 * Key holding the string a RegexPrefixParser extracted, tied to that parser. Two tokens are equal
 * when their owners are equal and their values are equal, with two nulls counting as equal.
 * toString returns the raw value, which is null before setValue.
 */
package app.util.regex;

import prefixed.PrefixedScanner;
import scanning.Key;

/**
 * Token created by {@link RegexPrefixParser}.
 *
 */
public class RegexToken extends Key<String>
{

    private RegexPrefixParser mOwner;
    private String mValue;

    public RegexToken(RegexPrefixParser owner)
    {
        mOwner = owner;
    }

    @Override
    public PrefixedScanner<String> getFactory()
    {
        return mOwner;
    }

    @Override
    public void setValue(String value)
    {
        mValue = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof RegexToken)) {
            return false;
        }
        RegexToken otherToken = (RegexToken) o;
        // Owners are compared with equals, and the cast is safe because the instanceof check
        // rejects null and other types.
        return mOwner.equals(otherToken.mOwner)
                && (mValue == null ? otherToken.mValue == null : mValue.equals(otherToken.mValue));
    }

    @Override
    public int hashCode()
    {
        // Hashing only the value stays consistent with equals, since equal tokens always have
        // equal values.
        return (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public String toString()
    {
        return mValue;
    }
}
