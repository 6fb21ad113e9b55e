// Stand-in for the HTTP client library's string helper: String.format in a fixed locale (US), so names
// don't change with the device's language.
package net.jalvovia.internal;

import java.util.Locale;

public final class Strings
{
    private Strings()
    {
    }


    public static String format(String format, Object... args)
    {
        return String.format(Locale.US, format, args);
    }
}
