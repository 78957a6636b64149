package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

// An implementation of Observable that shows the value it was created with to any observer that
// subscribes, and then shows any observations after that for all observers.

public
class BehaviorSubject<T>
extends Subject<T>
 {
	// Fields
	
	private final Object _lockObject;
	private List<Watcher> _observers;
	private Throwable _error;
	private boolean _finished;
	private T _value;
	
	// Constructor
	
	private
	BehaviorSubject(T value)
	 {
		// Every field is written under the same lock that every later reader takes.
		_lockObject = new Object();
		
		synchronized (_lockObject)
		 {
			_value = Ensure.notNull("value", value);
			_observers = new ArrayList<Watcher>();
			_finished = false;
			_error = null;
		 }
	 }
	
	// Methods
	
	public static
	<T> BehaviorSubject<T> with(T value)
	 {
		// Checked here as well as in the constructor, so a null fails before any object is built.
		Ensure.notNull("value", value);
		
		return new BehaviorSubject<T>(value);
	 }
	
	// Queues the event for every observer; returns the single watcher to send to on this thread,
	// or null when there is none or when several were handed to the thread pool.
	private @Nullable
	Watcher addEvent(Message event)
	 {
		// Watchers are collected under the lock, but nothing is delivered until it is released, so
		// observer code never runs while the lock is held.
		List<Watcher> toSendTo = new ArrayList<Watcher>();
		
		synchronized (_lockObject)
		 {
			// Once finished, events are dropped rather than queued.
			if (_finished) return null;
			
			// A completion or an error finishes the subject; a later subscriber is given it in
			// place of the value.
			if (event.asNext() == null)
			 {
				final MessageError asError = event.asError();
				
				_finished = true;
				_error = asError == null ? null : asError.theException();
			 }
			
			for (Watcher watcher : _observers)
			 {
				watcher.messages.add(event);
				
				// A watcher whose queue is already being drained takes the new event from that
				// drain loop. This keeps one observer from being called from two threads at once
				// and keeps its events in order.
				if (!watcher.sending)
				 {
					watcher.sending = true;
					toSendTo.add(watcher);
				 }
			 }
		 }
		
		final int size = toSendTo.size();
		
		if (size == 0) return null;
		// A single watcher is delivered to on the caller's thread rather than through the pool.
		if (size == 1) return toSendTo.get(0);
		
		for (final Watcher watcher : toSendTo)
		 {
			ThreadPool.run(new Runnable()
			 {
				@Override
				public
				void run()
				 {
					sendOff(watcher);
				 }
			 });
		 }
		
		return null;
	 }
	
	@Override
	public
	void onCompleted()
	 {
		Watcher watcher = addEvent(new MessageCompleted());
		
		sendOff(watcher);
	 }
	
	@Override
	public
	void onError(Throwable value)
	 {
		Watcher watcher = addEvent(new MessageError(value));
		
		sendOff(watcher);
	 }
	
	@Override
	public
	void onNext(T value)
	 {
		Watcher watcher = addEvent(new MessageNext<T>(value));
		
		sendOff(watcher);
	 }
	
	/**
	 * The initial message is queued before the watcher joins _observers. That puts it ahead of any
	 * event that addEvent later pushes to this watcher.
	 */
	@Override
	public
	Disposable subscribe(Observer<T> observer)
	 {
		Watcher watcher = new Watcher(observer);
		
		synchronized (_lockObject)
		 {
			Message initialMessage;
			
			if (_finished)
			 {
				final Throwable error = _error;
				
				if (error == null) initialMessage = new MessageCompleted();
				else initialMessage = new MessageError(error);
			 }
			else
			 {
				initialMessage = new MessageNext<T>(Ensure.notNull(_value));
			 }
			
			watcher.messages.push(initialMessage);
			// Marked as draining before it joins _observers, so an event published meanwhile is
			// queued for the drain below rather than starting a second one.
			watcher.sending = true;
			
			_observers.add(watcher);
		 }
		
		// Starts delivery on the subscribing thread.
		sendOff(watcher);
		
		return watcher;
	 }
	
	/**
	 * Drains one watcher's queue. The lock covers only the queue, so other threads can queue
	 * events while an observer callback runs.
	 */
	private
	void sendOff(@Nullable final Watcher watcher)
	 {
		if (watcher == null) return;
		
		while (true)
		 {
			final Message nextItem;
			
			synchronized (_lockObject)
			 {
				if (watcher.messages.size() == 0)
				 {
					// The flag is cleared in the same locked step as the empty check. An event
					// pushed after this sees the flag clear and starts a new drain, so it is not
					// stranded.
					watcher.sending = false;
					
					return;
				 }
				
				nextItem = watcher.messages.removeFirst();
			 }
			
			MessageNext<T> asNext = nextItem.asNext();
			
			if (asNext != null)
			 {
				watcher.observer.onNext(asNext.value());
				
				continue;
			 }
			
			MessageError asError = nextItem.asError();
			
			if (asError != null)
			 {
				watcher.observer.onError(asError.theException());
				
				continue;
			 }
			
			MessageCompleted asCompleted = nextItem.asCompleted();
			
			// Every Message subclass overrides exactly one as-method, so this branch is reached
			// only by a bare Message.
			if (asCompleted != null) watcher.observer.onCompleted();
			else throw ProgramError.withMessage("This really should be impossible");
		 }
	 }
	
	// Inner classes
	
	private
	class Watcher
	implements Disposable
	 {
		// Fields
		
		public final LinkedList<Message> messages; // Must be locked
		public final Observer<T> observer;
		public boolean sending; // Must be locked
		
		// Constructor
		
		public
		Watcher(Observer<T> observer)
		 {
			this.observer = observer;
			this.messages = new LinkedList<Message>();
		 }
		
		// Disposable methods
		
		@Override
		public
		void close()
		 {
			// Removing the watcher stops new events, but messages already in its queue are still
			// delivered by a running drain.
			synchronized (_lockObject)
			 {
				_observers.remove(this);
			 }
		 }
	 }
	
	/**
	 * Base of the queued events; each subclass returns itself from its own as-method, and null
	 * from the others.
	 */
	private static
	class Message
	 {
		public
		Message()
		 {
		 }
		
		public @Nullable
		MessageCompleted asCompleted()
		 {
			return null;
		 }
		
		public @Nullable
		MessageError asError()
		 {
			return null;
		 }
		
		public @Nullable
		<T> MessageNext<T> asNext()
		 {
			return null;
		 }
	 }
	
	private static
	class MessageCompleted
	extends Message
	 {
		private
		MessageCompleted()
		 {
		 }
		
		@Override
		public @Nullable
		MessageCompleted asCompleted()
		 {
			return this;
		 }
	 }
	
	private static
	class MessageError
	extends Message
	 {
		// Fields
		
		private final Throwable _theException;
		
		// Constructor
		
		public
		MessageError(Throwable theException)
		 {
			_theException = theException;
		 }
		
		// Properties
		
		@Override
		public @Nullable
		MessageError asError()
		 {
			return this;
		 }
		
		public
		Throwable theException()
		 {
			return Ensure.notNull(_theException);
		 }
	 }
	
	private static
	class MessageNext<T>
	extends Message
	 {
		// Fields
		
		private final T _value;
		
		// Constructor
		
		public
		MessageNext(T value)
		 {
			_value = value;
		 }
		
		// Properties
		
		@Override
		public @Nullable
		MessageNext<T> asNext()
		 {
			return this;
		 }
		
		public
		T value()
		 {
			return Ensure.notNull(_value);
		 }
	 }
 }
