package app.query;

import android.net.Uri;

/** Applies changes to a {@link Uri.Builder}. */
public interface UriBuilder {
  /**
   * Changes and returns the builder, so several UriBuilders can be applied one after another.
   */
  Uri.Builder apply(Uri.Builder builder);
}
