/*
 * Stand-in for an IEC 60870-5-104 master (the control centre that polls the concentrator),
 * written from what jaldeLia.tasks.Iec104 reads and writes. "listen PORT" waits on a loopback port
 * for a slave dialling out (IEC_MODE 0), "connect HOST:PORT" calls a listening slave. It confirms
 * the slave's STARTDT, tests the link with TESTFR, sends the named requests one after the other to
 * the ASDU address (hex, as IEC_ASDU), confirms each I-frame with an S-frame, checks the slave's
 * sequence numbers and prints the decoded objects, each request up to its activation termination;
 * then it closes the connection. Requests (IOA = ASDU digits, station np in two digits, direction
 * 1..4 or 0 for all; dates yyyy-MM-dd):
 *   time:IOA  profile:IOA:DATE  daybegin:IOA:DATE  instant:IOA:DATE  journal:IOA:DATE
 *   tariffs:IOA (current) or tariffs:IOA:DATE  interrogation:IOA:QCC  sync (this machine's clock)
 *
 *   java -cp target/classes standin.Iec104Master listen 2404 1003 time:1003010 profile:1003011:2026-12-16
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Iec104Master extends Thread {

	private final ServerSocket server;
	private final String address;
	private final int asdu;
	private final String[] requests;
	private final StringBuffer printed = new StringBuffer();
	private int sent, received;

	public Iec104Master(String mode, String address, String asdu, String[] requests) throws IOException {
		this.address = address;
		server = mode.equals("listen") ? new ServerSocket(Integer.parseInt(address), 1, InetAddress.getByName("127.0.0.1")) : null;
		this.asdu = Integer.parseInt(asdu, 16);
		this.requests = requests;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		String[] requests = new String[args.length - 3];
		System.arraycopy(args, 3, requests, 0, requests.length);
		Iec104Master master = new Iec104Master(args[0], args[1], args[2], requests);
		master.start();
		master.join();
	}

	/** all that was printed */
	public String printed() {
		return printed.toString();
	}

	private void print(String line) {
		System.out.println(line);
		printed.append(line).append('\n');
	}

	public void run() {
		Socket line = null;
		try {
			if (server != null) {
				line = server.accept();
				server.close();
			} else
				for (int tries = 0; line == null; tries++)
					try {
						line = new Socket(address.substring(0, address.indexOf(':')), Integer.parseInt(address.substring(address.indexOf(':') + 1)));
					} catch (IOException e) {
						if (tries == 30)
							throw e;
						Thread.sleep(1000);
					}
			InputStream in = line.getInputStream();
			OutputStream out = line.getOutputStream();
			expect(in, 0x07, "STARTDT act");
			out.write(new byte[] { 0x68, 4, 0x0B, 0, 0, 0 });
			out.write(new byte[] { 0x68, 4, 0x43, 0, 0, 0 });
			expect(in, 0x83, "TESTFR con");
			for (int r = 0; r < requests.length; r++) {
				print("request " + requests[r]);
				out.write(request(requests[r].split(":")));
				sent++;
				for (int cot = 0; cot != 10;) {
					byte[] f = frame(in);
					if ((f[2] & 1) != 0)
						continue;
					if ((le(f, 2, 2) >> 1) != received || (le(f, 4, 2) >> 1) != sent)
						print("sequence error: N(S)=" + (le(f, 2, 2) >> 1) + " N(R)=" + (le(f, 4, 2) >> 1));
					received++;
					out.write(new byte[] { 0x68, 4, 1, 0, (byte) (received << 1), (byte) (received >> 7) });
					cot = f[8] & 0x3F;
					decode(f, cot);
				}
			}
		} catch (Exception e) {
			print("closed: " + e);
		} finally {
			try {
				if (line != null)
					line.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private void expect(InputStream in, int control, String name) throws IOException {
		byte[] f = frame(in);
		if (f[1] != 4 || (f[2] & 0xFF) != control)
			throw new IOException("expected " + name);
		print(name);
	}

	private static byte[] frame(InputStream in) throws IOException {
		int start = in.read(), len = in.read();
		if (start != 0x68 || len < 4)
			throw new IOException("no frame");
		byte[] f = new byte[len + 2];
		f[0] = 0x68;
		f[1] = (byte) len;
		for (int i = 2; i < f.length; i++) {
			int b = in.read();
			if (b < 0)
				throw new IOException("closed");
			f[i] = (byte) b;
		}
		return f;
	}

	/** the I-frame of a request: C_AS_TB_1 commands, C_CI_NA_1 interrogation, C_CS_NA_1 sync */
	private byte[] request(String[] r) throws Exception {
		String[] commands = { "time", "12", "profile", "13", "journal", "30", "instant", "32", "daybegin", "33", "tariffs", "26" };
		byte[] a;
		int ioa = r.length > 1 ? Integer.parseInt(r[1]) : 0;
		long date = r.length > 2 && !r[0].equals("interrogation") ? new SimpleDateFormat("yyyy-MM-dd").parse(r[2]).getTime() : System.currentTimeMillis();
		if (r[0].equals("interrogation")) {
			a = new byte[17];
			a[0] = 101;
			a[9] = (byte) Integer.parseInt(r[2]);
			putTime(a, 10, date);
		} else if (r[0].equals("sync")) {
			a = new byte[16];
			a[0] = 103;
			putTime(a, 9, date);
		} else {
			a = new byte[20];
			a[0] = (byte) 0xA0;
			for (int i = 0; i < commands.length; i += 2)
				if (commands[i].equals(r[0]))
					a[9] = (byte) (Integer.parseInt(commands[i + 1]) + (r[0].equals("tariffs") && r.length > 2 ? 1 : 0));
			a[10] = 4;
			a[12] = 0x10;
			putTime(a, 13, date);
		}
		a[1] = 1;
		a[2] = 6;
		a[4] = (byte) asdu;
		a[5] = (byte) (asdu >> 8);
		for (int i = 0; i < 3; i++)
			a[6 + i] = (byte) (ioa >> (8 * i));
		byte[] f = new byte[a.length + 6];
		f[0] = 0x68;
		f[1] = (byte) (a.length + 4);
		f[2] = (byte) (sent << 1);
		f[3] = (byte) (sent >> 7);
		f[4] = (byte) (received << 1);
		f[5] = (byte) (received >> 7);
		System.arraycopy(a, 0, f, 6, a.length);
		return f;
	}

	/** prints the objects of an answer: type, IOA, values and times */
	private void decode(byte[] f, int cot) {
		int type = f[6] & 0xFF, vsq = f[7] & 0x7F, a = 6;
		if (cot == 7 || cot == 10) {
			print((cot == 7 ? "ActCon " : "ActTerm ") + type);
			return;
		}
		String ioa = "type " + type + " IOA " + le(f, a + 6, 3);
		switch (type) {
		case 37: // integrated totals: Int32, quality, time each
			for (int i = 0; i < vsq; i++)
				print("type 37 IOA " + le(f, a + 6 + 15 * i, 3) + " value " + le(f, a + 9 + 15 * i, 4)
						+ ((f[a + 13 + 15 * i] & 0xFF) == 0xC9 ? " invalid" : "") + " time " + time(f, a + 14 + 15 * i));
			break;
		case 0x88: { // half hours as 16-bit steps between min and max, then the date
			int n = f[a + 9];
			float max = Float.intBitsToFloat(le(f, a + 10, 4)), min = Float.intBitsToFloat(le(f, a + 14, 4));
			Calendar c = Calendar.getInstance();
			c.setTime(cp56(f, a + 18 + 3 * (n + 2)));
			for (int i = 0; i < n; i++, c.add(Calendar.MINUTE, 30))
				print(ioa + ((f[a + 20 + 3 * i] & 0xFF) == 0xC9 ? " invalid" : " value " + (min + le(f, a + 18 + 3 * i, 2) * (max - min) / 65535))
						+ " time " + format(c.getTime()));
			break;
		}
		case 0x89: // instant values: 12 floats and a time
			print(ioa + " values " + floats(f, a + 9, 12) + " time " + time(f, a + 57));
			break;
		case 0x8B: // meter clock and the time of the answer
			print(ioa + " clock " + time(f, a + 9) + " time " + time(f, a + 16));
			break;
		case 0x8D: // five Int32 and a time
			print(ioa + " values " + le(f, a + 9, 4) + " " + le(f, a + 13, 4) + " " + le(f, a + 17, 4) + " " + le(f, a + 21, 4) + " "
					+ le(f, a + 25, 4) + " time " + time(f, a + 29));
			break;
		case 0x90: // one object of 30 events: code and time
			for (int j = 0; vsq > 0 && j < 30; j++)
				if (f[a + 9 + 8 * j] != 0)
					print(ioa + " event " + (f[a + 9 + 8 * j] & 0xFF) + " time " + time(f, a + 10 + 8 * j));
			break;
		default:
			print(ioa + " type not known");
		}
	}

	private static int le(byte[] b, int at, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[at + i] & 0xFF);
		return v;
	}

	private static String floats(byte[] b, int at, int n) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < n; i++)
			s.append(i > 0 ? " " : "").append(Float.intBitsToFloat(le(b, at + 4 * i, 4)));
		return s.toString();
	}

	/** CP56Time2a: milliseconds low byte first, minute, hour, day, month, year */
	private static String time(byte[] b, int at) {
		return format(cp56(b, at));
	}

	private static Date cp56(byte[] b, int at) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + (b[at + 6] & 0x7F), (b[at + 5] & 0x0F) - 1, b[at + 4] & 0x1F, b[at + 3] & 0x1F, b[at + 2] & 0x3F);
		c.add(Calendar.MILLISECOND, le(b, at, 2));
		return c.getTime();
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
	}

	private static void putTime(byte[] b, int at, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int ms = c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);
		b[at] = (byte) ms;
		b[at + 1] = (byte) (ms >> 8);
		b[at + 2] = (byte) c.get(Calendar.MINUTE);
		b[at + 3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[at + 4] = (byte) c.get(Calendar.DAY_OF_MONTH);
		b[at + 5] = (byte) (c.get(Calendar.MONTH) + 1);
		b[at + 6] = (byte) (c.get(Calendar.YEAR) - 2000);
	}
}
