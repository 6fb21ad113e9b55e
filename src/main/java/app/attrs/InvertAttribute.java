/*
 * Boolean attribute that folds child Boolean values together with a chosen operator and can invert
 * the result. create clears an invert flag kept as the settings value, read records the "invert"
 * attribute there, merge combines each child Boolean into the current result, and finish applies
 * the flag. Because the flag lives in the shared settings value, create must run for the element
 * before finish reads it.
 */
package app.attrs;

import xml.CodecRegistry;
import xml.QName;
import zf.BaseSettings;

public class InvertAttribute extends AbstractAttribute<Boolean> {
  private static final QName invertKey = QName.of("invert");
  private final BoolOperator operator;

  public InvertAttribute(BoolOperator operator) {
    this.operator = operator;
  }

  @Override
  public Boolean finish(CodecRegistry<Boolean> root, Boolean inner, BaseSettings coder) {
    if (inner == null)
      inner = false;
    // The stored value holds the "invert" flag read from the element
    boolean invert = (Boolean)coder.getValue();
    // Example: children true and false combined with or give true, and invert="true" turns that
    // into false; an element with no children starts as false, so with invert it yields true.
    return invert ? !inner : inner;
  }

  @Override
  public Boolean create(CodecRegistry<Boolean> root, Boolean boolean1, BaseSettings coder) {
    coder.setValue(false);
    // Returning null makes the first merged child become the result unchanged.
    return null;
  }

  @Override
  public <V> Boolean merge(CodecRegistry<Boolean> root, Boolean current, CodecRegistry<V> key,
                           V value, BaseSettings coder) {
    // Non-Boolean child values are ignored and leave the current result as it is.
    if (!(value instanceof Boolean))
      return current;
    if (current == null)
      return (Boolean)value;
    return operator.apply(current, (Boolean)value);
  }

  @Override
  public Boolean read(CodecRegistry<Boolean> root, Boolean value, QName name, String content,
                      BaseSettings coder) {
    // Only the invert attribute is read; other attributes leave the value unchanged.
    if (name == invertKey) {
      coder.setValue(readBooleanAttribute(name, coder));
    }
    return value;
  }

  public enum BoolOperator {
    or {
      @Override
      public boolean apply(boolean a, boolean b) {
        return a || b;
      }
    },
    and {
      @Override
      public boolean apply(boolean a, boolean b) {
        return a && b;
      }
    },
    xor {
      @Override
      public boolean apply(boolean a, boolean b) {
        // True when exactly one operand is true.
        return a != b;
      }
    };

    public abstract boolean apply(boolean a, boolean b);
  }
}
