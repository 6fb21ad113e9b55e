/*
 * Codec for a text attribute that keeps the CharSequence form, so text from Resources.getText is
 * returned without being converted to a String.
 */
package app.attrs;

import xml.CodecRegistry;
import xml.QName;
import zf.BaseSettings;

public class CharSequenceAttribute extends AbstractAttribute<CharSequence> {
  public static final CharSequenceAttribute instance = new CharSequenceAttribute();

  @Override
  public CharSequence fallback(CodecRegistry<CharSequence> root, CharSequence inner,
                               String namespace, BaseSettings coder) {
    if (inner != null)
      return inner;
    // A value that is already set wins; otherwise the default text is returned with its references
    // expanded.
    return resolveReferences(namespace, coder);
  }

  @Override
  public CharSequence read(CodecRegistry<CharSequence> root, CharSequence value, QName name,
                           String content, BaseSettings coder) {
    // The element content is passed as the fallback, which is returned when a resource id cannot
    // be looked up.
    return readTextAttribute(name, content, coder);
  }
}
