package jaldeLia.tasks.meters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.TableRecord;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;

/** Test helper: a fresh device behind the licence, meters and a polling task in its tables. */
public class Meters {

	/** a fresh device; COM1 goes to the returned free loopback port, nothing listens behind COM2 */
	public static int device() throws Exception {
		Flash.fresh();
		new EnergoProTC65();
		EnergoProTC65.LicenseType = 65535;
		int port = Flash.freePort();
		System.setProperty("standin.comm.COM1", "127.0.0.1:" + port);
		System.setProperty("standin.comm.COM2", "127.0.0.1:" + Flash.freePort());
		return port;
	}

	static void add(String table, TableRecord r) throws Exception {
		DBTable.openTable(table);
		DBTable.addRecord(r.toArray());
		DBTable.closeTable();
	}

	/** a copy of a stand-in's data file with some of its lines replaced, e.g. "serial=1234567\n" */
	public static String data(String file, String lines) throws Exception {
		File copy = File.createTempFile("meter", ".properties");
		FileOutputStream out = new FileOutputStream(copy);
		out.write(Flash.read(new File(file)).getBytes("ISO-8859-1"));
		out.write(("\n" + lines).getBytes());
		out.close();
		return copy.getPath();
	}

	/** a time after the season flag 2 (UTC) in a line of the driver gets the zone's offset, after 0 none */
	static void assertUtcFlag(Object driver, String tag) throws Exception {
		Method at = driver.getClass().getDeclaredMethod("BufToDateTime", String.class, int.class);
		at.setAccessible(true);
		long time = Utils.CreateDate(2026, 12, 1, 10, 0, 0);
		assertEquals(time + Utils.GetUTCOffset(time), at.invoke(driver, tag + "(2261201100000)", 5));
		assertEquals(time, at.invoke(driver, tag + "(0261201100000)", 5));
	}

	/** the loopback port of COM1 */
	public static int com1() {
		return Integer.parseInt(System.getProperty("standin.comm.COM1").split(":")[1]);
	}

	/** a type-1 task polling the listed meters {serial, COM port} of the given type */
	public static t_task pollingTask(int type, String[][] meters) throws Exception {
		for (int i = 0; i < meters.length; i++) {
			t_meter m = new t_meter();
			m.SetFields(new String[] { meters[i][0], "0", String.valueOf(type), meters[i][1], "9600", "1", "0" });
			add("t_meters", m);
			t_taskParam p = new t_taskParam();
			p.SetFields(new String[] { "1", "METER_SN", meters[i][0] });
			add("t_taskParam", p);
		}
		t_task t = new t_task();
		t.SetFields(new String[] { "1", "1", "1", "00:00", "23:59", "3600", "" });
		add("t_task", t);
		return (t_task) DBTable.ReadToVector(new t_task(), null, null).elementAt(0);
	}

	/**
	 * the current registers, the latest reset and the profile of the data files of the ZMD, LZQJ
	 * and ISKRA stand-ins, as their drivers store them: kW over half an hour, 2, 5, 8, 11 kW give
	 * 1, 2.5, 4, 5.5 kWh
	 */
	static void assertRegistersAndProfile(String sn) {
		d_autoread cur = (d_autoread) DBTable.ReadToVector(new d_autoread(), "dr=1&tp=1", "d_au_" + sn).elementAt(0);
		assertEquals(2300.75, cur.zn1, 1e-9);
		assertEquals(1200.5, cur.zn2, 1e-9);
		d_autoread reset = (d_autoread) DBTable.ReadToVector(new d_autoread(), "dr=3&tp=0", "d_au_" + sn).lastElement();
		assertEquals(770.0, reset.zn1, 1e-9);
		assertEquals(90.0, reset.zn4, 1e-9);
		Vector gr = DBTable.ReadToVector(new d_gr(), "dr=1", "d_gr_" + sn);
		assertTrue(gr.size() > 7 * 48);
		for (int i = 0; i < gr.size(); i++) {
			d_gr g = (d_gr) gr.elementAt(i);
			assertEquals(new double[] { 1.0, 2.5, 4.0, 5.5 }[(g.ind - 1) % 4], g.val, 1e-9);
		}
	}
}
