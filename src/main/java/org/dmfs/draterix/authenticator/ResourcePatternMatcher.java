/*
 * Maps a key to a text by matching it against a list of regex patterns from a string-array
 * resource and returning the entry at the same index in a second string array. Capture groups of
 * the matching pattern are substituted into the text when it contains "%" placeholders. The single
 * INSTANCE compiles the patterns on the first call and caches them, while the values array is read
 * again on every call.
 */
package org.dmfs.draterix.authenticator;

import android.content.Context;
import android.content.res.Resources;

import app.ids.main.PatternResourceIds;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class that resolve resources by matching a key against a set of patterns.
 */
public enum ResourcePatternMatcher
{

    INSTANCE;

    /**
     * Compiled once, lazily; entry i belongs to three_line_description entry i.
     */
    private Pattern[] patterns;


    public String resolve(Context context, String key)
    {
        Resources res = context.getResources();
        Pattern[] patterns;
        if (this.patterns == null)
        {
            String[] patternStrings = res.getStringArray(PatternResourceIds.patterns);
            patterns = new Pattern[patternStrings.length];
            int p = 0;
            for (String pattern : patternStrings)
            {
                patterns[p++] = Pattern.compile(pattern);
            }
            this.patterns = patterns;
        }
        else
        {
            patterns = this.patterns;
        }

        String[] valueStrings = res.getStringArray(PatternResourceIds.three_line_description);
        int p = 0;
        for (Pattern nextPattern : patterns)
        {
            Matcher matcher = nextPattern.matcher(key);
            // matches() requires the whole key to match, not just a part of it.
            if (matcher.matches())
            {
                String value = valueStrings[p];
                // With the pattern "item-(\d+)", the value "Item %s" and the key "item-42", group
                // 1 is "42" and the result is "Item 42".
                if (value.contains("%"))
                {
                    // the value contains format placeholders
                    int l = matcher.groupCount();
                    String[] matchgroups = new String[l];

                    for (int i = 0; i < l; ++i)
                    {
                        matchgroups[i] = matcher.group(i + 1);
                    }
                    return String.format(Locale.ENGLISH, value, (Object[]) matchgroups);
                }
                return value;
            }
            ++p;
        }

        // No pattern matched the key.
        return null;
    }

}
