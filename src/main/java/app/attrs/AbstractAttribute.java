/*
 * Reads typed values of XML attributes from the settings' parser. When an attribute carries a
 * resource reference, the value is looked up in the resources; otherwise its literal text is used
 * after references in it are expanded. Resources and the reference resolver come only from a
 * ResourceSettings. With any other settings object both are null, so text stays unexpanded and
 * resource ids cannot be looked up.
 */
package app.attrs;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Xml;

import f7.ResourceSettings;
import f7.References;
import i7.Resolver;
import xml.QName;
import xf.Property;
import zf.BaseSettings;

public abstract class AbstractAttribute<T> extends Property<T> {
  /**
   * Expands references in the value, passing a limit of 5 to References.resolve; with no resolver
   * the value is returned unchanged.
   */
  protected final CharSequence resolveReferences(CharSequence value, BaseSettings coder) {
    Resolver resolver = getResolver(coder);
    if (resolver == null)
      return value;
    return References.resolve(value, resolver, 5);
  }

  protected boolean readBooleanAttribute(QName attribute, BaseSettings coder) {
    Resources res = getResources(coder);
    AttributeSet set = Xml.asAttributeSet(coder.getParser());
    // A resource id of 0 means the attribute is not a resource reference, so the literal text is
    // parsed instead.
    int resId = set.getAttributeResourceValue(attribute.namespace, attribute.localName, 0);
    if (resId == 0) {
      String value = resolveReferences(set.getAttributeValue(attribute.namespace, attribute.localName), coder)
                         .toString();
      // Only "true" in any letter case, or exactly "1", counts as true; "yes" or "TRUE " give
      // false.
      return value.equalsIgnoreCase("true") || value.equals("1");
    } else if (res != null) {
      return res.getBoolean(resId);
    }
    // Reached only when the attribute is a resource reference but no Resources are available to
    // look it up.
    return false;
  }

  protected CharSequence readTextAttribute(QName attribute, String namespace, BaseSettings coder) {
    Resources res = getResources(coder);
    AttributeSet set = Xml.asAttributeSet(coder.getParser());
    int resId = set.getAttributeResourceValue(attribute.namespace, attribute.localName, 0);
    if (resId == 0) {
      return resolveReferences(set.getAttributeValue(attribute.namespace, attribute.localName), coder);
    } else if (res != null) {
      return res.getText(resId);
    }
    // With a resource id but no Resources, the caller's fallback text passed as namespace is
    // returned.
    return namespace;
  }

  protected Integer readIntegerAttribute(QName attribute, boolean strict, BaseSettings coder) {
    Resources res = getResources(coder);
    AttributeSet set = Xml.asAttributeSet(coder.getParser());
    int resId = set.getAttributeResourceValue(attribute.namespace, attribute.localName, 0);
    if (resId == 0) {
      try {
        return Integer.parseInt(resolveReferences(set.getAttributeValue(attribute.namespace, attribute.localName),
                                                         coder).toString());
      } catch (NumberFormatException ignored) {
      }
    } else if (res != null && strict) {
      try {
        return res.getInteger(resId);
      } catch (Resources.NotFoundException ignored) {
      }
    }
    // Reached when literal text fails to parse, when the lookup is not strict, or when it fails;
    // the raw resource id is returned, which is 0 for unparsable literal text.
    return resId;
  }

  protected final Resources getResources(BaseSettings coder) {
    if (coder instanceof ResourceSettings) {
      return ((ResourceSettings)coder).getResources();
    }
    return null;
  }

  protected final Resolver getResolver(BaseSettings coder) {
    if (coder instanceof ResourceSettings) {
      return ((ResourceSettings)coder).getResolver();
    }
    return null;
  }
}
