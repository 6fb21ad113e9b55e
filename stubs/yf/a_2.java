// Stand-in for yf.a_2, the XML object library's attribute annotation (shortened name): the field takes
// the value of the named attribute.
package yf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2
{
    String name();
}
