/*
 * Base type for push-based streams: a subclass supplies subscribe(Observer), and each instance
 * method here is built on that call. Static factories wrap an iterable, a blocking function or a
 * state loop. Operators such as select, where, observeOn and subscribeOn return new Observables
 * whose subscribe subscribes to this one through a wrapping observer. first, single, forEach and
 * toList subscribe and wait, turning a stream into an ordinary return value. Stopping runs through
 * the Disposable that each subscribe returns, and for the iterable and generate sources that
 * Disposable is tied to a CancelFlag the producer checks.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Errors;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.collections.ArrayEx;
import im.common.collections.ListEx;
import im.common.functions.Actions.Action;
import im.common.functions.Actions.Action1;
import im.common.functions.Functions;
import im.common.functions.Functions.Func;
import im.common.functions.Functions.Func1;
import im.common.threading.CancelFlag;
import im.common.threading.FutureValue;
import im.common.threading.WaitFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public abstract
class Observable<T>
 {
	// Constructor
	
	public
	Observable()
	 {
	 }
	
	// Static methods
	
	public static
	<T> Observable<T> create(final Func1<Observer<T>, Disposable> creator)
	 {
		// subscribe hands the observer to creator and returns whatever Disposable creator builds,
		// so creator does all the work and owns the cancellation.
		return new Observable<T>()
		 {
			@Override
			public
			Disposable subscribe(Observer<T> observer)
			 {
				return creator.apply(observer);
			 }
		 };
	 }
	
	public static
	<T> Observable<T> error(Throwable error)
	 {
		return new ErrorObservable<T>(error);
	 }
	
	@SafeVarargs
	public static
	<T> Observable<T> fromArray(T... items)
	 {
		return fromIterable(ArrayEx.toIterable(items));
	 }
	
	public static
	<T> Observable<T> fromIterable(final Iterable<T> iterable)
	 {
		return new Observable<T>()
		 {
			@Override
			public
			Disposable subscribe(Observer<T> observer)
			 {
				// The whole iterable is pushed inside subscribe, so subscribe returns only after
				// completion or an error; the Disposable.empty it returns has nothing left to
				// stop.
				fromIterableRun(iterable, observer, CancelFlag.dummy);
				
				return Disposable.empty;
			 }
		 };
	 }
	
	public static
	<T> Observable<T> fromIterable(final Iterable<T> iterable, final Scheduler scheduler)
	 {
		return new Observable<T>()
		 {
			@Override
			public
			Disposable subscribe(final Observer<T> observer)
			 {
				// Each subscription gets its own flag, which goes both to the scheduled loop
				// (checked before each item) and to the Disposable returned below.
				final CancelFlag cancelFlag = CancelFlag.create();
				
				scheduler.schedule(new Action()
				 {
					@Override
					public
					void run()
					 {
						fromIterableRun(iterable, observer, cancelFlag);
					 }
				 });
				
				return Disposables.cancel(cancelFlag);
			 }
		 };
	 }
	
	/**
	 * Pushes every item and then calls onCompleted; a set flag stops the loop with no terminal
	 * event. Anything thrown while iterating, in Ensure.notNull or inside observer.onNext goes to
	 * observer.onError instead.
	 */
	static
	<T> void fromIterableRun(Iterable<T> iterable, Observer<T> observer, CancelFlag cancelFlag)
	 {
		try
		 {
			for (T item : iterable)
			 {
				if (cancelFlag.isSet()) return;
				
				observer.onNext(Ensure.notNull(item));
			 }
			
			observer.onCompleted();
		 }
		catch (Throwable ex)
		 {
			observer.onError(ex);
		 }
	 }
	
	public static
	<T> Observable<T> fromSync(final Func<T> function)
	 {
		// The function runs once on the thread pool as soon as fromSync is called, not on each
		// subscription, and every subscriber is served by the same AsyncSubject.
		final AsyncSubject<T> output = AsyncSubject.create();
		
		ThreadPool.run(new Runnable()
		 {
			@Override
			public
			void run()
			 {
				try
				 {
					output.onNext(Ensure.notNull(function.run()));
					output.onCompleted();
				 }
				catch (Throwable error)
				 {
					output.onError(error);
				 }
			 }
		 });
		
		return output;
	 }
	
	public static
	<TState, TResult> Observable<TResult> generate(
		TState initialState,
		Func1<TState, Boolean> condition,
		Func1<TState, TState> iterate,
		Func1<TState, TResult> resultSelector
	)
	 {
		// Uses Scheduler.immediate, so Generator.start runs the whole loop inside subscribe.
		return generate(initialState, condition, iterate, resultSelector, Scheduler.immediate);
	 }
	
	public static
	<TState, TResult> Observable<TResult> generate(
		final TState initialState,
		final Func1<TState, Boolean> condition,
		final Func1<TState, TState> iterate,
		final Func1<TState, TResult> resultSelector,
		final Scheduler scheduler
	)
	 {
		return new Observable<TResult>()
		 {
			@Override
			public
			Disposable subscribe(final Observer<TResult> observer)
			 {
				// A fresh Generator and flag are made per subscription, so each subscriber sees
				// the full sequence from initialState; the flag also backs the returned
				// Disposable.
				CancelFlag cancelFlag = CancelFlag.create();
				
				Generator<TState, TResult> generator = new Generator<TState, TResult>(
					observer,
					condition,
					iterate,
					resultSelector,
					scheduler,
					cancelFlag
				);
				
				generator.start(initialState);
				
				return Disposables.cancel(cancelFlag);
			 }
		 };
	 }
	
	// Methods
	
	public
	T first()
	 {
		// Only onNext reaches result, through setFirstTime; completion and errors go to the
		// FunctionObserver defaults and are not passed to it.
		final FutureValue<T> result = FutureValue.create();
		
		final Action1<T> handler = new Action1<T>()
		 {
			@Override
			public
			void run(T value)
			 {
				result.setFirstTime(value);
			 }
		 };
		
		final Disposable subscription = subscribe(handler);
		
		T answer = result.get();
		
		// Closing after get returns stops any further values from reaching the handler.
		subscription.close();
		
		return answer;
	 }
	
	public
	void forEach(final Action1<T> action)
	 {
		// An error is parked here by the delivering thread and rethrown on the caller's thread
		// once the flag is released.
		final AtomicReference<Throwable> throwableHolder = new AtomicReference<Throwable>();
		final WaitFlag flag = WaitFlag.create();
		
		subscribe(new ObserverBase<T>()
		 {
			@Override
			public
			void onCompleted()
			 {
				flag.set();
			 }
			
			@Override
			public
			void onError(Throwable error)
			 {
				throwableHolder.set(error);
				
				flag.set();
			 }
			
			@Override
			public
			void onNext(T value)
			 {
				// action runs on whatever thread delivers the value, which need not be the thread
				// that called forEach.
				action.run(value);
			 }
		 });
		
		// Returns only after onCompleted or onError has set the flag.
		flag.waitForever();
		
		final Throwable throwable = throwableHolder.get();
		
		// The stream's error is wrapped by ProgramError.insteadOf, so a failing source surfaces as
		// an exception from forEach.
		if (throwable != null) throw ProgramError.insteadOf(throwable);
	 }
	
	public
	ObservableNotification<T> materialize()
	 {
		return new ObservableNotification<T>()
		 {
			@Override
			public
			Disposable subscribe(Observer<Notification<T>> observer)
			 {
				// Each subscription to the materialized stream makes its own subscription to this
				// one, wrapped in a new Materializer.
				return Observable.this.subscribe(new Materializer<T>(observer));
			 }
		 };
	 }
	
	public
	Observable<T> observeOn(final Scheduler scheduler)
	 {
		if (scheduler.isImmediate) return this;
		
		return new Observable<T>()
		 {
			@Override
			public
			Disposable subscribe(final Observer<T> observer)
			 {
				// Materializing lets completion and errors be scheduled exactly like values. They
				// wait in a queue that one scheduled action at a time drains, so they keep their
				// order on a scheduler that runs actions in parallel.
				final Queue<Notification<T>> pending = new ConcurrentLinkedQueue<Notification<T>>();
				// Counts notifications that have been added but not yet delivered; this count, not
				// the queue, decides which call starts a drain.
				final AtomicInteger waiting = new AtomicInteger();
				
				return Observable.this.materialize().subscribe(new ObserverBase<Notification<T>>()
				 {
					@Override
					public
					void onNext(final Notification<T> notification)
					 {
						// The notification is added before the count goes up, so any positive
						// count has an item behind it, which the Ensure.notNull on poll relies on.
						pending.add(notification);
						
						// Only a notification that finds the queue idle starts a drain.
						if (waiting.getAndIncrement() != 0) return;
						
						scheduler.schedule(new Action()
						 {
							@Override
							public
							void run()
							 {
								// Delivers until the count returns to zero. Example: three
								// notifications arrive before the action runs, and only the first
								// saw 0 and scheduled it; the count is then 3, so the loop
								// delivers three times, counting 2, 1, 0.
								do
								 {
									Ensure.notNull(pending.poll()).accept(observer);
								 }
								while (waiting.decrementAndGet() != 0);
							 }
						 });
					 }
				 });
			 }
		 };
	 }
	
	public
	<TOut> Observable<TOut> select(final Func1<T, TOut> theFunction)
	 {
		return Observable.create(new Func1<Observer<TOut>, Disposable>()
		 {
			@Override
			public
			Disposable apply(Observer<TOut> input)
			 {
				// Selector subscribes to this source in its constructor and is itself the
				// Disposable returned to the subscriber.
				return new Selector<T, TOut>(theFunction, Observable.this, input);
			 }
		 });
	 }
	
	/**
	 * Subscribes and waits for the outcome. Exactly one value followed by completion returns that
	 * value. No value, a second value or an error throws ProgramError with the recorded message;
	 * for example, an empty source gives "got no value".
	 */
	public
	T single()
	 {
		final FutureValue<ValueResult<T>> result = FutureValue.create();
		
		subscribe(new Observer<T>()
		 {
			private boolean _hasResult = false;
			private @Nullable
			T _result = null;
			
			@Override
			public
			void onCompleted()
			 {
				if (_hasResult) result.set(ValueResult.success(Ensure.notNull(_result)));
				else result.set(ValueResult.<T>failure("got no value"));
			 }
			
			@Override
			public
			void onError(Throwable value)
			 {
				result.set(ValueResult.<T>failure(Ensure.notNull(value.toString())));
			 }
			
			@Override
			public
			void onNext(T value)
			 {
				// A second value records the failure at once rather than waiting for completion.
				if (_hasResult) result.set(ValueResult.<T>failure("got more than one value"));
				
				_hasResult = true;
				_result = value;
			 }
		 });
		
		final ValueResult<T> check = result.get();
		
		if (check.failed()) throw ProgramError.withMessage(check.errorMessage());
		
		return Ensure.notNull(check.value());
	 }
	
	public
	Disposable subscribe(final Action1<T> onNext)
	 {
		return subscribe(new FunctionObserver<T>(onNext, null, null));
	 }
	
	public
	Disposable subscribe(final Action1<T> onNext, final Action1<Throwable> onError)
	 {
		return subscribe(new FunctionObserver<T>(onNext, onError, null));
	 }
	
	public
	Disposable subscribe(final Action1<T> onNext, final Action1<Throwable> onError, final Action onCompleted)
	 {
		return subscribe(new FunctionObserver<T>(onNext, onError, onCompleted));
	 }
	
	public abstract
	Disposable subscribe(Observer<T> observer);
	
	public
	Observable<T> subscribeOn(final Scheduler scheduler)
	 {
		if (scheduler.isImmediate) return this;
		
		return new Observable<T>()
		 {
			@Override
			public
			Disposable subscribe(final Observer<T> observer)
			 {
				// Returned at once, before the scheduled subscription exists; setTo fills in the
				// real closer when the scheduled action runs.
				final DeferredDisposer disposer = DeferredDisposer.create();
				
				scheduler.schedule(new Action()
				 {
					@Override
					public
					void run()
					 {
						try
						 {
							final Disposable subscription = Observable.this.subscribe(observer);
							
							// Closing is also scheduled on the same scheduler, so the inner
							// subscription is closed there rather than on the thread that called
							// close.
							disposer.setTo(new Disposable()
							 {
								@Override
								public
								void close()
								 {
									scheduler.schedule(new Action()
									 {
										@Override
										public
										void run()
										 {
											subscription.close();
										 }
									 });
								 }
							 });
						 }
						catch (Throwable ex)
						 {
							// A subscribe that throws on the scheduler reaches the observer as
							// onError, since no caller is waiting there to catch it.
							observer.onError(ex);
						 }
					 }
				 });
				
				return disposer;
			 }
		 };
	 }
	
	public
	Observable<T> touch(final Action1<T> action)
	 {
		// Runs the action on each value, then hands the value on unchanged.
		return select(new Func1<T, T>()
		 {
			@Override
			public
			T apply(T value)
			 {
				action.run(value);
				
				return value;
			 }
		 });
	 }
	
	public
	Iterable<T> toIterable()
	 {
		return new Iterable<T>()
		 {
			// Lazy defers toListAll until the first iterator() call, so one subscription serves
			// every iteration of this Iterable.
			private final Lazy<List<T>> list = new Lazy<List<T>>()
			 {
				@Override
				protected
				List<T> create()
				 {
					return Observable.this.toListAll();
				 }
			 };
			
			@Override
			public
			Iterator<T> iterator()
			 {
				return Ensure.notNull(list.value().iterator());
			 }
		 };
	 }
	
	public
	List<T> toList()
	 {
		// toIterable builds a new Iterable each time, so every toList call subscribes again and
		// waits for the whole stream.
		return ListEx.toList(toIterable());
	 }
	
	/**
	 * Gathers values until a terminal event and returns them. An error is treated as completion,
	 * so the list then holds only the values that came before it, and the error itself is dropped.
	 */
	private
	List<T> toListAll()
	 {
		final FutureValue<List<T>> result = FutureValue.create();
		
		final Disposable subscription = subscribe(new Observer<T>()
		 {
			private final List<T> items = new ArrayList<T>();
			
			@Override
			public
			void onCompleted()
			 {
				result.setFirstTime(items);
			 }
			
			@Override
			public
			void onError(Throwable value)
			 {
				onCompleted();
			 }
			
			@Override
			public
			void onNext(T value)
			 {
				items.add(value);
			 }
		 });
		
		final List<T> answer = result.get();
		
		subscription.close();
		
		return answer;
	 }
	
	public
	Observable<T> where(final Predicate<T> predicate)
	 {
		return create(new Func1<Observer<T>, Disposable>()
		 {
			@Override
			public
			Disposable apply(Observer<T> input)
			 {
				// Filterer subscribes to this source in its constructor and serves as the
				// subscriber's Disposable.
				return new Filterer<T>(predicate, Observable.this, input);
			 }
		 });
	 }
	
	// Inner classes
	
	private static
	class Filterer<T>
	implements Disposable, Observer<T>
	 {
		// Fields
		
		private boolean _isCompleted;
		private final Observer<T> _output;
		private final Predicate<T> _predicate;
		private final Disposable _subscription;
		
		// Constructor
		
		public
		Filterer(Predicate<T> predicate, Observable<T> source, Observer<T> output)
		 {
			// _predicate and _output are set before subscribing because a source that emits inside
			// subscribe calls back into this object right away; _subscription is assigned only
			// after that call returns.
			_predicate = predicate;
			_output = output;
			_subscription = source.subscribe(this);
		 }
		
		// Disposable methods
		
		@Override
		public
		void close()
		 {
			_subscription.close();
		 }
		
		// Observer<T> methods
		
		@Override
		public
		void onCompleted()
		 {
			// Only the first terminal event is passed downstream; a repeated completion or error
			// is dropped.
			if (_isCompleted) return;
			
			_isCompleted = true;
			
			_output.onCompleted();
		 }
		
		@Override
		public
		void onError(Throwable value)
		 {
			if (_isCompleted) return;
			
			_isCompleted = true;
			
			_output.onError(value);
		 }
		
		@Override
		public
		void onNext(T value)
		 {
			// After a terminal event, including one caused by a throwing predicate, later values
			// are ignored.
			if (_isCompleted) return;
			
			// The try also covers the downstream onNext, so a throwing predicate or observer turns
			// into onError. Only Exception is caught, so an Error escapes to the source.
			try
			 {
				if (_predicate.apply(value)) _output.onNext(value);
			 }
			catch (Exception theException)
			 {
				onError(theException);
			 }
		 }
	 }
	
	/**
	 * Adapts up to three optional callbacks to Observer. A missing onNext or completion callback
	 * ignores that event, but a missing error callback passes the error to Errors.handle.
	 */
	private static
	class FunctionObserver<T>
	implements Observer<T>
	 {
		// Fields
		
		private final @Nullable Action _completionHandler;
		private final @Nullable Action1<Throwable> _errorHandler;
		private final @Nullable Action1<T> _onNextHandler;
		
		// Constructor
		
		public
		FunctionObserver(
			@Nullable Action1<T> onNextHandler,
			@Nullable Action1<Throwable> errorHandler,
			@Nullable Action completionHandler
		)
		 {
			_onNextHandler = onNextHandler;
			_errorHandler = errorHandler;
			_completionHandler = completionHandler;
		 }
		
		// Methods
		
		@Override
		public
		void onCompleted()
		 {
			final Action handler = _completionHandler;
			
			if (handler != null) handler.run();
		 }
		
		@Override
		public
		void onError(Throwable value)
		 {
			final Action1<Throwable> handler = _errorHandler;
			
			if (handler != null) handler.run(value);
			else Errors.handle(value);
		 }
		
		@Override
		public
		void onNext(T value)
		 {
			final Action1<T> handler = _onNextHandler;
			
			if (handler != null) handler.run(value);
		 }
	 }
	
	/**
	 * Drives a generate loop for one subscriber: condition decides whether to go on,
	 * resultSelector turns the state into a value, and iterate produces the next state. Setting
	 * cancelFlag stops the loop without onCompleted.
	 */
	private static
	class Generator<TState, TResult>
	 {
		// Fields
		
		private final CancelFlag cancelFlag;
		private final Func1<TState, Boolean> condition;
		private final Func1<TState, TState> iterate;
		private final Observer<TResult> observer;
		private final Func1<TState, TResult> resultSelector;
		private final Scheduler scheduler;
		
		// Constructor
		
		public
		Generator(
			Observer<TResult> observer,
			Func1<TState, Boolean> condition,
			Func1<TState, TState> iterate,
			Func1<TState, TResult> resultSelector,
			Scheduler scheduler,
			CancelFlag cancelFlag
		)
		 {
			this.observer = observer;
			this.condition = condition;
			this.iterate = iterate;
			this.resultSelector = resultSelector;
			this.scheduler = scheduler;
			this.cancelFlag = cancelFlag;
		 }
		
		// Methods
		
		final
		void next(TState state)
		 {
			// On the scheduled path each action does one step and schedules the next, until the
			// condition fails or the flag is set.
			if (cancelFlag.isSet()) return;
			
			if (!Functions.call(condition, state)) observer.onCompleted();
			else
				{
					observer.onNext(Functions.call(resultSelector, state));
					
					TState nextState = Functions.call(iterate, state);
					
					// Checked again after onNext and iterate, so a cancel made during either one
					// stops the chain before another step is scheduled.
					if (cancelFlag.isSet()) return;
					
					scheduleNext(nextState);
				}
		 }
		
		private
		void scheduleNext(final TState state)
		 {
			scheduler.schedule(new Action()
			 {
				@Override
				public
				void run()
				 {
					next(state);
				 }
			 });
		 }
		
		/**
		 * Example with an immediate scheduler and generate(0, s < 3, s + 1, s * 10): states 0, 1
		 * and 2 pass the condition and emit 0, 10 and 20; state 3 fails, so onCompleted follows.
		 */
		public
		void start(TState initialState)
		 {
			// With an immediate scheduler the steps run in this loop rather than through
			// scheduleNext, whose actions each call next to schedule the following step.
			if (scheduler.isImmediate)
			 {
				TState state = initialState;
				
				while (true)
				 {
					if (!Functions.call(condition, state)) break;
					
					// condition is evaluated before this check, so a cancelled generator still
					// calls condition once more before it stops.
					if (cancelFlag.isSet()) return;
					
					observer.onNext(Functions.call(resultSelector, state));
					
					if (cancelFlag.isSet()) return;
					
					state = Functions.call(iterate, state);
				 }
				
				observer.onCompleted();
			 }
			else scheduleNext(initialState);
		 }
	 }
	
	/**
	 * Maps each value through _theFunction for one subscriber, with the same construction order
	 * and terminal-event guard as Filterer.
	 */
	private static
	class Selector<TIn, TOut>
	implements Disposable, Observer<TIn>
	 {
		// Fields
		
		private boolean _isCompleted = false;
		private final Observer<TOut> _output;
		private final Disposable _subscription;
		private final Func1<TIn, TOut> _theFunction;
		
		// Constructor
		
		public
		Selector(Func1<TIn, TOut> theFunction, Observable<TIn> source, Observer<TOut> output)
		 {
			_theFunction = theFunction;
			_output = output;
			_subscription = source.subscribe(this);
		 }
		
		// Disposable methods
		
		@Override
		public
		void close()
		 {
			_subscription.close();
		 }
		
		// Observer<TIn> methods
		
		@Override
		public
		void onCompleted()
		 {
			if (_isCompleted) return;
			
			_isCompleted = true;
			
			_output.onCompleted();
		 }
		
		@Override
		public
		void onError(Throwable value)
		 {
			if (_isCompleted) return;
			
			_isCompleted = true;
			
			_output.onError(value);
		 }
		
		@Override
		public
		void onNext(TIn value)
		 {
			if (_isCompleted) return;
			
			try
			 {
				_output.onNext(_theFunction.apply(value));
			 }
			catch (Exception theException)
			 {
				// The try also covers _output.onNext, so an exception from the downstream observer
				// becomes onError, and later values are then dropped.
				onError(Ensure.notNull(theException));
			 }
		 }
	 }
 }
