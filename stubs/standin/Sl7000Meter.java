/*
 * Stand-in for an SL7000 electricity meter on a serial line (DLMS/COSEM over HDLC), written from
 * the requests and the parsing of jaldeLia.tasks.meters.M_SL7000: it listens on a loopback TCP port
 * (where the setting standin.comm.COMn of the meter's COM port points) and answers HDLC frames
 * (flags 7E, format A0 or A8 for a segment with more to follow, client and server addresses,
 * control, HCS and FCS) addressed to it: SNRM and DISC with UA, RR with the next segment or RR, the
 * association request with its response (the password compared with the data file's; a wrong one
 * leaves every GET with an exception response), and GET requests by OBIS name with the values of
 * the data file (stubs/sl7000.properties): serial, clock, profile interval, channels and record
 * range, the load profile of a day (by the date range of the request), current registers,
 * the daily historical sets, the event log and instant values.
 *
 *   java -cp target/classes standin.Sl7000Meter stubs/sl7000.properties 4007
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

public class Sl7000Meter extends SerialMeter {

	private static final int MAX_INFO = 200;
	private static final long SLOT = 1800000L, DAY = 86400000L;

	private int ns, nr;
	private boolean associated;
	/** what is still to be sent of the last answer */
	private byte[] pending = new byte[0];

	public Sl7000Meter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new Sl7000Meter(args[0], Integer.parseInt(args[1])).join();
	}

	/** HDLC FCS-16: reflected polynomial 0x8408, complemented */
	static int fcs(byte[] b, int from, int to) {
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return crc ^ 0xFFFF;
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0)
				return;
			int format = in.read();
			if (b != 0x7E || format == 0x7E || format < 0)
				continue;
			byte[] f = new byte[in.read()];
			f[0] = (byte) format;
			f[1] = (byte) f.length;
			for (int i = 2; i < f.length; i++)
				f[i] = (byte) in.read();
			in.read(); // closing flag
			int end = f.length - 2, control = f[7] & 0xFF;
			int address = Integer.parseInt(data.getProperty("address")) * 2 + 1;
			if (fcs(f, 0, end) != ((f[end] & 0xFF) | (f[end + 1] & 0xFF) << 8) || f[4] != (byte) ((address >> 8) << 1)
					|| f[5] != (byte) address)
				continue; // a broken frame, or one for another meter
			if (control == 0x93 || control == 0x53) {
				ns = nr = 0;
				associated = false;
				send(out, f, 0x73, new byte[0], 0xA0);
			} else if ((control & 1) == 0) {
				nr = ((control >> 1) + 1) & 7;
				byte[] info = new byte[f.length - 12];
				System.arraycopy(f, 10, info, 0, info.length);
				pending = answer(info);
				next(out, f);
			} else if (pending.length > 0) {
				next(out, f);
			} else
				send(out, f, (nr << 5) | 0x11, new byte[0], 0xA0);
		}
	}

	/** the next segment of the pending answer as an I-frame */
	private void next(OutputStream out, byte[] request) throws IOException {
		int n = Math.min(MAX_INFO, pending.length);
		byte[] info = new byte[n], rest = new byte[pending.length - n];
		System.arraycopy(pending, 0, info, 0, n);
		System.arraycopy(pending, n, rest, 0, rest.length);
		pending = rest;
		send(out, request, (nr << 5) | 0x10 | (ns << 1), info, rest.length > 0 ? 0xA8 : 0xA0);
		ns = (ns + 1) & 7;
	}

	/** a frame to the client (address 03) from the server address of the request */
	private static void send(OutputStream out, byte[] request, int control, byte[] info, int format) throws IOException {
		int len = 8 + (info.length > 0 ? 2 + info.length : 0) + 2;
		byte[] f = new byte[len + 2];
		f[0] = 0x7E;
		f[1] = (byte) format;
		f[2] = (byte) len;
		f[3] = 3;
		System.arraycopy(request, 2, f, 4, 4);
		f[8] = (byte) control;
		if (info.length > 0) {
			int hcs = fcs(f, 1, 9);
			f[9] = (byte) hcs;
			f[10] = (byte) (hcs >> 8);
			System.arraycopy(info, 0, f, 11, info.length);
		}
		int crc = fcs(f, 1, len - 1);
		f[len - 1] = (byte) crc;
		f[len] = (byte) (crc >> 8);
		f[len + 1] = 0x7E;
		out.write(f);
		out.flush();
	}

	/** the APDU answering an association or GET request */
	private byte[] answer(byte[] info) throws IOException {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		if (info[3] == 0x60) {
			String password = new String(info, 33, 8, "ISO-8859-1").trim();
			associated = password.equals(data.getProperty("password"));
			a.write(new byte[] { (byte) 0xE6, (byte) 0xE7, 0, 0x61, 0x29, (byte) 0xA1, 9, 6, 7, 0x60, (byte) 0x85, 0x74, 5, 8, 1, 1, (byte) 0xA2, 3, 2, 1,
					(byte) (associated ? 0 : 1), (byte) 0xA3, 5, (byte) 0xA1, 3, 2, 1, (byte) (associated ? 0 : 13), (byte) 0xBE, 0x10, 4, 0x0E, 8, 0, 6,
					0x5F, 0x1F, 4, 0, 0, 0x18, 0x1D, 1, 0, 0, 7 });
			return a.toByteArray();
		}
		if (!associated || info[3] != (byte) 0xC0)
			return new byte[] { (byte) 0xE6, (byte) 0xE7, 0, (byte) 0xD8, 1, 1 };
		a.write(new byte[] { (byte) 0xE6, (byte) 0xE7, 0, (byte) 0xC4, 1, info[5], 0 });
		String obis = "";
		for (int i = 8; i < 14; i++)
			obis += (i > 8 ? "." : "") + (info[i] & 0xFF);
		if (obis.equals("0.0.96.1.255.255")) {
			String serial = data.getProperty("serial");
			a.write(0x0A);
			a.write(serial.length());
			a.write(serial.getBytes());
		} else if (obis.equals("0.0.1.0.0.255"))
			dateTime(a, now());
		else if (obis.equals("0.0.136.0.1.255"))
			a.write(new byte[] { 0x12, 0, 30 });
		else if (obis.equals("0.0.99.128.1.255")) {
			a.write(new byte[] { 1, 4 });
			for (int ch = 1; ch <= 4; ch++)
				a.write(new byte[] { 2, 3, 9, 6, 1, 1, (byte) ch, 29, 0, (byte) 0xFF, 0x0F, 0, 0x16, 0x1E });
			dateTime(a, profileStart());
			dateTime(a, lastSlot());
		} else if (obis.equals("0.0.99.1.0.255"))
			profile(a, date(info, 22), date(info, 36));
		else if (obis.equals("255.255.98.133.2.255") || obis.equals("255.255.98.133.1.255")) {
			boolean tariffs = obis.equals("255.255.98.133.1.255");
			a.write(new byte[] { 1, (byte) (tariffs ? 12 : 4) });
			for (int dr = 1; dr <= 4; dr++)
				for (int z = tariffs ? 1 : 0; z <= (tariffs ? 3 : 0); z++) {
					register(a, new int[] { 1, 1, dr, 8, z, 255 }, values("current." + dr)[z], 0);
					if (tariffs)
						a.write(new byte[] { 0x11, 0 });
				}
		} else if (obis.equals("0.0.0.1.1.255")) {
			a.write(new byte[] { 2, 2, 9, 6, 0, 0, 0, 1, 1, (byte) 0xFF, 0x11 });
			a.write(Integer.parseInt(data.getProperty("sets")));
		} else if (obis.startsWith("0.1.98.1.0.")) {
			int sets = (info[13] & 0xFF) - 100;
			a.write(new byte[] { 1, (byte) sets });
			for (int k = sets - 1; k >= 0; k--)
				set(a, k);
		} else if (obis.equals("0.0.99.98.0.255"))
			events(a);
		else if (obis.equals("1.1.14.7.0.255") || obis.startsWith("1.1.98.128.")) {
			int n = 0;
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (Enumeration e = data.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (!name.startsWith("1.1.") || obis.startsWith("1.1.14") && !name.equals(obis))
					continue;
				String v = data.getProperty(name).trim();
				int decimals = v.indexOf('.') < 0 ? 0 : v.length() - v.indexOf('.') - 1;
				String[] o = name.split("\\.");
				int[] code = new int[6];
				for (int i = 0; i < 6; i++)
					code[i] = Integer.parseInt(o[i]);
				register(list, code, Long.parseLong(v.replace(".", "")), -decimals);
				n++;
			}
			if (obis.startsWith("1.1.98.128."))
				a.write(new byte[] { 1, (byte) n });
			a.write(list.toByteArray());
		} else
			a.write(new byte[] { 1, 0 });
		return a.toByteArray();
	}

	/** a register: name, double-long-unsigned value, scaler and unit (Wh) */
	private static void register(ByteArrayOutputStream a, int[] obis, long value, int scale) {
		a.write(2);
		a.write(3);
		a.write(9);
		a.write(6);
		for (int i = 0; i < 6; i++)
			a.write(obis[i]);
		a.write(6);
		for (int i = 3; i >= 0; i--)
			a.write((int) (value >> (8 * i)));
		a.write(new byte[] { 2, 2, 0x0F, (byte) scale, 0x16, 0x1E }, 0, 6);
	}

	/** the daily historical set of k days before today: its date, then the registers */
	private void set(ByteArrayOutputStream a, int k) throws IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		register(s, new int[] { 1, 0, 98, 134, 1, 255 }, k, 0);
		s.write(new byte[] { 9, 6, 0, 0, 1, 0, 0, (byte) 0xFF, 0x11, 0 });
		dateTime(s, midnight() - k * DAY);
		int elements = 7;
		for (int dr = 1; dr <= 4; dr++) {
			long[] day = values("autoread." + dr), daily = values("daily." + dr);
			for (int z = 0; z < 4; z++, elements += 4)
				register(s, new int[] { 1, 1, dr, 8, z, 255 }, day[z] - k * daily[z], 0);
		}
		// the set's other registers (maximum demands) read zero
		for (int e = 0; elements < 410; e++, elements += 4)
			register(s, new int[] { 1, 1, 1 + e % 4, 6, e / 4, 255 }, 0, 0);
		a.write(s.toByteArray());
	}

	/** the events, newest first: type, parameter, a status and the time */
	private void events(ByteArrayOutputStream a) throws IOException {
		String[] events = data.getProperty("events").split(",");
		a.write(new byte[] { 1, (byte) events.length });
		for (int i = 0; i < events.length; i++) {
			String[] ev = events[i].trim().split("[ :]");
			a.write(new byte[] { 2, 4, 0x11, (byte) Integer.parseInt(ev[3]), 0x11, (byte) Integer.parseInt(ev[4]), 0x11, 0 });
			dateTime(a, eventTime(ev));
		}
	}

	/**
	 * the half hours from the day of from up to the day of to that the meter has recorded: the
	 * first with its time (and a clock status), the others with none, then status, two scaler
	 * fields and a value (Wh) per channel
	 */
	private void profile(ByteArrayOutputStream a, long from, long to) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		int n = 0;
		for (long t = Math.max(from, profileStart()); t < to && t <= lastSlot(); t += SLOT, n++) {
			int slot = halfHour(t);
			records.write(new byte[] { 2, (byte) (n == 0 ? 9 : 8) });
			if (n == 0) {
				dateTime(records, t);
				records.write(new byte[] { 0x11, 0 });
			} else
				records.write(0);
			records.write(new byte[] { 0x11, 0, 0x11, 0, 0x11, 0 });
			for (int ch = 1; ch <= 4; ch++) {
				long[] v = values("profile." + ch);
				records.write(6);
				for (int i = 3; i >= 0; i--)
					records.write((int) (v[slot % v.length] >> (8 * i)));
			}
		}
		a.write(new byte[] { 1, (byte) n });
		a.write(records.toByteArray());
	}

	private long profileStart() {
		return midnight() - DAY * Integer.parseInt(data.getProperty("profile.days"));
	}

	/** the start of the last whole half hour of the meter's clock */
	private long lastSlot() {
		return now() - now() % SLOT - SLOT;
	}

	/** octet-string date-time: year, month, day, weekday, hour, minute, second, hundredths, deviation, status */
	private static void dateTime(ByteArrayOutputStream a, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		a.write(new byte[] { 9, 12, (byte) (c.get(Calendar.YEAR) >> 8), (byte) c.get(Calendar.YEAR), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), (byte) c.get(Calendar.HOUR_OF_DAY),
				(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), 0, (byte) 0x80, 0, 0 }, 0, 14);
	}

	/** the day of a date-time in a request */
	private static long date(byte[] b, int at) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set((b[at] & 0xFF) << 8 | b[at + 1] & 0xFF, b[at + 2] - 1, b[at + 3]);
		return c.getTimeInMillis();
	}
}
