package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_gr;
import jaldeLia.db.t_task;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.IskraMeter;

public class M_ISKRATest {

	private IskraMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = new IskraMeter("stubs/iskra.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(7, new String[][] { { "55556666", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter ISKRA (55556666) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy HH")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_55556666 size=8") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_55556666") > 0);
		// This driver writes no d_mu table.
		assertFalse(log.indexOf("d_mu_55556666") > 0);

		// A shared check that this test runs in the same way as the LZQJ test.
		Meters.assertRegistersAndProfile("55556666");

		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_55556666").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		// The second run adds at most 2 profile rows and writes 4 archive rows.
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_55556666").size() - rows <= 2);
		assertTrue(Flash.logs().indexOf("Write archive table d_au_55556666 size=4") > 0);
	}

	@Test
	public void aWrongPasswordEndsTheSession() throws Exception {
		t_task task = Meters.pollingTask(7, new String[][] { { "55556666", "1" } });
		// Changes the password of the first t_meters record and writes it back as record 1 before
		// the task runs.
		jaldeLia.db.t_meter m = (jaldeLia.db.t_meter) DBTable.ReadToVector(new jaldeLia.db.t_meter(), null, null).elementAt(0);
		m.paswd = "9999";
		DBTable.setRecord("t_meters", 1, m);
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		// The session stops at the clock read, so no archive table is written.
		assertTrue(log.indexOf("Error reading date and time") > 0);
		assertFalse(log.indexOf("d_au_55556666") > 0);
	}

	@Test
	public void theClockIsDecodedWithOrWithoutItsSeasonFlag() {
		M_ISKRA driver = new M_ISKRA(1);
		// A 13-digit string with a leading season digit and a 12-digit string without one give the
		// same time.
		assertEquals(Utils.CreateDate(2026, 12, 17, 10, 5, 7), driver.StrToDateTime("0261217100507"));
		assertEquals(Utils.CreateDate(2026, 12, 17, 10, 5, 7), driver.StrToDateTime("261217100507"));
		// With 10 digits the seconds are 0, and an all-zero string gives 0.
		assertEquals(Utils.CreateDate(2026, 12, 17, 10, 5, 0), driver.StrToDateTime("2612171005"));
		assertEquals(0, driver.StrToDateTime("000000000000"));
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(7, new String[][] { { "11112222", "2" }, { "55556666", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("ISKRA (11112222): Connection error") > log.indexOf("ISKRA (11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_55556666") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}
}
