package jaldeLia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.TableRecord;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.tasks.iec104.AsduCmd;
import jaldeLia.tasks.iec104.RequestObject;

import org.junit.Before;
import org.junit.Test;

import standin.Iec104Master;

public class Iec104Test {

	/**
	 * Milliseconds in a day; used to step from today's midnight to the neighbouring days.
	 */
	static final long DAY = 86400000L;
	/**
	 * Today's midnight in milliseconds, set in setUp; the master prints today's stored readings at
	 * 00:00:00.000 of this day.
	 */
	long today;

	/**
	 * Opens the table, appends one record and closes it again for each row, so rows are stored in
	 * call order.
	 */
	static void add(String table, TableRecord r, String[] fields) throws Exception {
		r.SetFields(fields);
		DBTable.openTable(table);
		DBTable.addRecord(r.toArray());
		DBTable.closeTable();
	}

	/** a fresh device with meter 33445566 as station 01, its stored readings, and a type-3 task */
	@Before
	public void setUp() throws Exception {
		Flash.fresh();
		new EnergoProTC65();
		EnergoProTC65.LicenseType = 65535;
		today = Utils.Today().getTime();
		// t is today's midnight in seconds and y is one day earlier, because 86400 s make a day.
		int t = (int) (today / 1000), y = t - 86400;
		add("t_meters", new t_meter(), new String[] { "33445566", "0", "1", "1", "9600", "1", "0" });
		add("d_au_33445566", new d_autoread(), new String[] { "" + y, "1", "2280.5", "1190.25", "1090.25", "0", "0" });
		add("d_au_33445566", new d_autoread(), new String[] { "" + t, "1", "2290.5", "1195.25", "1095.25", "0", "0" });
		// Stores 48 half-hour rows starting at y + 1800 * i, which cover yesterday from 00:00 to
		// 23:30. Row i gets index i + 1, and its value cycles through 1.0, 2.5, 4.0, 5.5.
		for (int i = 0; i < 48; i++)
			add("d_gr_33445566", new d_gr(), new String[] { "" + (y + 1800 * i), "" + (i + 1), "1", "" + new double[] { 1.0, 2.5, 4.0, 5.5 }[i % 4], "100" });
		// One multi-value record, one hour after today's midnight.
		add("d_mu_33445566", new d_multim(), new String[] { "" + (t + 3600), "1", "1", "1", "1.2", "1.2", "1.2", "50", "5.1", "5.2", "5.3",
				"230.1", "229.9", "231", "30", "35", "40", "120", "240" });
		// y + 36900 is yesterday 10:15:00 and y + 40000 is yesterday 11:06:40; only the second
		// record, code 122, is asserted.
		add("d_ju_33445566", new d_jurnal(), new String[] { "" + (y + 36900), "1" });
		add("d_ju_33445566", new d_jurnal(), new String[] { "" + (y + 40000), "122" });
	}

	/**
	 * A stop time of 23:59 keeps a listening task open for the rest of the day.
	 */
	t_task task(int port, String mode) throws Exception {
		return task(port, mode, "23:59");
	}

	t_task task(int port, String mode, String stop) throws Exception {
		// IEC_ASDU 1003 matches the master's common address and the leading digits of the IOAs it
		// asks for, such as 1003011.
		String[][] params = { { "IEC_IP", "127.0.0.1" }, { "IEC_PORT", "" + port }, { "IEC_MODE", mode }, { "IEC_ASDU", "1003" } };
		for (int i = 0; i < params.length; i++)
			add("t_taskParam", new t_taskParam(), new String[] { "1", params[i][0], params[i][1] });
		add("t_task", new t_task(), new String[] { "1", "3", "1", "00:00", stop, "3600", "" });
		// The first t_task record is the one just added, because setUp began from a fresh store.
		return (t_task) DBTable.ReadToVector(new t_task(), null, null).elementAt(0);
	}

