/*
 * Field annotation kept at runtime, holding a key, a permanent flag (false by default), a classNS
 * ("." by default) and an instanceNSField name.
 */
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NamespacedField
{
    String key() default "";

    boolean permanent() default false;

    String classNS() default ".";

    String instanceNSField() default "";
}
