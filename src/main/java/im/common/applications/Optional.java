package im.common.applications;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A public String or int field of an Application that a --flag value on the command line sets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Optional
{
	String flag();

	/**
	 * Applied before any flag is read. For an int field a default that does not parse leaves the
	 * field at 0.
	 */
	String defaultValue();

	String description();
}
