/*
 * Stand-in for an LZQM electricity meter on a serial line, written from the requests and the
 * parsing of jaldeLia.tasks.meters.M_LZQM: it listens on a loopback TCP port (where the setting
 * standin.comm.COMn of the meter's COM port points) and answers the driver's 14-byte requests
 * (time and ratios 0x90, current registers 0x08, day-start registers 0x06, half-hour profile
 * 0x02..0x05 by days back) with frames of length byte, serial, data and CRC-16. The values come
 * from a data file (stubs/lzqm.properties).
 *
 *   java -cp target/classes standin.LzqmMeter stubs/lzqm.properties 4001
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class LzqmMeter extends SerialMeter {

	public LzqmMeter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new LzqmMeter(args[0], Integer.parseInt(args[1])).join();
	}

	static int crc16(byte[] b, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		byte[] request = new byte[14];
		while (true) {
			for (int i = 0; i < 14; i++) {
				int b = in.read();
				if (b < 0)
					return;
				request[i] = (byte) b;
			}
			int crc = crc16(request, 12);
			if (request[0] != 14 || (request[12] & 0xFF) != (crc & 0xFF) || (request[13] & 0xFF) != (crc >>> 8)
					|| !bcd(data.getProperty("serial"), 6).equals(hex(request, 1, 6)))
				continue; // not a request for this meter
			byte[] answer = answer(request[9] & 0xFF, request);
			if (answer == null)
				continue;
			byte[] frame = new byte[answer.length + 11];
			frame[0] = (byte) frame.length;
			System.arraycopy(request, 1, frame, 1, 8);
			System.arraycopy(answer, 0, frame, 9, answer.length);
			crc = crc16(frame, frame.length - 2);
			frame[frame.length - 2] = (byte) crc;
			frame[frame.length - 1] = (byte) (crc >>> 8);
			out.write(frame);
			out.flush();
		}
	}

	/** the meter's clock as a packed date, low byte first, at a[at] */
	protected void putClock(byte[] a, int at, long ago) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now() - ago);
		int packed = ((c.get(Calendar.YEAR) - 2000) << 25) | ((c.get(Calendar.MONTH) + 1) << 21)
				| (c.get(Calendar.DAY_OF_MONTH) << 16) | (c.get(Calendar.HOUR_OF_DAY) << 11)
				| (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
		for (int i = 0; i < 4; i++)
			a[at + i] = (byte) (packed >>> (8 * i));
	}

	/** the data of the answer to a request, from the data file; null: no answer */
	protected byte[] answer(int command, byte[] request) {
		switch (command) {
		case 0x90: {
			byte[] a = new byte[14];
			putClock(a, 0, 0);
			putBcd(a, 9, Integer.parseInt(data.getProperty("ku")), 2);
			putBcd(a, 11, Integer.parseInt(data.getProperty("ki")), 2);
			return a;
		}
		case 0x08: {
			byte[] a = new byte[1 + 16 * 6];
			for (int dr = 1; dr <= 4; dr++) {
				String[] zones = data.getProperty("current." + dr).split(",");
				for (int j = 0; j < 3; j++) // six BCD bytes, low digits first
					for (long v = Long.parseLong(zones[j].trim()), k = 0; k < 6; k++, v /= 100)
						a[1 + 6 * (4 * (dr - 1) + j) + (int) k] = (byte) (((v % 100 / 10) << 4) | (v % 10));
			}
			return a;
		}
		case 0x06: {
			byte[] a = new byte[1 + 16 * 3];
			for (int dr = 1; dr <= 4; dr++) {
				String[] zones = data.getProperty("daystart." + dr).split(",");
				for (int j = 0; j < 3; j++) // three bytes, low byte first
					for (int v = Integer.parseInt(zones[j].trim()), k = 0; k < 3; k++)
						a[1 + 3 * (4 * (dr - 1) + j) + k] = (byte) (v >>> (8 * k));
			}
			return a;
		}
		case 0x02:
		case 0x03:
		case 0x04:
		case 0x05: {
			String[] values = data.getProperty("profile." + (command - 1)).split(",");
			byte[] a = new byte[1 + 48 * 2];
			a[0] = request[10];
			for (int i = 0; i < 48; i++) {
				int v = Integer.parseInt(values[i % values.length].trim());
				a[1 + 2 * i] = (byte) v;
				a[2 + 2 * i] = (byte) (v >>> 8);
			}
			return a;
		}
		}
		return null;
	}

	/** the serial as the driver sends it: digit pairs from the right, zero-filled to len bytes */
	private static String bcd(String digits, int len) {
		StringBuffer s = new StringBuffer();
		for (int i = digits.length(); i > 0; i -= 2)
			s.append(i >= 2 ? digits.substring(i - 2, i) : "0" + digits.substring(0, 1));
		while (s.length() < 2 * len)
			s.append("00");
		return s.toString();
	}

	private static String hex(byte[] b, int from, int len) {
		StringBuffer s = new StringBuffer();
		for (int i = from; i < from + len; i++)
			s.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
		return s.toString();
	}

	/** value as BCD digits, high digits first, in len bytes */
	private static void putBcd(byte[] b, int at, int value, int len) {
		for (int i = len - 1; i >= 0; i--, value /= 100)
			b[at + i] = (byte) (((value % 100 / 10) << 4) | (value % 10));
	}
}
