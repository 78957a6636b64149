/*
 * Keeps a history of jobs both in memory and in a data store keyed by job id, where each entry is
 * fixed apart from its success flag. Every change of state (start, a new step, finish or a
 * restart) removes the held entry and adds a fresh one with the same id, a new tick from the
 * shared GlobalTime and the changed fields; the store write under that id replaces the earlier
 * record. Opening loads every stored entry, moves the clock past its tick and sets the next id
 * above the highest one. All list access goes through one lock object, and snapshot and jobsSince
 * hand out new lists.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList 
	{
	/**
	 * One recorded state of a job. Its time field is the GlobalTime tick at which this state was
	 * recorded, while added, started and finished are wall-clock moments: started stays null until
	 * the job starts and finished stays null until it ends.
	 */
	public class Entry
		{
		public final DateTime added;
		public final int id;
		@Nullable public final DateTime started;
		public final int time;
		public final String name;
		public final String step;
		@Nullable public final DateTime finished;
		public boolean successful;

		public Entry (int time, int id, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful)
			{
			this.time = time;
			this.id = id;
			this.name = name;
			this.added = added;
			this.started = started;
			this.finished = finished;
			this.step = step;
			this.successful = successful;
			}

		/**
		 * The tests expect the encoder to leave out null fields, so a waiting entry has no started
		 * key.
		 */
		public String toJson ()
			{
			return Json.encode(this);
			}

		/**
		 * Only the name is shown, and that is what the messages thrown by start and finish print.
		 */
		@Override public String toString ()
			{
			return name;
			}
		}

	/**
	 * Backs the list with a directory store named jobs under jobsDir, so entries written by one
	 * opening are read back by the next, as the persistence test checks.
	 */
	public static JobsList open (GlobalTime timeTicker, Filename jobsDir)
		{
		return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), timeTicker);
		}

	private final Object _lockObject = new Object();
	/**
	 * Id for the next new job, kept one above the highest id seen; with stored ids 3 and 7 it
	 * starts at 8.
	 */
	private int _nextJobNumber;

	private final DataStore _store;

	private final GlobalTime _time;
	/**
	 * Holds one entry per job only as long as callers pass back the entry they last received.
	 */
	private List<Entry> _underlying;

	private JobsList (DataStore store, GlobalTime timeTicker)
		{
		synchronized (_lockObject)
			{
			_store = store;
			_time = timeTicker;
			_underlying = new ArrayList<Entry>();
			_nextJobNumber = 1;
			// Each stored entry moves the clock past its tick, so new ticks come after everything
			// already saved, and raises the next id when needed.
			store.valuesAs(Entry.class).forEach(new Actions.Action1<Entry>()
				{
				@Override public void run (Entry job)
					{
					_time.movePast(job.time);
					_nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
					_underlying.add(job);
					}
				});
			}
		}

	public Entry add (String name)
		{
		// A new job starts in the waiting step, not yet started, with now as its added time.
		return add(name, Clock.now(), null, null, "waiting");
		}

	private Entry add (String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step)
		{
		synchronized (_lockObject)
			{
			// Reading and incrementing the id under the lock keeps two concurrent adds from
			// getting the same id.
			return add(name, _nextJobNumber++, added, started, finished, step, true);
			}
		}

	/**
	 * Every write path ends here: it draws a new tick, appends the entry and writes it to the
	 * store under its id, overwriting any earlier state of the same job.
	 */
	private Entry add (String name, int id, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful)
		{
		synchronized (_lockObject)
			{
			Entry newEntry = new Entry(_time.tick(), id, name, added, started, finished, step, successful);
			_underlying.add(newEntry);
			_store.set(newEntry.id, newEntry);
			return newEntry;
			}
		}

	public int count ()
		{
		synchronized (_lockObject)
			{
			return _underlying.size();
			}
		}

	/**
	 * Reads the clock without advancing it; passing this value to jobsSince later returns only the
	 * entries recorded after this point.
	 */
	public int currentTime ()
		{
		return _time.peek();
		}

	/**
	 * Only a started, unfinished entry can be finished; the replacement keeps the start time and
	 * records the finish time and result.
	 */
	public Entry finish (Entry entry, boolean successful)
		{
		if (entry.finished != null)
			throw ProgramError.withMessage("Entry %s was already finished", entry);
		if (entry.started == null)
			throw ProgramError.withMessage("Entry %s has not been started", entry);

		synchronized (_lockObject)
			{
			// Entry does not override equals, so this removes by reference and drops only the
			// exact object the caller holds.
			_underlying.remove(entry);
			return add(entry.name, entry.id, entry.added, entry.started, Clock.now(), "finished", successful);
			}
		}

	/**
	 * The comparison is strict, so an entry recorded at exactly the given tick is left out.
	 */
	public List<Entry> jobsSince (int time)
		{
		List<Entry> result = new ArrayList<Entry>();
		synchronized (_lockObject)
			{
			for (Entry entry : _underlying)
				{
				if (entry.time > time)
					result.add(entry);
				}
			}
		return result;
		}

	/**
	 * Because the running maximum starts at 0, only an entry with a tick above zero can be chosen,
	 * and a list with no such entry throws.
	 */
	public Entry latest ()
		{
		synchronized (_lockObject)
			{
			int maxSoFar = 0;
			Entry latestSoFar = null;
			for (Entry job : _underlying)
				{
				int time = job.time;
				if (time > maxSoFar)
					{
					maxSoFar = time;
					latestSoFar = job;
					}
				}
			if (latestSoFar == null)
				throw ProgramError.withMessage("no jobs were found");
			return latestSoFar;
			}
		}

	public void restartAnythingThatWasInProgress (JobStarter jobStarter)
		{
		// A job that was waiting or running when the program stopped goes back to waiting under
		// its own id, and the starter runs it again.
		for (Entry entry : snapshot())
			{
			// Finished jobs keep their recorded state.
			if (entry.finished != null)
				continue;
			Entry waiting;
			synchronized (_lockObject)
				{
				_underlying.remove(entry);
				waiting = add(entry.name, entry.id, entry.added, null, null, "waiting", entry.successful);
				}
			// The starter is called after the lock is released, so other threads can use the list
			// while it runs.
			jobStarter.restart(waiting);
			}
		}

	public List<Entry> snapshot ()
		{
		synchronized (_lockObject)
			{
			// Returns a copy, so callers such as restartAnythingThatWasInProgress can loop over it
			// while the list changes.
			return new ArrayList<Entry>(_underlying);
			}
		}

	/**
	 * Sets the start time to now and the step to started; unlike finish, it does not check whether
	 * the job has already finished.
	 */
	public Entry start (Entry entry)
		{
		if (entry.started != null)
			throw ProgramError.withMessage("Entry %s was already started", entry);

		synchronized (_lockObject)
			{
			_underlying.remove(entry);
			return add(entry.name, entry.id, entry.added, Clock.now(), entry.finished, "started", entry.successful);
			}
		}

	/**
	 * Records a new step name and leaves the start, finish and result as they were.
	 */
	public Entry startStep (Entry entry, String stepName)
		{
		synchronized (_lockObject)
			{
			_underlying.remove(entry);
			return add(entry.name, entry.id, entry.added, entry.started, entry.finished, stepName, entry.successful);
			}
		}

	public GlobalTime time ()
		{
		return _time;
		}

	@NonNullByDefault public static class Testing
		{
		/**
		 * Adds a complete job whose added, started and finished times lie 300, 200 and 100 seconds
		 * back.
		 */
		public static Entry addJobTo (JobsList list)
			{
			return list.add("testJob", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100), "finished");
			}

		public static Entry addWaitingTo (JobsList list)
			{
			return list.add("testJob", Clock.secondsAgo(300), null, null, "waiting");
			}

		public static JobsList create ()
			{
			return create(GlobalTime.create());
			}

		public static JobsList create (CyclesController controller)
			{
			return create(controller.time());
			}

		/**
		 * Seeds one finished, one running and one waiting job, which gives ids 1 to 3 and one
		 * entry in each state that testTestJobsList looks for.
		 */
		public static JobsList create (GlobalTime timeTicker)
			{
			JobsList list = new JobsList(DataStoreInMemoryJson.create(), timeTicker);
			list.add("something completed", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200), "finished");
			list.add("something in progress", Clock.secondsAgo(600), Clock.secondsAgo(500), null, "running");
			list.add("something waiting", Clock.secondsAgo(200), null, null, "waiting");
			return list;
			}
		}

	public static class Tests extends TestBase
		{
		@Test public void testJobsSinceTime ()
			{
			JobsList list = JobsList.Testing.create();
			// The test expects the added job's tick to be above this peeked value and the three
			// seeded ticks to be at or below it, so exactly one entry comes back.
			int time = list.currentTime();
			JobsList.Testing.addJobTo(list);
			List<Entry> jobs = list.jobsSince(time);
			assertEquals(1, jobs.size());
			}

		@Test public void testJsonList ()
			{
			JobsList list = JobsList.Testing.create();
			String changes = Json.encode(list.jobsSince(0));
			System.out.println(changes);
			assertStartsWith("[", changes);
			}

		@Test public void testPersistence ()
			{
			try (TemporaryDirectory temp = TemporaryDirectory.create())
				{
				JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
				JobsList.Testing.addJobTo(jobs);

				// A second opening with a fresh clock reads the single entry back from the same
				// directory.
				JobsList laterOpen = JobsList.open(GlobalTime.create(), temp.path());
				assertEquals(1, laterOpen.count());
				}
			}

		@Test public void testTestJobsList ()
			{
			JobsList list = JobsList.Testing.create();
			boolean foundWaiting = false;
			boolean foundCompleted = false;
			boolean foundInProgress = false;
			for (JobsList.Entry entry : list.snapshot())
				{
				if (entry.started == null)
					foundWaiting = true;
				else if (entry.finished == null)
					foundInProgress = true;
				else foundCompleted = true;
				}
			assertTrue("check found waiting", foundWaiting);
			assertTrue("check found completed", foundCompleted);
			assertTrue("check found in progress", foundInProgress);
			}

		@Test public void testToJson ()
			{
			JobsList list = JobsList.Testing.create();
			Entry addedJob = JobsList.Testing.addJobTo(list);
			assertContains("started", addedJob.toJson());
			Entry addedWaiting = JobsList.Testing.addWaitingTo(list);
			assertDoesNotContain("started", addedWaiting.toJson());
			System.out.println(addedJob.toJson());
			}

		@Test public void testUpdatingAJob ()
			{
			JobsList list = JobsList.Testing.create();
			Entry entry = JobsList.Testing.addWaitingTo(list);
			int size = list.snapshot().size();

			Entry newStartedEntry = list.start(entry);
			List<Entry> newSnapshot = list.snapshot();

			// Starting a job must keep the count the same, include the new entry and drop the old
			// object.
			assertEquals(size, newSnapshot.size());
			assertContains(newStartedEntry, newSnapshot);
			assertDoesNotContain(entry, newSnapshot);
			}
		}
	}
