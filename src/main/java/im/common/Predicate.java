/*
 * A yes-or-no test on one value, as the where filter takes.
 */
package im.common;

public interface Predicate<T>
{
	boolean apply(T input);
}
