/*
 * Maps a service element, carrying a URI url, and an authorities element into the provider scope
 * shared with ProviderInfo.
 */
package app.provider;

import app.attrs.m_2;

import java.net.URI;

import xf.h_2;
import xf.j_2;

public class ServiceInfo {

  public static final xml.CodecRegistry<ServiceInfo> SERVICE_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("service"), new m_2<>(ServiceInfo.class), ProviderInfo.SCOPE);

  @yf.a_2(name = "url")
  public URI url;

  static {
    xml.CodecRegistry.f(
        wf.b_2.a("authorities"),
        new h_2<>(j_2.a),
        ProviderInfo.SCOPE);
  }
}
