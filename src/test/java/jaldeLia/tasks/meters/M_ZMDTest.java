package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Menu;
import jaldeLia.connects.SerialPort;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_task;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ZmdMeter;

public class M_ZMDTest {

	private ZmdMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = new ZmdMeter("stubs/zmd.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(3, new String[][] { { "33334444", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter ZMD (33334444) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_33334444") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_33334444") > 0);
		assertTrue(log.indexOf("Write jurnal table d_ju_33334444 size=4") > 0);
		assertTrue(log.indexOf("Write d_multim table d_mu_33334444 size=1") > 0);

		Meters.assertRegistersAndProfile("33334444");

		Vector ju = DBTable.ReadToVector(new d_jurnal(), null, "d_ju_33334444");
		int[] codes = { 0x78, 0x13, 0x16, 100 };
		for (int i = 0; i < 4; i++)
			assertEquals(codes[i], ((d_jurnal) ju.elementAt(i)).code);

		d_multim mu = (d_multim) DBTable.ReadToVector(new d_multim(), null, "d_mu_33334444").elementAt(0);
		assertEquals(50.0, mu.freq, 1e-4);
		assertEquals(1.62, mu.ib, 1e-4);
		assertEquals(229.5, mu.uc, 1e-4);
		assertEquals(30.0, mu.angle_ibub, 1e-4);
		// Active power of phase A is expected as current times voltage times cos 10°: 1.5 × 230.1
		// × 0.9848 ≈ 339.91.
		assertEquals(1.5 * 230.1 * Math.cos(Math.toRadians(10)), mu.wa, 1e-3);

		// the second run asks for newer data only
		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_33334444").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		// The journal stays at four entries, so events already stored are not written twice.
		assertEquals(4, DBTable.ReadToVector(new d_jurnal(), null, "d_ju_33334444").size());
		// At most 2 new profile rows may appear on the second run.
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_33334444").size() - rows <= 2);
		// The log, which holds both runs, must show an archive write of four rows.
		assertTrue(Flash.logs().indexOf("Write archive table d_au_33334444 size=4") > 0);
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(3, new String[][] { { "11112222", "2" }, { "33334444", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		// This driver reports an unanswered meter as a connection error, logged after the line
		// that started it.
		assertTrue(log.indexOf("ZMD (11112222): Connection error") > log.indexOf("ZMD (11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_33334444") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}

	@Test
	public void theMenuTestsTheMeter() throws Exception {
		Meters.pollingTask(3, new String[][] { { "33334444", "1" } });
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		Menu.MainMenu(new SerialPort(new ByteArrayInputStream("1111\r31\r0".getBytes()), screen), true,
				EnergoProTC65.config, EnergoProTC65.logger);
		assertTrue(screen.toString().indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
	}

	@Test
	public void registerDatesAreDecoded() {
		// Both the yy-mm-dd form, with or without seconds, and the dd.mm.yyyy form are read; an
		// all-zero date gives 0.
		assertEquals(Utils.CreateDate(2026, 12, 1, 0, 0, 0), M_ZMD.BufToDateTimeAR("26-12-01 00:00", 0));
		assertEquals(Utils.CreateDate(2026, 12, 1, 10, 5, 7), M_ZMD.BufToDateTimeAR("26-12-01 10:05:07", 0));
		assertEquals(Utils.CreateDate(2026, 12, 1, 10, 5, 0), M_ZMD.BufToDateTimeAR("01.12.2026 10:05", 0));
		assertEquals(0, M_ZMD.BufToDateTimeAR("00-00-00 00:00", 0));
	}

	@Test
	public void aTimeStampedInUtcGetsTheZoneOffset() throws Exception {
		// The line is parsed from index 5, past "P.98"; a season flag 2 adds the zone's UTC
		// offset, a flag 0 adds none.
		Meters.assertUtcFlag(new M_ZMD(1), "P.98");
	}
}
