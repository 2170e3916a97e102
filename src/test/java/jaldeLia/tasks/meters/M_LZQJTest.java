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
import jaldeLia.db.d_multim;
import jaldeLia.db.t_task;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.LzqjMeter;

public class M_LZQJTest {

	private LzqjMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = new LzqjMeter("stubs/lzqj.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(4, new String[][] { { "44445555", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter LZQJ (44445555) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy HH")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_44445555 size=8") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_44445555") > 0);
		assertTrue(log.indexOf("Write d_multim table d_mu_44445555 size=1") > 0);

		// A shared check that this test runs in the same way as the ISKRA test.
		Meters.assertRegistersAndProfile("44445555");

		d_multim mu = (d_multim) DBTable.ReadToVector(new d_multim(), null, "d_mu_44445555").elementAt(0);
		assertEquals(0.37, mu.wb, 1e-4);
		assertEquals(1.48, mu.ic, 1e-4);
		assertEquals(230.1, mu.ua, 1e-4);
		assertEquals(50.0, mu.freq, 1e-4);
		assertEquals(30.0, mu.angle_ibub, 1e-4);
		assertEquals(240.0, mu.angle_uauc, 1e-4);

		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_44445555").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		// A second run adds at most 2 profile rows and writes 4 archive rows.
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_44445555").size() - rows <= 2);
		assertTrue(Flash.logs().indexOf("Write archive table d_au_44445555 size=4") > 0);
	}

	@Test
	public void intervalsTheMeterMarksInvalidAreStoredSo() throws Exception {
		meter.close();
		meter = new LzqjMeter(Meters.data("stubs/lzqj.properties", "profile.status=00000080\n"), Meters.com1());
		TaskRunner.RunTask(Meters.pollingTask(4, new String[][] { { "44445555", "1" } }), EnergoProTC65.logger);
		Vector gr = DBTable.ReadToVector(new d_gr(), null, "d_gr_44445555");
		assertTrue(gr.size() > 0);
		// Every stored interval, not just some of them, must carry rcode 0xC9.
		for (int i = 0; i < gr.size(); i++)
			assertEquals((byte) 0xC9, ((d_gr) gr.elementAt(i)).rcode);
	}

	@Test
	public void aTimeStampedInUtcGetsTheZoneOffset() throws Exception {
		// The shared UTC check, run with the "P.01" profile request.
		Meters.assertUtcFlag(new M_LZQJ(1), "P.01");
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(4, new String[][] { { "11112222", "2" }, { "44445555", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		// The silent meter's connection error must come after its start line, and the next meter
		// must still be archived.
		assertTrue(log.indexOf("LZQJ (11112222): Connection error") > log.indexOf("LZQJ (11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_44445555") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}
}
