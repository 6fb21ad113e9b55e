/*
 * Field annotation kept at runtime pairing an optional key string with a required generic type
 * Class.
 */
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TypedKey
{
    String key() default "";

    Class<?> genericType();
}
