package im.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose members are non-null unless marked Nullable.
 */
@Target(ElementType.TYPE)
public @interface NonNullByDefault
{
}
