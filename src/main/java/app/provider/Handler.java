/*
 * Interface for handlers that HandlerConfig instantiates by class name: configure gets a context
 * and a nonzero setting, and handle receives records along with a Listener for results.
 */
package app.provider;

import android.content.Context;

import model.Record;

import u9.g_2;

public interface Handler extends Handler2 {
  String resolveName(String internalAddress);

  void configure(Context context, int config);

  boolean handle(
      g_2 executor,
      Record record,
      Listener listener);

  interface Listener {
    void onResult(Record record);
  }
}
