// Stand-in for f7.References, the XML object library's reference expansion (shortened name): replaces each
// ${name} in a text by the value the resolver gives for it, expanding references in those values too, up
// to the given depth. References without a value stay as they are.
package f7;

import i7.Resolver;

public final class References
{
    public static CharSequence resolve(CharSequence value, Resolver resolver, int depth)
    {
        if (value == null || resolver == null || depth <= 0)
        {
            return value;
        }
        String text = value.toString();
        int start = text.indexOf("${");
        if (start < 0)
        {
            return value;
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        int pos = 0;
        while (start >= 0)
        {
            int end = text.indexOf('}', start + 2);
            if (end < 0)
            {
                break;
            }
            result.append(text, pos, start);
            CharSequence replacement = resolver.resolve(text.substring(start + 2, end));
            if (replacement == null)
            {
                result.append(text, start, end + 1);
            }
            else
            {
                result.append(resolve(replacement, resolver, depth - 1));
            }
            pos = end + 1;
            start = text.indexOf("${", pos);
        }
        result.append(text, pos, text.length());
        return result.toString();
    }


    private References()
    {
    }
}
