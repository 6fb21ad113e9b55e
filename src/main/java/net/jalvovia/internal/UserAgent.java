/*
 * Supplies a fixed user-agent string.
 */
package net.jalvovia.internal;

public final class UserAgent {
    public static String userAgent() {
        return "okhttp/3.8.1";
    }
}
