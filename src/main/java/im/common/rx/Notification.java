/*
 * An abstract record of one observer event (a value, an error or a completion) that accept replays
 * onto an observer; the defaults below suit kinds without a value or an exception.
 */
package im.common.rx;

import im.common.ProgramError;

import javax.annotation.Nullable;

public abstract class Notification<T>
 {
	public enum Kind {
		OnCompleted,
		OnError,
		OnNext
	}
	
	public
	Notification()
	 {
	 }
	
	public abstract
	void accept(Observer<T> observer);
	
	public @Nullable
	Throwable exception()
	 {
		return null;
	 }
	
	public
	boolean hasValue()
	 {
		return false;
	 }
	
	public abstract
	Kind kind();
	
	public
	T value()
	 {
		throw ProgramError.withMessage("Notification has no value");
	 }
 }
