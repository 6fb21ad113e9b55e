/*
 * Field annotation kept at runtime for reflection, with an optional value string and a required
 * generic type Class.
 */
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GenericValue
{
    String value() default "";

    Class<?> genericType();
}
