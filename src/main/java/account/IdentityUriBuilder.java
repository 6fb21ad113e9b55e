package account;

import android.net.Uri;

import app.query.p_2;

/**
 * A shared, stateless builder used as the innermost delegate of a builder chain.
 */
public final class IdentityUriBuilder implements p_2 {

    public static final p_2 IDENTITY = new IdentityUriBuilder();

    /**
     * Identity transformation of the {@code builder}.
     *
     * @param builder A builder.
     * @return The same builder as {@code builder}.
     */
    @Override
    public Uri.Builder a(Uri.Builder builder) {
        return builder;
    }
}
