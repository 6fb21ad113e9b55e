// Stand-in for the XML object library's attribute annotation: the field takes the value of the named
// attribute (the same as yf.a_2).
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attribute
{
    String name();
}
