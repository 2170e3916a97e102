/*
 * Checks Task.TimeToRun against the real current time. Each task is built through SetFields with a
 * 600 s period, and the time window is written as HH:MM:SS strings derived from the current time
 * of day.
 */
package jaldeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Vector;

import jaldeLia.db.t_task;
import jaldeLia.tasks.Task;

import org.junit.Test;

public class TimeToRunTest {

	/**
	 * Id 1, type 2, the given state and window, a period of 600 s, an empty last-run field, then
	 * lastExec set directly.
	 */
	private static t_task task(String state, String start, String stop, long lastExec) {
		t_task t = new t_task();
		assertTrue(t.SetFields(new String[] { "1", "2", state, start, stop, "600", "" }));
		t.lastExec = new Date(lastExec);
		return t;
	}

	/**
	 * Formats a millisecond offset as HH:MM:SS modulo one day; for example, 3723000 ms gives
	 * "01:02:03".
	 */
	private static String at(long msOfDay) {
		long s = (msOfDay / 1000) % 86400;
		return Utils.Number2Str(s / 3600, 2, 10) + ":" + Utils.Number2Str(s / 60 % 60, 2, 10) + ":" + Utils.Number2Str(s % 60, 2, 10);
	}

	@Test
	public void anActiveTaskRunsWhenItsPeriodHasPassedInsideItsWindow() {
		long now = Utils.Now();
		long day = Utils.trimDate(now);
		Vector none = new Vector();
		// The last run was 600000 ms ago, exactly one 600 s period, so the task is due. At 60000
		// ms ago it is not.
		assertTrue(Task.TimeToRun(task("1", "00:00:00", "23:59:59", now - 600000), none));
		assertFalse(Task.TimeToRun(task("1", "00:00:00", "23:59:59", now - 60000), none));
		// The guard keeps day - 60000 above one minute. The window then ends a minute before now,
		// so the task is not run.
		if (day > 120000)
			assertFalse(Task.TimeToRun(task("1", "00:00:00", at(day - 60000), now - 600000), none));
		// State "0" is never run, even with no previous run.
		assertFalse(Task.TimeToRun(task("0", "00:00:00", "23:59:59", 0), none));
	}

	@Test
	public void aDefaultTaskTakesTheGapBeforeTheNextActiveTask() {
		long now = Utils.Now();
		long day = Utils.trimDate(now);
		// Skipped near midnight, where a window one to one and a half minutes ahead would cross
		// into the next day.
		if (day < 1000 || day > 86400000 - 120000)
			return; // too close to midnight for a window after now
		t_task active = task("1", at(day + 60000), at(day + 90000), now);
		Vector tasks = new Vector();
		tasks.addElement(active);
		// State "2" makes TimeToRun rewrite this task's window from the active task. The asserts
		// show start equals the active stop and stop equals the active start.
		t_task idle = task("2", at(day - 1000), "23:59:59", now - 600000);
		assertTrue(Task.TimeToRun(idle, tasks));
		assertEquals(active.startTime.getTime(), idle.stopTime.getTime());
		assertEquals(active.stopTime.getTime(), idle.startTime.getTime());
	}
}
