package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_task;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.EpqsMeter;

public class M_EPQSTest {

	private EpqsMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = new EpqsMeter("stubs/epqs.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	/**
	 * Returns the nth record with the given dr and tp; elementAt throws when there are fewer
	 * matching records.
	 */
	private static d_autoread au(int dr, int tp, int nth) {
		return (d_autoread) DBTable.ReadToVector(new d_autoread(), "dr=" + dr + "&tp=" + tp, "d_au_87654321").elementAt(nth);
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(2, new String[][] { { "87654321", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter EPQS(87654321) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_87654321 size=12") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_87654321") > 0);
		assertTrue(log.indexOf("Write jurnal table d_ju_87654321 size=4") > 0);
		assertTrue(log.indexOf("Write d_multim table d_mu_87654321 size=1") > 0);

		// month end, current and today's registers; direction 3 sums channels 3 and 4
		assertEquals(2050.0, au(1, 0, 0).zn1, 1e-9);
		assertEquals(2300.75, au(1, 1, 0).zn1, 1e-9);
		assertEquals(1200.5, au(1, 1, 0).zn2, 1e-9);
		assertEquals(401.1, au(3, 1, 0).zn2, 1e-9);
		assertEquals(10.5, au(1, 0, 1).zn2, 1e-9);
		assertEquals(1.1, au(3, 0, 1).zn2, 1e-9);
		assertEquals(Utils.Today().getTime() / 1000, au(1, 0, 1).dt);

		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_87654321");
		assertTrue(gr.size() > 48);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			assertEquals(new double[] { 0.1, 0.25, 0.4, 0.55 }[(g.ind - 1) % 4], g.val, 1e-9);
		}
		d_gr g3 = (d_gr) DBTable.ReadToVector(new d_gr(), "dr=3", "d_gr_87654321").elementAt(0);
		// Direction 3 adds a fixed 10 to 30, 60 or 90 by index, so index 2 gives (10 + 60) / 1000
		// = 0.07.
		assertEquals((10 + new int[] { 30, 60, 90 }[(g3.ind - 1) % 3]) / 1000.0, g3.val, 1e-9);

		Vector ju = DBTable.ReadToVector(new d_jurnal(), null, "d_ju_87654321");
		int[] codes = { 20, 19, 1, 17 };
		for (int i = 0; i < 4; i++)
			assertEquals(codes[i], ((d_jurnal) ju.elementAt(i)).code);

		d_multim mu = (d_multim) DBTable.ReadToVector(new d_multim(), null, "d_mu_87654321").elementAt(0);
		assertEquals(50.0, mu.freq, 1e-4);
		assertEquals(230.1, mu.ua, 1e-4);
		assertEquals(1.62, mu.ib, 1e-4);
		assertEquals(3.3, mu.wc, 1e-4);
		assertEquals(30.0, mu.angle_ibub, 1e-2);

		// the second run asks for newer data only
		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_87654321").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		// The journal still holds 4 records, so events read again are not stored twice.
		assertEquals(4, DBTable.ReadToVector(new d_jurnal(), null, "d_ju_87654321").size());
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_87654321").size() - rows <= 4);
		assertTrue(Flash.logs().indexOf("Write archive table d_au_87654321 size=4") > 0);
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(2, new String[][] { { "11112222", "2" }, { "87654321", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Error reading datetime!") > log.indexOf("EPQS(11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_87654321") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}

	@Test
	public void anHourlyProfileIsStoredByTheHour() throws Exception {
		meter.close();
		meter = new EpqsMeter(Meters.data("stubs/epqs.properties", "profile.interval=3600\n"), Meters.com1());
		TaskRunner.RunTask(Meters.pollingTask(2, new String[][] { { "87654321", "1" } }), EnergoProTC65.logger);
		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_87654321");
		assertTrue(gr.size() > 24);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			// Seconds since midnight must equal 3600 * (ind - 1); ind 3, for example, lies at 7200
			// s, which is 02:00.
			assertEquals(3600L * (g.ind - 1), (g.GetDtField() - Utils.trimTime(g.GetDtField())) / 1000);
		}
	}

	@Test
	public void valuesAndDatesAreDecoded() {
		// 2023-05-17 10:30:20
		assertEquals(Utils.CreateDate(2023, 5, 17, 10, 30, 20), M_EPQS.DecodeIntToDateTime(0x2EB153CA));
		// Both 0 and -1 decode to 0 rather than to a date.
		assertEquals(0, M_EPQS.DecodeIntToDateTime(0));
		assertEquals(0, M_EPQS.DecodeIntToDateTime(-1));
		// The last two bytes are read low byte first, so 0x10, 0x02 give 0x0210 = 528; a high bit
		// in byte 3 does not change it.
		assertEquals(528.0, M_EPQS.MakeValueFromBCD_6(new byte[] { 0, 0, 0, 0, 0x10, 0x02 }, 0), 1e-9);
		assertEquals(528.0, M_EPQS.MakeValueFromBCD_6(new byte[] { 0, 0, 0, (byte) 0x80, 0x10, 0x02 }, 0), 1e-9);
		assertEquals(0x8002, M_EPQS.MakeValueFromBCD_6(new byte[] { 0, 0, 0, 0, 0x02, (byte) 0x80 }, 0), 1e-9);
		// 'k' yields a thousand times the '-' result for the same inputs: 12.34 × 1000 = 12340.
		assertEquals(12340.0, M_EPQS.MakeVal(1234, 1, (byte) 2, (byte) 'k'), 1e-9);
		assertEquals(12.34, M_EPQS.MakeVal(1234, 1, (byte) 2, (byte) '-'), 1e-9);
		// CRC-16 with the reflected polynomial 0xA001 from 0: its check value
		M_EPQS driver = new M_EPQS(1);
		assertEquals(0xBB3D, driver.GetCRC16("123456789".getBytes(), 0, 0, 9));
	}
}
