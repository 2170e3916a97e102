package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Menu;
import jaldeLia.connects.SerialPort;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_task;
import jaldeLia.tasks.MeterRequest;
import jaldeLia.tasks.TaskRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.LzqmMeter;

public class M_LZQMTest {

	private LzqmMeter meter;

	@Before
	public void setUp() throws Exception {
		meter = new LzqmMeter("stubs/lzqm.properties", Meters.device());
	}

	@After
	public void tearDown() throws Exception {
		meter.close();
	}

	@Test
	public void theMeterIsPolledAndItsValuesStored() throws Exception {
		t_task task = Meters.pollingTask(6, new String[][] { { "12345678", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter LZQM(12345678) start") > 0);
		assertTrue(log.indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
		assertTrue(log.indexOf("Write archive table d_au_12345678 size=8") > 0);
		assertTrue(log.indexOf("Write profile table d_gr_12345678") > 0);

		Vector au = DBTable.ReadToVector(new d_autoread(), "dr=1", "d_au_12345678");
		// For dr 1 the current registers (tp 1) come first and today's daily record (tp 0) comes
		// second.
		d_autoread current = (d_autoread) au.elementAt(0), day = (d_autoread) au.elementAt(1);
		assertEquals(1, current.tp);
		assertEquals(2300.75, current.zn1, 1e-9);
		assertEquals(1200.5, current.zn2, 1e-9);
		assertEquals(0, day.tp);
		assertEquals(10.5, day.zn2, 1e-9);
		assertEquals(5.25, day.zn3, 1e-9);
		assertEquals(Utils.Today().getTime() / 1000, day.dt);

		// profile values scaled by ku * ki = 10: 100, 250, 400, 550 per thousand, repeated
		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_12345678");
		assertTrue(gr.size() > 7 * 48);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			assertEquals(new double[] { 1.0, 2.5, 4.0, 5.5 }[(g.ind - 1) % 4], g.val, 1e-9);
		}

		// the second run asks for newer data only
		int rows = DBTable.ReadToVector(new d_gr(), null, "d_gr_12345678").size();
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		// After the first run's daily record for today, the next autoread request starts from
		// tomorrow.
		assertTrue(Flash.logs().indexOf("Request autoread data (from date=" + Utils.DateToStr(Utils.addDays(Utils.Today().getTime(), 1), "dd/mm/yyyy")) > 0);
		assertTrue(DBTable.ReadToVector(new d_gr(), null, "d_gr_12345678").size() - rows <= 4);
	}

	@Test
	public void aMeterThatDoesNotAnswerEndsInTheDriversErrorAndTheNextIsPolled() throws Exception {
		t_task task = Meters.pollingTask(6, new String[][] { { "11112222", "2" }, { "12345678", "1" } });
		TaskRunner.RunTask(task, EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Request meter LZQM(11112222) start") > 0);
		assertTrue(log.indexOf("Read time error") > log.indexOf("LZQM(11112222) start"));
		assertTrue(log.indexOf("Write archive table d_au_12345678") > 0);
		assertFalse(log.indexOf("d_au_11112222") > 0);
	}

	@Test
	public void theMenuTestsTheMeter() throws Exception {
		Meters.pollingTask(6, new String[][] { { "12345678", "1" } });
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		// Scripted keystrokes drive the menu to its meter test, which prints the meter time to the
		// screen stream.
		SerialPort port = new SerialPort(new ByteArrayInputStream("1111\r31\r0".getBytes()), screen);
		Menu.MainMenu(port, true, EnergoProTC65.config, EnergoProTC65.logger);
		assertTrue(screen.toString().indexOf("Meter time is " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy")) > 0);
	}

	@Test
	public void aMeterWithASevenDigitSerialAndItsOwnClockIsRead() throws Exception {
		meter.close();
		meter = new LzqmMeter(Meters.data("stubs/lzqm.properties", "serial=1234567\nclock.offset=3600\n"), Meters.com1());
		Meters.pollingTask(6, new String[][] { { "1234567", "1" } });
		MeterRequest driver = MeterRequest.CreateMeterFromDbRecord((t_meter) DBTable.ReadToVector(new t_meter(), null, null).elementAt(0),
				EnergoProTC65.logger);
		long first = driver.GetTime();
		// Read through the driver built from the t_meters record, the clock must be within a
		// minute of now + 3600000 ms, and a second read must agree.
		assertEquals(Utils.Now() + 3600000, first, 60000);
		assertEquals(first, driver.GetTime(), 60000);
		driver.Close();
		driver.getComPort().Close();
	}

	@Test
	public void framesAreCheckedAndDecoded() {
		M_LZQM driver = new M_LZQM(12345678);
		assertEquals(0xBB3D, driver.GetCRC16("123456789".getBytes(), 0, 0, 9));
		// answer bytes after the length byte 6, CRC-16 (0xA001) low byte first
		byte[] frame = { 6, 0x11, 0x22, 0x33, 0, 0 };
		// The CRC covers the length byte 6 and the three data bytes. The answer leaves the length
		// byte out and passes 6 separately.
		int crc = driver.GetCRC16(frame, 0, 0, 4);
		byte[] answer = { 0x11, 0x22, 0x33, (byte) crc, (byte) (crc >> 8) };
		assertTrue(driver.CheckCRC(answer, 5, 6));
		answer[1] ^= 1;
		assertFalse(driver.CheckCRC(answer, 5, 6));
		// Flipping one data bit fails the check, and so does a received size of 2.
		assertFalse(driver.CheckCRC(answer, 2, 6));

		// 2024-03-15 13:45:20 packed as year-2000, month, day, hour, minute, seconds/2
		int packed = (24 << 25) | (3 << 21) | (15 << 16) | (13 << 11) | (45 << 5) | 10;
		assertEquals(new Date(Utils.CreateDate(2024, 3, 15, 13, 45, 20)), driver.DecodeIntToDateTime(packed));
		// Compared with ==, so 0 and -5 must return the very same object.
		assertTrue(driver.DecodeIntToDateTime(0) == driver.DecodeIntToDateTime(-5));

		// BCD read low byte first, so 0x45, 0x23, 0x01 give 012345; ShortFromBCD reads high byte
		// first, so 0x12, 0x34 give 1234.
		assertEquals(12345.0, driver.MakeValueFromBCD_6(new byte[] { 0x45, 0x23, 0x01, 0, 0, 0 }, 0), 1e-9);
		assertEquals(1234, M_LZQM.ShortFromBCD(new byte[] { 0x12, 0x34 }, 0));
	}
}