	/**
	 * Formats dates the way the master prints them.
	 */
	String day(long t) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
	}

	@Test
	public void aMasterThatTheTaskDialsIsAnsweredFromTheStoredReadings() throws Exception {
		int port = Flash.freePort();
		String yesterday = day(today - DAY), now = day(today);
		// The master listens and sends these requests in order. Station 1003091 has no meter, so
		// it checks the empty answer.
		Iec104Master master = new Iec104Master("listen", "" + port, "1003", new String[] { "interrogation:1003011:2",
				"profile:1003011:" + yesterday, "instant:1003010:" + now, "journal:1003010:" + yesterday, "tariffs:1003011",
				"time:1003010", "daybegin:1003011:" + yesterday, "interrogation:1003091:2", "sync" });
		master.start();
		// IEC_MODE "0" makes the task connect to the listening master.
		TaskRunner.RunTask(task(port, "0"), EnergoProTC65.logger);
		// The join is bounded, so a stalled exchange fails the assertions instead of hanging the
		// test.
		master.join(10000);
		String printed = master.printed();
		// The session must open with these two lines at index 0.
		assertTrue(printed.indexOf("STARTDT act\nTESTFR con\n") == 0);
		// day-begin and tariff readings in Wh, the half hours of the profile as stored
		assertTrue(printed.indexOf("type 37 IOA 1003011 value 2290500 time " + now + " 00:00:00.000") > 0);
		// Profile row i = 1 lies at 00:30 and holds 2.5; row i = 47 lies at 23:30 and 47 % 4 = 3
		// selects 5.5.
		assertTrue(printed.indexOf("type 136 IOA 1003011 value 2.5 time " + yesterday + " 00:30:00.000") > 0);
		assertTrue(printed.indexOf("type 136 IOA 1003011 value 5.5 time " + yesterday + " 23:30:00.000") > 0);
		// The stored record's values are regrouped here: the 50 that comes before the currents in
		// the record is printed last.
		assertTrue(printed.indexOf("type 137 IOA 1003011 values 5.1 5.2 5.3 230.1 229.9 231.0 30.0 35.0 40.0 120.0 240.0 50.0 time " + now + " 01:00:00.000") > 0);
		// Journal code 122 at y + 40000 s, which is 11:06:40.
		assertTrue(printed.indexOf("type 144 IOA 1003011 event 122 time " + yesterday + " 11:06:40.000") > 0);
		// Today's tariff readings × 1000, for example 1195.25 kWh gives 1195250 Wh.
		assertTrue(printed.indexOf("type 141 IOA 1003011 values 2290500 1195250 1095250 0 0 time " + now + " 00:00:00.000") > 0);
		assertTrue(printed.indexOf("type 139 IOA 1003011 clock " + now) > 0);
		// the day's running readings in 0.1 kWh from its day-begin: 2280.5, then + 1.0, 2.5, 4.0
		assertTrue(printed.indexOf("type 37 IOA 1003011 value 22805 time " + yesterday + " 00:00:00.000\n"
				+ "type 37 IOA 1003011 value 22815 time " + yesterday + " 00:30:00.000\n"
				+ "type 37 IOA 1003011 value 22840 time " + yesterday + " 01:00:00.000\n"
				+ "type 37 IOA 1003011 value 22880 time " + yesterday + " 01:30:00.000") > 0);
		// an unknown station: no data, still the termination
		assertTrue(printed.indexOf("request interrogation:1003091:2\nActCon 101\nActTerm 101\nrequest sync\nActCon 103\nActTerm 103\n") > 0);
		// No sequence-number mismatch may appear anywhere in the exchange.
		assertTrue(printed.indexOf("sequence error") < 0);
		String log = Flash.logs();
		assertTrue(log.indexOf("Time synchronization. Date [" + Utils.DateToStr(today, "dd-mm-yyyy") + "].IOA [0]") > 0);
		assertTrue(log.indexOf("Read error") > 0);
		// The traffic summary follows the read error, and the completion line comes last.
		assertTrue(log.indexOf("Traffic: input = [") > log.indexOf("Read error"));
		assertTrue(log.indexOf("Iec104 task completed.") > log.indexOf("Traffic: input = ["));
	}

	@Test
	public void aMasterCallsTheListeningTask() throws Exception {
		int port = Flash.freePort();
		// Here the master dials, and IEC_MODE "1" makes the task wait for it.
		Iec104Master master = new Iec104Master("connect", "127.0.0.1:" + port, "1003", new String[] { "interrogation:1003010:2" });
		master.start();
		TaskRunner.RunTask(task(port, "1"), EnergoProTC65.logger);
		master.join(10000);
		assertTrue(master.printed().indexOf("type 37 IOA 1003011 value 2290500") > 0);
		assertTrue(master.printed().indexOf("ActTerm 101") > 0);
		assertTrue(Flash.logs().indexOf("Iec104 task completed.") > Flash.logs().indexOf("Client connected!"));
	}

	@Test
	public void aListeningTaskEndsOnItsStopTime() throws Exception {
		// With the stop time at 00:00 the listening task gives up without any client, so
		// "Connected" is never logged.
		TaskRunner.RunTask(task(Flash.freePort(), "1", "00:00"), EnergoProTC65.logger);
		String log = Flash.logs();
		assertTrue(log.indexOf("Iec104 task completed.") > log.indexOf("Waiting tcp/ip client..."));
		assertTrue(log.indexOf("Connected") < 0);
	}

	@Test
	public void framesAreTranslatedAndNumbered() {
		Iec104 iec = new Iec104();
		// C_AS_TB_1, COT 6, ASDU 10 03, IOA 1003011, command 13, CP56Time2a 2026-12-16 13:45:28.922
		byte[] f = { 0x68, 24, 10, 0, 6, 0, (byte) 0xA0, 1, 6, 0, 3, 0x10, 3, 0x4E, 0x0F, 13, 4, 0, 0x10, (byte) 0xFA, 0x70, 45, 13, 16, 12, 26 };
		// A complete frame translates to 0, and its CP56Time2a keeps the 922 ms.
		assertEquals(0, iec.Translate(f, 0, f.length));
		assertEquals(Utils.CreateDate(2026, 12, 16, 13, 45, 28) + 922, iec.iObjects[0].dt[0].getTime());
		// The IOA digits after 1003 split into "01" and then "1".
		assertEquals("01", iec.GetIoaNP(0));
		assertEquals("1", iec.GetIoaDR(0));
		assertEquals(3, iec.GetUserClass((byte) 0xA0, null));
		// The same frame cut to 6 bytes, and then altered in byte 11 and byte 6, gives the
		// distinct results 10, 24 and 8.
		assertEquals(10, iec.Translate(f, 0, 6));
		f[11] = 0x11;
		assertEquals(24, iec.Translate(f, 0, f.length));
		f[11] = 0x10;
		f[6] = 50;
		assertEquals(8, iec.Translate(f, 0, f.length));

		// the master's N(S) 5, N(R) 3 give N(S) 3, N(R) 6; after its S-frame N(R) stays
		int[] size = new int[1];
		// The control field carries each sequence number shifted left one bit. Bytes 10 and 6 read
		// as N(S) 5 and N(R) 3, and the reply writes 6 (N(S) 3) and 12 (N(R) 5 + 1 = 6).
		iec.MakePack(f, 0, (byte) 0xA0, (byte) 7, null, size);
		assertEquals(6, f[2]);
		assertEquals(12, f[4]);
		// An S-format frame (first control byte 1) with N(R) 4. After it N(S) advances to 4 (byte
		// 8), while N(R) stays 6 (byte 12).
		System.arraycopy(new byte[] { 0x68, 4, 1, 0, 8, 0 }, 0, f, 0, 6);
		iec.MakePack(f, 0, (byte) 0xA0, (byte) 5, null, size);
		assertEquals(8, f[2]);
		assertEquals(12, f[4]);

		assertEquals(0, iec.CheckConnectionTime(new Date(Utils.Now() - 60000)));
		// A connection opened 31 minutes ago yields 23 instead of the 0 given for one opened a
		// minute ago.
		assertEquals(23, iec.CheckConnectionTime(new Date(Utils.Now() - 31 * 60000)));
	}

	@Test
	public void longAndSegmentedFramesAreReadWholeAndDecoded() throws Exception {
		Iec104 iec = new Iec104();
		// an interval frame (M_ME, type 0x88): 1 record between max 100 and min 20, length byte 174
		byte[] f = new byte[176];
		f[0] = 0x68;
		f[1] = (byte) 174;
		f[6] = (byte) 0x88;
		f[10] = 3;
		f[11] = 0x10;
		f[15] = 1;
		System.arraycopy(Utils.floatToByteArray(100f), 0, f, 16, 4);
		System.arraycopy(Utils.floatToByteArray(20f), 0, f, 20, 4);
		// Hands out at most one byte per read, so ReadNum has to loop until the whole frame has
		// arrived.
		InputStream bytewise = new ByteArrayInputStream(f) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		byte[] data = new byte[255];
		int[] size = new int[1];
		assertEquals(0, iec.ReadNum(bytewise, data, size));
		// The length byte 174 is negative as a Java byte; the size 176 (174 plus the start and
		// length bytes) shows that it is read unsigned.
		assertEquals(176, size[0]);
		assertEquals(0, iec.Translate(data, 0, size[0]));
		assertEquals(100f, ((Float) iec.iObjects[0].value[1]).floatValue(), 0);
		assertEquals(20f, ((Float) iec.iObjects[0].value[2]).floatValue(), 0);
		assertEquals("Time request. Date [01-01-2026].IOA [1]",
				new RequestObject(AsduCmd.GET_TIME, new Date(Utils.CreateDate(2026, 1, 1, 0, 0, 0)), new short[] { 1, 0, 0 }).toString());
	}

	@Test
	public void dayBeginReadingsFollowTheirZoneAndDate() {
		Date at = new Date();
		assertEquals(0, DBTable.GetDayBegin(33445566, "1", new Date(today), at, 5), 0);
		assertEquals(1195.25, DBTable.GetDayBegin(33445566, "1", new Date(today), at, 2), 1e-9);
		// a reading after the asked time: zone 1 less the half hours between (2.5 + 4 + 5.5), others 0
		Date late = new Date(today - 2 * 3600000L);
		assertEquals(2290.5 - 12.0, DBTable.GetDayBegin(33445566, "1", late, at, 1), 1e-9);
		assertEquals(0, DBTable.GetDayBegin(33445566, "1", late, at, 2), 0);
		// the latest reading, and its date handed back
		assertEquals(2290.5, DBTable.GetDayBegin(33445566, "1", new Date(Long.MAX_VALUE), at, 1), 1e-9);
		assertEquals(today, at.getTime());
		assertEquals(-1, DBTable.GetDayBegin(33445566, "1", new Date(today + DAY), at, 1), 0);
		assertEquals(-1, DBTable.GetDayBegin(33445566, "2", new Date(today), at, 1), 0);
	}
}
