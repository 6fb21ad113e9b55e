/*
 * Codec for a String attribute that uses the same lookup as the CharSequence variant, then
 * converts the result with toString, which drops any styling spans from resource text.
 */
package app.attrs;

import xml.CodecRegistry;
import xml.QName;
import zf.BaseSettings;

public class StringAttribute extends AbstractAttribute<String> {
  public static final StringAttribute instance = new StringAttribute();

  @Override
  public String fallback(CodecRegistry<String> root, String inner, String namespace,
                         BaseSettings coder) {
    if (inner == null) {
      // Only a missing value falls back to the default text, with its references expanded.
      return resolveReferences(namespace, coder).toString();
    }
    return inner;
  }

  @Override
  public String read(CodecRegistry<String> root, String value, QName name, String content,
                     BaseSettings coder) {
    return readTextAttribute(name, content, coder).toString();
  }
}
