// Stand-in for yf.b_2, the XML object library's element annotation (shortened name): the field takes
// the value of the named child element.
package yf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface b_2
{
    String name();
}
