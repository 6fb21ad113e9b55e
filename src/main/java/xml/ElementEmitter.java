/*
 * Emits a self-closing element such as `<p:name a="1"/>`, with namespace declarations taken from
 * the namespaces passed to write. The second constructor adds attributes, which are written before
 * those declarations.
 */
package xml;

import xmlapi.Attribute;
import xmlapi.QName;

public final class ElementEmitter extends CompositeEmitter {
     /**
      * Without attributes the tag holds only the name and any namespace declarations.
      */
     public ElementEmitter(QName tagName) {
          super(
                  Tokens.lessThan,
                  new QualifiedNameEmitter(tagName),
                  ChildrenEmitter.instance(),
                  Tokens.selfClose
          );
     }

     public ElementEmitter(QName tagName, Iterable<? extends Attribute> attributes) {
         super(
                 Tokens.lessThan,
                 new QualifiedNameEmitter(tagName),
                 new AttributesEmitter(attributes),
                 ChildrenEmitter.instance(),
                 Tokens.selfClose
         );
     }
}
