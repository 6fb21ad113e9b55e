/*
 * Holds one handler entry, a class name plus an integer setting, and instantiates it by
 * reflection. The two codec constants tie a single entry, and a list of them, to XML element names
 * in ProviderInfo.SCOPE.
 */
package app.provider;

import android.content.Context;

import app.attrs.m_2;

import java.util.List;

import xf.e_2;

public class HandlerConfig {

  @yf.a_2(name = "class")
  private String className;

  private Handler handler;

  @yf.a_2(name = "config")
  private int config = 0;

  public Handler createHandler(Context context) {
    if (this.handler != null) {
      return this.handler;
    }
    Handler handler;
    try {
      // The class needs a public no-argument constructor and must implement Handler; any failure
      // here, including an exception from configure, makes createHandler return null, so callers
      // must check.
      handler = (Handler) Class.forName(className).newInstance();
      // Zero, the default, means no setting, so configure is skipped.
      if (config != 0) {
        handler.configure(context, config);
      }
    } catch (Exception e) {
      return null;
    }
    return handler;
  }

  public static final xml.CodecRegistry<HandlerConfig> HANDLER_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("handler"), new m_2<>(HandlerConfig.class), ProviderInfo.SCOPE);

  public static final xml.CodecRegistry<List<HandlerConfig>> HANDLER_LIST_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("discovery-handlers"),
          new e_2<>(HANDLER_TYPE),
          ProviderInfo.SCOPE);
}
