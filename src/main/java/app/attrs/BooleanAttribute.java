/*
 * Codec for a Boolean attribute. read parses the attribute through the shared helper, finish turns
 * a missing value into false, and fallback parses default text by the same true/"1" rule after
 * expanding references.
 */
package app.attrs;

import f7.ResourceSettings;
import f7.References;
import i7.Resolver;
import xml.CodecRegistry;
import xml.QName;
import zf.BaseSettings;

public class BooleanAttribute extends AbstractAttribute<Boolean> {
  public static final BooleanAttribute instance = new BooleanAttribute();

  @Override
  public Boolean finish(CodecRegistry<Boolean> root, Boolean inner, BaseSettings coder) {
    if (inner == null) {
      return false;
    }
    return inner;
  }

  @Override
  public Boolean fallback(CodecRegistry<Boolean> root, Boolean inner, String namespace,
                          BaseSettings coder) {
    if (inner != null)
      return inner;
    // Null or empty default text gives false without trying to resolve it.
    if (namespace == null || namespace.length() == 0)
      return false;
    if (coder instanceof ResourceSettings) {
      Resolver resolver = ((ResourceSettings)coder).getResolver();
      if (resolver != null) {
        namespace = References.resolve(namespace, resolver, 5).toString();
      }
    }
    // References are expanded only when the settings are a ResourceSettings with a resolver;
    // afterwards "True" or "1" gives true and anything else false.
    return "true".equalsIgnoreCase(namespace) || "1".equals(namespace);
  }

  @Override
  public Boolean read(CodecRegistry<Boolean> root, Boolean value, QName name, String content,
                      BaseSettings coder) {
    return readBooleanAttribute(name, coder);
  }
}
