/*
 * Stand-in for a 1140 electricity meter on a serial line, written from the requests and the
 * parsing of jaldeLia.tasks.meters.M_1140: it listens on a loopback TCP port (where the setting
 * standin.comm.COMn of the meter's COM port points) and answers the sign-on "/?..!" with its
 * identification and ACK 0 5 6 with P0, then SOH command STX address(argument) ETX BCC frames:
 * R1 reads (channel config 777001, clock 861001, last autoread 543008, tariff config 543005,
 * profile pack counts 554001/551001, profile packs 550nnn as hex), W1 writes of the profile window
 * 554001 (dates) and 551001 (days), and RD reads of binary packs (current registers 507000, tariff
 * registers 508000, instant values 606000, autoreads 543001, profile 550001). B0 ends the session.
 * The values come from a data file (stubs/m1140.properties).
 *
 *   java -cp target/classes standin.M1140Meter stubs/m1140.properties 4006
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class M1140Meter extends SerialMeter {

	private static final int SOH = 1, STX = 2, ETX = 3, ACK = 6, NAK = 0x15;
	private static final long SLOT = 1800000L, DAY = 86400000L;

	/** the profile records that the last W1 554001/551001 selected, and its R1 and RD pack counts */
	private byte[] profile = new byte[0];
	private int packsR1, packsRD;

	public M1140Meter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new M1140Meter(args[0], Integer.parseInt(args[1])).join();
	}

	private static String readUntil(InputStream in, int end) throws IOException {
		StringBuffer s = new StringBuffer();
		for (int b = in.read(); b != end; b = in.read()) {
			if (b < 0)
				throw new IOException("closed");
			s.append((char) b);
		}
		return s.toString();
	}

	/** XOR of the chars after SOH or STX, 7 bits */
	private static int bcc(String s) {
		int k = 0;
		for (int i = 0; i < s.length(); i++)
			k ^= s.charAt(i);
		return k & 0x7F;
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		boolean session = false;
		while (true) {
			int first = in.read();
			if (first < 0)
				return;
			if (first == '/') {
				readUntil(in, '\n');
				out.write(("/STD5\\@1140-" + data.getProperty("serial") + "\r\n").getBytes("ISO-8859-1"));
			} else if (first == ACK) {
				readUntil(in, '\n');
				session = true;
				String p0 = "P0" + (char) STX + "(" + data.getProperty("serial") + ")" + (char) ETX;
				out.write(((char) SOH + p0 + (char) bcc(p0)).getBytes("ISO-8859-1"));
			} else if (first == SOH) {
				String frame = readUntil(in, ETX) + (char) ETX;
				if (in.read() != bcc(frame)) {
					out.write(NAK);
				} else if (frame.startsWith("B0")) {
					session = false;
				} else if (session) {
					int open = frame.indexOf('('), close = frame.indexOf(')');
					byte[] answer = open != 9 || close < open ? null
							: answer(frame.substring(0, 2), frame.substring(3, 9), frame.substring(open + 1, close));
					out.write(answer == null ? new byte[] { NAK } : answer);
				}
			}
			out.flush();
		}
	}

	private byte[] answer(String command, String address, String argument) throws IOException {
		if (command.equals("R1")) {
			String hex;
			if (address.equals("777001"))
				hex = data.getProperty("channels");
			else if (address.equals("861001"))
				hex = clock();
			else if (address.equals("543008"))
				hex = "0000000000" + secondsHex(midnight());
			else if (address.equals("543005"))
				hex = hex(config());
			else if (address.equals("554001") || address.equals("551001"))
				hex = hex4(packsR1) + hex4(packsRD);
			else if (address.startsWith("550")) {
				int pack = Integer.parseInt(address.substring(3), 16) - 1;
				byte[] b = new byte[64];
				System.arraycopy(padded(64), pack * 64, b, 0, 64);
				hex = hex(b);
			} else
				return null;
			int len = Integer.parseInt(argument, 16) * 2;
			while (hex.length() < len)
				hex += "00";
			String body = "(" + hex.substring(0, len) + ")" + (char) ETX;
			return ((char) STX + body + (char) bcc(body)).getBytes("ISO-8859-1");
		}
		if (command.equals("W1")) {
			long start = midnight() - DAY * Integer.parseInt(data.getProperty("profile.days"));
			if (address.equals("554001")) {
				long from = 1000L * Long.parseLong(reverse(argument.substring(0, 8)), 16);
				boolean kept = from >= start;
				profile = kept ? profile(from - from % SLOT) : new byte[0];
				packsR1 = 0;
				packsRD = (profile.length + 255) / 256;
			} else if (address.equals("551001")) {
				profile = profile(Math.max(start, midnight() - DAY * (Integer.parseInt(argument.substring(0, 2), 16) - 1)));
				packsR1 = (profile.length + 63) / 64;
				packsRD = 0;
			} else
				return null;
			return new byte[] { ACK };
		}
		if (!command.equals("RD"))
			return null;
		int count = Integer.parseInt(argument, 16);
		if (address.equals("507000"))
			return pack(1, registers(values("current"), 0), 128);
		if (address.equals("508000"))
			return pack(1, registers(values("current"), 4), 64);
		if (address.equals("606000"))
			return pack(1, instant(), 92);
		ByteArrayOutputStream packs = new ByteArrayOutputStream();
		if (address.equals("543001")) {
			// two packs an autoread, the newest first: registers, tariff registers at 0x80, tariff
			// config at 0x100, the time at 256 + 197
			long[] latest = values("autoread"), daily = values("daily");
			for (int k = 0; k < count / 2; k++) {
				long[] v = new long[latest.length];
				for (int i = 0; i < v.length; i++)
					v[i] = latest[i] - k * daily[i];
				byte[] a = new byte[512];
				System.arraycopy(registers(v, 0), 0, a, 0, 128);
				System.arraycopy(registers(v, 4), 0, a, 0x80, 64);
				System.arraycopy(config(), 0, a, 0x100, 8);
				putSeconds(a, 256 + 197, midnight() - k * DAY);
				packs.write(pack(2 * k + 1, a, 256));
				byte[] second = new byte[256];
				System.arraycopy(a, 256, second, 0, 256);
				packs.write(pack(2 * k + 2, second, 256));
			}
			return packs.toByteArray();
		}
		if (address.equals("550001")) {
			byte[] p = padded(256);
			for (int k = 0; k < count && k * 256 < p.length; k++) {
				byte[] b = new byte[256];
				System.arraycopy(p, k * 256, b, 0, 256);
				packs.write(pack(k + 1, b, 256));
			}
			return packs.toByteArray();
		}
		return null;
	}

	/** STX, the pack number in 3 hex digits, the payload, ETX and the payload's 16-bit sum */
	private static byte[] pack(int number, byte[] payload, int size) {
		byte[] p = new byte[size + 7];
		p[0] = STX;
		System.arraycopy(hex4(number).substring(1).getBytes(), 0, p, 1, 3);
		System.arraycopy(payload, 0, p, 4, Math.min(size, payload.length));
		int sum = 0;
		for (int i = 4; i < size + 4; i++)
			sum += p[i] & 0xFF;
		p[size + 4] = ETX;
		p[size + 5] = (byte) (sum >> 8);
		p[size + 6] = (byte) sum;
		return p;
	}

	/**
	 * energy registers of 8 bytes, 16 BCD digits of mWh low byte first: from the Wh values
	 * (codes 0, 1, 14, 15 first, then the 8 tariff registers) at their codes, or from the tariff
	 * registers on (first = 4)
	 */
	private byte[] registers(long[] wh, int first) {
		byte[] a = new byte[128];
		int[] codes = { 0, 1, 14, 15 };
		for (int r = first; r < wh.length && r < first + (first == 0 ? 4 : 8); r++) {
			int at = 8 * (first == 0 ? codes[r] : r - first);
			for (long v = wh[r] * 1000, k = 0; k < 8; k++, v /= 100)
				a[at + (int) k] = (byte) (((v % 100 / 10) << 4) | (v % 10));
		}
		return a;
	}

	private byte[] config() {
		String[] s = data.getProperty("tariffs").split(",");
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) Integer.parseInt(s[i].trim());
		return b;
	}

	/** currents, frequency, voltages and angles, tenths in 16 bits, at the driver's offsets */
	private byte[] instant() {
		byte[] a = new byte[92];
		String[][] v = { data.getProperty("instant.i").split(","), { data.getProperty("instant.f") },
				data.getProperty("instant.u").split(","), data.getProperty("instant.angle").split(",") };
		int[][] at = { { 54, 58, 62 }, { 66 }, { 68, 70, 72 }, { 84, 88, 92 } };
		for (int i = 0; i < at.length; i++)
			for (int j = 0; j < at[i].length; j++) {
				int tenths = (int) Math.round(Double.parseDouble(v[i][j].trim()) * 10);
				a[at[i][j] - 4] = (byte) (tenths >> 8);
				a[at[i][j] - 3] = (byte) tenths;
			}
		return a;
	}

	/**
	 * the profile records from the half-hour at from to the last whole one: E4 with the time and the
	 * channel config, then a record (tag 0, 3 bytes a channel) for each half-hour, each event of
	 * the data file before the half-hour it falls in, and FF
	 */
	private byte[] profile(long from) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		int channels = Integer.parseInt(data.getProperty("channels"), 16);
		byte[] head = new byte[8];
		head[0] = (byte) 0xE4;
		putSeconds(head, 1, from);
		head[5] = (byte) (channels >> 8);
		head[6] = (byte) channels;
		s.write(head, 0, 8);
		String[] events = data.getProperty("events").split(",");
		long[] times = new long[events.length];
		for (int e = 0; e < events.length; e++)
			times[e] = eventTime(events[e].trim().split("[ :]"));
		for (long t = from; t + SLOT <= now(); t += SLOT) {
			for (int e = 0; e < events.length; e++)
				if (times[e] >= t && times[e] < t + SLOT) {
					byte[] r = new byte[5];
					r[0] = (byte) Integer.parseInt(events[e].trim().split(" ")[2], 16);
					putSeconds(r, 1, times[e]);
					s.write(r, 0, 5);
				}
			int slot = halfHour(t);
			s.write(0);
			int[] bits = { 0x0001, 0x0002, 0x4000, 0x8000 };
			for (int ch = 0; ch < 4; ch++)
				if ((channels & bits[ch]) != 0) {
					String[] v = data.getProperty("profile." + (ch + 1)).split(",");
					s.write(bcd3(Double.parseDouble(v[slot % v.length].trim())), 0, 3);
				}
		}
		s.write(0xFF);
		return s.toByteArray();
	}

	/** the profile padded with FF to whole packs */
	private byte[] padded(int size) {
		byte[] p = new byte[(profile.length + size - 1) / size * size];
		Arrays.fill(p, (byte) 0xFF);
		System.arraycopy(profile, 0, p, 0, profile.length);
		return p;
	}

	/** six digits: a mantissa of five and the power of ten plus 6 */
	private static byte[] bcd3(double value) {
		int power = 0;
		while (Math.round(value * Math.pow(10, 6 - power)) >= 100000)
			power++;
		String d = String.valueOf(100000 + Math.round(value * Math.pow(10, 6 - power))).substring(1) + power;
		byte[] b = new byte[3];
		for (int i = 0; i < 3; i++)
			b[i] = (byte) Integer.parseInt(d.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** seconds since 1970 of the meter's own clock (the driver adds the zone's raw offset), low byte first */
	private static void putSeconds(byte[] b, int at, long time) {
		long s = (time - TimeZone.getDefault().getRawOffset()) / 1000;
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (s >> (8 * i));
	}

	/** seconds since 1970 as 8 hex digits, low byte first */
	private static String secondsHex(long time) {
		return reverse(Long.toString(0x100000000L + time / 1000, 16).substring(1));
	}

	private static String reverse(String hex8) {
		return hex8.substring(6, 8) + hex8.substring(4, 6) + hex8.substring(2, 4) + hex8.substring(0, 2);
	}

	/** the clock: second, minute, hour, day, month, day of week, year as BCD bytes */
	private String clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		int[] f = { c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_WEEK),
				c.get(Calendar.YEAR) % 100 };
		String s = "";
		for (int i = 0; i < f.length; i++)
			s += f[i] / 10 + "" + f[i] % 10;
		return s;
	}

	private static String hex4(int v) {
		return Integer.toHexString(0x10000 | v).substring(1).toUpperCase();
	}

	private static String hex(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1).toUpperCase());
		return s.toString();
	}
}
