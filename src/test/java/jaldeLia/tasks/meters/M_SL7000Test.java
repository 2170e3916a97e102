package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Menu;
import jaldeLia.connects.SerialPort;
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

import standin.Sl7000Meter;

public class M_SL7000Test {

	private Sl7000Meter meter;

	@Before
	public void setUp() throws Exception {
		meter = new Sl7000Meter("stubs/sl7000.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(5, new String[][] { { "36123456", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter SL7000(36123456) start") > 0);
		assertTrue(log.indexOf("SL7000(36123456) Serial number: 36123456") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_36123456 size=12") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_36123456") > 0);
		assertTrue(log.indexOf("Write jurnal table d_ju_36123456 size=3") > 0);
		assertTrue(log.indexOf("Write d_multim table d_mu_36123456 size=1") > 0);

		// registers in kWh from the data file's Wh
		d_autoread cur = (d_autoread) DBTable.ReadToVector(new d_autoread(), "dr=1&tp=1", "d_au_36123456").elementAt(0);
		assertEquals(2300.75, cur.zn1, 1e-9);
		assertEquals(1200.5, cur.zn2, 1e-9);
		assertEquals(300.0, cur.zn4, 1e-9);
		// the two latest daily sets, oldest first
		Vector au = DBTable.ReadToVector(new d_autoread(), "dr=3&tp=0", "d_au_36123456");
		assertEquals(2, au.size());
		d_autoread today = (d_autoread) au.lastElement();
		// dt is kept in seconds, hence the division of the millisecond date by 1000.
		assertEquals(Utils.Today().getTime() / 1000, today.dt);
		assertEquals(798.0, today.zn1, 1e-9);
		assertEquals(796.0, ((d_autoread) au.firstElement()).zn1, 1e-9);

		// Wh per half hour: 1000, 2500, 4000, 5500 give 1, 2.5, 4, 5.5 kWh
		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_36123456");
		// 48 half hours a day times 7 days is 336, so the profile must hold more than a week of
		// intervals.
		assertTrue(gr.size() > 7 * 48);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			// (ind - 1) % 4 cycles through the four expected values: ind 6 gives 5 % 4 = 1, so 2.5
			// kWh.
			assertEquals(new double[] { 1.0, 2.5, 4.0, 5.5 }[(g.ind - 1) % 4], g.val, 1e-9);
		}

		// type 23 with parameter 25 (adjust of clock), power loss, open of cover
		Vector ju = DBTable.ReadToVector(new d_jurnal(), null, "d_ju_36123456");
		int[] codes = { 104, 22, 50 };
		for (int i = 0; i < 3; i++)
			assertEquals(codes[i], ((d_jurnal) ju.elementAt(i)).code);
		// 615 minutes is 10 h 15 min, so the third event is expected at 10:15 yesterday, in
		// seconds.
		assertEquals(Utils.addMinutes(Utils.addDays(Utils.Today().getTime(), -1), 615) / 1000, ((d_jurnal) ju.elementAt(2)).dt);

		d_multim mu = (d_multim) DBTable.ReadToVector(new d_multim(), null, "d_mu_36123456").elementAt(0);
		assertEquals(50.0, mu.freq, 1e-4);
		assertEquals(5.1, mu.ia, 1e-4);
		assertEquals(229.9, mu.ub, 1e-4);
		assertEquals(1.1, mu.wc, 1e-4);
		assertEquals(0.25, mu.vac, 1e-4);
		assertEquals(40.0, mu.angle_icuc, 1e-4);

		// the second run asks for newer data only
		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_36123456").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		assertEquals(2, DBTable.ReadToVector(new d_autoread(), "dr=3&tp=0", "d_au_36123456").size());
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_36123456").size() - rows <= 8);
		assertEquals(3, DBTable.ReadToVector(new d_jurnal(), null, "d_ju_36123456").size());
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		// The first meter sits on COM2, where nothing listens, and its failure must not stop the
		// task from reaching the second one.
		t_task task = Meters.pollingTask(5, new String[][] { { "11112222", "2" }, { "36123456", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		// The error line must come after that meter's start line in the log.
		assertTrue(log.indexOf("SL7000(11112222) Meter is not answer") > log.indexOf("SL7000(11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_36123456") > 0);
		// No table of the unanswered meter may appear anywhere in the log.
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}

	@Test
	public void theMenuTestsTheMeter() throws Exception {
		// Only the table rows written by pollingTask are needed here; the returned task is not
		// run.
		Meters.pollingTask(5, new String[][] { { "36123456", "1" } });
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		// The console reads a fixed byte stream with CR line ends, as a terminal sends them, and
		// everything printed goes to screen.
		Menu.MainMenu(new SerialPort(new ByteArrayInputStream("1111\r31\r0".getBytes()), screen), true,
				EnergoProTC65.config, EnergoProTC65.logger);
		assertTrue(screen.toString().indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(screen.toString().indexOf("DR=1: zn1=2300.75, zn2=1200.5") > 0);
	}

	/**
	 * Invokes a declared method of M_SL7000 by name and parameter types, with on null for static
	 * methods; an exception thrown inside the method is unwrapped from InvocationTargetException
	 * so the test sees the driver's own exception.
	 */
	static Object call(Object on, String name, Class[] types, Object[] args) throws Exception {
		Method m = M_SL7000.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(on, args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void framesAndValuesAreCheckedAndDecoded() throws Exception {
		// FCS-16 over the frame between the flags, low byte first
		byte[] frame = (byte[]) call(null, "DLMSCrcBuf", new Class[] { byte[].class }, new Object[] { new byte[] { (byte) 0xA0, 10, 3, 0, 0x22, 0, 1, 0x73 } });
		frame = (byte[]) call(null, "AddStartStopFlag", new Class[] { byte[].class }, new Object[] { frame });
		// The frame with its checksum and start/stop flags added must pass the check.
		assertEquals(Boolean.TRUE, call(null, "CheckCrc", new Class[] { byte[].class }, new Object[] { frame }));
		// Flipping one bit of a frame byte must make the same check fail.
		frame[8] ^= 0x10;
		assertEquals(Boolean.FALSE, call(null, "CheckCrc", new Class[] { byte[].class }, new Object[] { frame }));

		// date-time: FF in the date takes the given day, FF in the time reads 0
		long now = Utils.CreateDate(2026, 12, 17, 10, 0, 0);
		byte[] dt = { 0x07, (byte) 0xEA, 3, 15, 7, 13, 45, 20, 0 };
		assertEquals(Utils.CreateDate(2026, 3, 15, 13, 45, 20), call(null, "GetDT", new Class[] { long.class, byte[].class }, new Object[] { now, dt }));
		byte[] wild = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7, (byte) 0xFF, 30, (byte) 0xFF, 0 };
		assertEquals(Utils.CreateDate(2026, 12, 17, 0, 30, 0), call(null, "GetDT", new Class[] { long.class, byte[].class }, new Object[] { now, wild }));

		// tagged values: arrays and structures flattened, null kept only in a profile
		M_SL7000 driver = new M_SL7000(1);
		driver.setLogger(EnergoProTC65.logger);
		// HT is private, so it is read by reflection after each CreateHT call to see the values
		// collected.
		Field ht = M_SL7000.class.getDeclaredField("HT");
		ht.setAccessible(true);
		byte[] data = { 1, 2, 2, 3, 6, 0, 1, (byte) 0xE2, 0x40, 0x0F, (byte) 0xFE, 0, 0x0A, 2, '4', '2', 0x12, 0, 30 };
		call(driver, "CreateHT", new Class[] { byte[].class, boolean.class }, new Object[] { data, Boolean.FALSE });
		assertEquals("[123456, -2, 42, 30]", ht.get(driver).toString());
		// With the flag set, one more value appears between -2 and 42.
		call(driver, "CreateHT", new Class[] { byte[].class, boolean.class }, new Object[] { data, Boolean.TRUE });
		assertEquals("[123456, -2, -123456789, 42, 30]", ht.get(driver).toString());
		// an exception response: the password was refused
		try {
			call(driver, "CreateHT", new Class[] { byte[].class, boolean.class }, new Object[] { new byte[] { (byte) 0xE6, (byte) 0xE7, 0, (byte) 0xD8, 1, 1 }, Boolean.FALSE });
			fail();
		} catch (Exception e) {
			// The failed call leaves HT empty and logs the refusal under the driver's number 1.
			assertEquals(0, ((Vector) ht.get(driver)).size());
			assertTrue(Flash.logs().indexOf("SL7000(1) Incorrect password for the meter") > 0);
		}
	}
}
