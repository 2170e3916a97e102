/*
 * Stand-in for an EPQS electricity meter on a serial line, written from the requests and the
 * parsing of jaldeLia.tasks.meters.M_EPQS: the same framing as standin.LzqmMeter, answering the
 * time (0x90), month-end and current registers (0x20), day-start registers (0x31), half-hour
 * profile (24..29), instant values (0x70) and the event journal (0x50) from a data file
 * (stubs/epqs.properties).
 *
 *   java -cp target/classes standin.EpqsMeter stubs/epqs.properties 4002
 */
package standin;

import java.io.IOException;

public class EpqsMeter extends LzqmMeter {

	public EpqsMeter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new EpqsMeter(args[0], Integer.parseInt(args[1])).join();
	}

	/** multiplier (in bytes 4 and 5 of six), decimal point and unit char of a scale "m,p,u" at a[at] */
	private static void putScale(byte[] a, int at, String scale) {
		String[] s = scale.split(",");
		int multiplier = Integer.parseInt(s[0].trim());
		a[at + 4] = (byte) multiplier;
		a[at + 5] = (byte) (multiplier >>> 8);
		a[at + 6] = (byte) Integer.parseInt(s[1].trim());
		a[at + 7] = (byte) s[2].trim().charAt(0);
	}

	protected byte[] answer(int command, byte[] request) {
		int index1 = request[11] & 0xFF;
		switch (command) {
		case 0x90: {
			byte[] a = new byte[4];
			putClock(a, 0, 0);
			return a;
		}
		case 0x20:
		case 0x31: {
			// index1: months back * 8 + channel - 1
			int channel = index1 % 8 + 1;
			String name = command == 0x31 ? "daystart." : index1 / 8 == 0 ? "current." : "month.";
			long[] tariffs = values(name + channel);
			byte[] a = new byte[15 + 4 * tariffs.length];
			putClock(a, 0, 0);
			a[4] = (byte) tariffs.length;
			putScale(a, 7, data.getProperty("energy.scale"));
			for (int t = 0; t < tariffs.length; t++)
				for (int k = 0; k < 4; k++)
					a[15 + 4 * t + k] = (byte) (tariffs[t] >>> (8 * k));
			return a;
		}
		case 24: case 25: case 26: case 27: case 28: case 29: {
			long[] profile = values("profile." + (command - 23));
			int interval = Integer.parseInt(data.getProperty("profile.interval"));
			byte[] a = new byte[18 + 2 * (86400 / interval)];
			putClock(a, 0, 0);
			a[4] = (byte) interval;
			a[5] = (byte) (interval >>> 8);
			putScale(a, 10, data.getProperty("energy.scale"));
			for (int i = 0; i < 86400 / interval; i++) {
				a[18 + 2 * i] = (byte) profile[i % profile.length];
				a[19 + 2 * i] = (byte) (profile[i % profile.length] >>> 8);
			}
			return a;
		}
		case 0x70: {
			String[] scales = data.getProperty("instant.scale").split(";");
			long[] raw = values("instant.values");
			byte[] a = new byte[52 + 2 * 19];
			putClock(a, 0, 0);
			for (int k = 0; k < scales.length; k++)
				putScale(a, 4 + 8 * k, scales[k]);
			for (int k = 0; k < 19; k++) {
				a[52 + 2 * k] = (byte) raw[k];
				a[53 + 2 * k] = (byte) (raw[k] >>> 8);
			}
			return a;
		}
		case 0x50: {
			// page index1 / 12 - 1 of the events newest first, the newest of a page in its last entry
			String[] events = data.getProperty("events").split(",");
			int page = index1 / 12 - 1;
			byte[] a = new byte[6 + 8 * 12];
			putClock(a, 0, 0);
			a[4] = (byte) (events.length >>> 8);
			a[5] = (byte) events.length;
			for (int j = 11; j >= 0; j--) {
				int e = 12 * page + 11 - j;
				if (e >= events.length)
					continue;
				String[] ev = events[e].split(":");
				long sinceMidnight = System.currentTimeMillis() - midnight();
				putClock(a, 6 + 8 * j, sinceMidnight + 3600000L * Integer.parseInt(ev[0].trim()));
				int word = (int) Long.parseLong(ev[1].trim(), 16);
				for (int k = 0; k < 4; k++)
					a[10 + 8 * j + k] = (byte) (word >>> (8 * k));
			}
			return a;
		}
		}
		return null;
	}
}
