// Stand-in for the iterable library's split Iterable: the parts of a text between the given separator
// character, in order (an empty text gives one empty part).
package iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SplitIterable implements Iterable<CharSequence>
{
    private final CharSequence text;
    private final char separator;

    public SplitIterable(CharSequence text, char separator)
    {
        this.text = text;
        this.separator = separator;
    }

    @Override
    public Iterator<CharSequence> iterator()
    {
        List<CharSequence> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0, n = text.length(); i < n; i++)
        {
            if (text.charAt(i) == separator)
            {
                parts.add(text.subSequence(start, i));
                start = i + 1;
            }
        }
        parts.add(text.subSequence(start, text.length()));
        return parts.iterator();
    }
}
