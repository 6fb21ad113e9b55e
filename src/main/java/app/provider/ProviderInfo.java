/*
 * Describes a provider entry, a name plus a list of ServiceInfo, and sets up XML element names for
 * providers, provider lists, domains and services under SCOPE, which HandlerConfig and ServiceInfo
 * also use.
 */
package app.provider;

import app.attrs.m_2;

import java.util.List;

import xf.e_2;
import xf.i_2;

public class ProviderInfo {

  public static final wf.c_2 SCOPE = new wf.c_2();

  public static final xml.CodecRegistry<ProviderInfo> PROVIDER_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("provider"), new m_2<>(ProviderInfo.class), SCOPE);

  public static final xml.CodecRegistry<List<ProviderInfo>> PROVIDER_LIST_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("providers"),
          new e_2<>(PROVIDER_TYPE),
          SCOPE);

  public static final xml.CodecRegistry<String> DOMAIN_TYPE =
      xml.CodecRegistry.f(
          wf.b_2.a("domain"),
          new i_2(wf.b_2.a("name")),
          SCOPE);

  @yf.a_2(name = "name")
  public String name;

  @yf.b_2(name = "services")
  public List<ServiceInfo> services;

  static {
    // The results are not kept; reading ServiceInfo.SERVICE_TYPE here also initializes
    // ServiceInfo, which runs its static block.
    xml.CodecRegistry.f(
        wf.b_2.a("domains"),
        new e_2<>(DOMAIN_TYPE),
        SCOPE);
    xml.CodecRegistry.f(
        wf.b_2.a("services"),
        new e_2<>(ServiceInfo.SERVICE_TYPE),
        SCOPE);
  }
}
