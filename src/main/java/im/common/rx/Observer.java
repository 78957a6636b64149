/*
 * Receives a stream's values through onNext and its end through onCompleted or onError.
 */
package im.common.rx;

public interface Observer<T>
{
	void onCompleted();

	void onError(Throwable error);

	void onNext(T value);
}
