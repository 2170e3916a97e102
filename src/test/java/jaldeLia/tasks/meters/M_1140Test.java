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
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_task;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.M1140Meter;

public class M_1140Test {

	private M1140Meter meter;

	@Before
	public void setUp() throws Exception {
		meter = new M1140Meter("stubs/m1140.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(1, new String[][] { { "33445566", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter 1140(33445566) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_33445566") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_33445566") > 0);
		assertTrue(log.indexOf("Write jurnal table d_ju_33445566 size=3") > 0);
		assertTrue(log.indexOf("Write d_multim table d_mu_33445566 size=1") > 0);

		// registers in kWh from the data file's Wh; zn2, zn3 by the tariff config 0,0,1,1,14
		Vector cur = DBTable.ReadToVector(new d_autoread(), "tp=1", "d_au_33445566");
		double[][] current = { { 2300.75, 1200.5, 1100.25 }, { 13.5, 10.5, 3.0 }, { 800.6, 800.6, 0 } };
		for (int dr = 0; dr < 3; dr++) {
			d_autoread a = (d_autoread) cur.elementAt(dr);
			assertEquals(dr + 1, a.dr);
			assertEquals(current[dr][0], a.zn1, 1e-9);
			assertEquals(current[dr][1], a.zn2, 1e-9);
			assertEquals(current[dr][2], a.zn3, 1e-9);
		}
		Vector au = DBTable.ReadToVector(new d_autoread(), "dr=1&tp=0", "d_au_33445566");
		d_autoread today = (d_autoread) au.lastElement(), first = (d_autoread) au.firstElement();
		assertEquals(15, au.size());
		assertEquals(Utils.Today().getTime() / 1000, today.dt);
		assertEquals(2290.0, today.zn1, 1e-9);
		assertEquals(1195.0, today.zn2, 1e-9);
		assertEquals(2290.0 - 14 * 10.0, first.zn1, 1e-9);

		// kW over half an hour: 2, 5, 8, 11 kW give 1, 2.5, 4, 5.5 kWh; 1.5 kW on +R gives 0.75
		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_33445566");
		assertTrue(gr.size() > 7 * 48);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			assertEquals(new double[] { 1.0, 2.5, 4.0, 5.5 }[(g.ind - 1) % 4], g.val, 1e-9);
		}
		assertEquals(0.75, ((d_gr) DBTable.ReadToVector(new d_gr(), "dr=3", "d_gr_33445566").elementAt(0)).val, 1e-9);

		// E5 time set, EB statistics reset, E6 power on
		Vector ju = DBTable.ReadToVector(new d_jurnal(), null, "d_ju_33445566");
		int[] codes = { 0x02, 0x7B, 0x01 };
		for (int i = 0; i < 3; i++)
			assertEquals(codes[i], ((d_jurnal) ju.elementAt(i)).code);
		assertEquals(Utils.addMinutes(Utils.addDays(Utils.Today().getTime(), -1), 615) / 1000, ((d_jurnal) ju.elementAt(2)).dt);

		d_multim mu = (d_multim) DBTable.ReadToVector(new d_multim(), null, "d_mu_33445566").elementAt(0);
		assertEquals(50.0, mu.freq, 1e-4);
		assertEquals(5.1, mu.ia, 1e-4);
		assertEquals(229.9, mu.ub, 1e-4);
		assertEquals(40.0, mu.angle_icuc, 1e-4);
		assertEquals(5.1 * 230.1 * Math.cos(Math.toRadians(30)) / 1000, mu.wa, 1e-3);

		// the second run asks for newer data only
		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_33445566").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		log = Flash.logs();
		assertTrue(log.indexOf("Autoread not requesting") > 0);
		assertTrue(log.indexOf("Request GR_RD, date from") > 0);
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_33445566").size() - rows <= 8);
		assertEquals(3, DBTable.ReadToVector(new d_jurnal(), null, "d_ju_33445566").size());
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(1, new String[][] { { "11112222", "2" }, { "33445566", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("1140(11112222): Connection error Error|, meter is not answer") > log.indexOf("1140(11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_33445566") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}

	@Test
	public void theMenuTestsTheMeter() throws Exception {
		Meters.pollingTask(1, new String[][] { { "33445566", "1" } });
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		Menu.MainMenu(new SerialPort(new ByteArrayInputStream("1111\r31\r0".getBytes()), screen), true,
				EnergoProTC65.config, EnergoProTC65.logger);
		assertTrue(screen.toString().indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(screen.toString().indexOf("DR=1: zn1=2300.75") > 0);
	}

	@Test
	public void framesAndValuesAreDecoded() {
		M_1140 driver = new M_1140(1);
		// BCC: XOR after SOH, 7 bits
		assertEquals(0x71, driver.BCC("\u0001B0\u0003"));
		byte[] command = driver.EncryptMessage(6, new String[] { "R1", "861001(07)" });
		assertEquals(driver.BCC(new String(command, 0, command.length - 1)), command[command.length - 1]);

		// second, minute, hour, day (bits 6, 7 dropped), month, -, year
		assertEquals(Utils.CreateDate(2026, 11, 25, 13, 45, 20), driver.StrToDateTime("(204513E5110426)"));
		assertEquals(0, driver.StrToDateTime("(2045)"));
		// seconds since 1970, low byte first, both ways
		assertEquals("78563412", driver.DateTime1970ToStr(0x12345678L * 1000));
		assertEquals(0x12345678L * 1000, driver.StrToDateTime1970("78563412"));

		// five BCD digits and a power of ten: 12345 * 10^(3-6)
		assertEquals(12.345, driver.GetBcd8Value(new byte[] { 0x12, 0x34, 0x53 }, 0), 1e-9);

		int[] format = new int[1];
		byte[] data = "\u0002(C003)\u0003x".getBytes();
		assertEquals("(C003)", driver.DecryptMessage(data, data.length, format)[0]);
		assertEquals(0, driver.DecryptMessage(new byte[] { 6 }, 1, format).length);
	}
}
