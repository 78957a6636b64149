/*
 * Turns each event an observer receives into a Notification object and passes it downstream as a
 * plain onNext value, so completion and errors travel through the stream just like values. Each of
 * the three private notification classes records one kind of event. Each one can replay its event
 * onto another observer through accept, report its Kind, and describe itself in toString.
 * Materializer holds nothing but the downstream observer and never calls onCompleted or onError on
 * it.
 */
package im.common.rx;

import im.common.StringEx;

import javax.annotation.Nullable;

class Materializer<T>
implements Observer<T>
 {
	// Fields
	
	final Observer<Notification<T>> _observer;
	
	// Constructor
	
	public
	Materializer(Observer<Notification<T>> observer)
	 {
		_observer = observer;
	 }
	
	// Observer methods
	
	@Override
	public
	void onCompleted()
	 {
		// Completion becomes one more value, so the downstream stream of notifications stays open
		// after the source has ended.
		_observer.onNext(new OnCompletedNotification<T>());
	 }
	
	@Override
	public
	void onError(Throwable exception)
	 {
		_observer.onNext(new OnErrorNotification<T>(exception));
	 }
	
	@Override
	public
	void onNext(T value)
	 {
		_observer.onNext(new OnNextNotification<T>(value));
	 }
	
	// Inner classes
	
	private static
	class OnCompletedNotification<T>
	extends Notification<T>
	 {
		public
		OnCompletedNotification()
		 {
		 }
		
		@Override
		public
		void accept(Observer<T> observer)
		 {
			observer.onCompleted();
		 }
		
		@Override
		public
		Kind kind()
		 {
			return Kind.OnCompleted;
		 }
		
		@Override
		public
		String toString()
		 {
			return "onCompleted";
		 }
	 }
	
	private static
	class OnErrorNotification<T>
	extends Notification<T>
	 {
		// Fields
		
		private final Throwable _exception;
		
		// Constructor
		
		public
		OnErrorNotification(Throwable exception)
		 {
			_exception = exception;
		 }
		
		// Properties
		
		@Override
		public @Nullable
		Throwable exception()
		 {
			return _exception;
		 }
		
		// Methods
		
		@Override
		public
		void accept(Observer<T> observer)
		 {
			observer.onError(_exception);
		 }
		
		@Override
		public
		Kind kind()
		 {
			return Kind.OnError;
		 }
		
		@Override
		public
		String toString()
		 {
			// Errors pass a limit of 80 to StringEx.leftElipsis, while values pass 40.
			return "onError("+StringEx.leftElipsis(_exception, 80)+")";
		 }
	 }
	
	private static
	class OnNextNotification<T>
	extends Notification<T>
	 {
		// Fields
		
		private final T _value;
		
		// Constructor
		
		public
		OnNextNotification(T value)
		 {
			_value = value;
		 }
		
		// Methods
		
		@Override
		public
		void accept(Observer<T> observer)
		 {
			observer.onNext(_value);
		 }
		
		/**
		 * Only this kind overrides hasValue and value, so calling value() on the other kinds falls
		 * through to Notification's default, which throws.
		 */
		@Override
		public
		boolean hasValue()
		 {
			return true;
		 }
		
		@Override
		public
		Kind kind()
		 {
			return Kind.OnNext;
		 }
		
		@Override
		public
		String toString()
		 {
			return "onNext("+StringEx.leftElipsis(_value, 40)+")";
		 }
		
		@Override
		public
		T value()
		 {
			return _value;
		 }
	 }
 }
