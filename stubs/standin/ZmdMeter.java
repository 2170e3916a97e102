/*
 * Stand-in for a ZMD electricity meter on a serial line (IEC 62056-21 style), written from the
 * requests and the parsing of jaldeLia.tasks.meters.M_ZMD: it listens on a loopback TCP port and
 * answers the sign-on "/?..!" with its identification, ACK 0 5 1 (programming mode) with P0,
 * ACK 0 5 0 with the data readout (registers, billing resets, instant values), R2 C003() with its
 * clock, R5 P.01(from;to) with the load profile and R5 P.98(from;to) with the event log, each
 * framed STX ... ETX BCC. The values come from a data file (stubs/zmd.properties).
 *
 *   java -cp target/classes standin.ZmdMeter stubs/zmd.properties 4003
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ZmdMeter extends SerialMeter {

	protected static final char SOH = 1, STX = 2, ETX = 3, ACK = 6;

	public ZmdMeter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new ZmdMeter(args[0], Integer.parseInt(args[1])).join();
	}

	private static int read7(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("closed");
		return b & 0x7F;
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int first = read7(in);
			StringBuffer message = new StringBuffer();
			if (first == '/' || first == ACK) {
				for (int b = read7(in); b != '\n'; b = read7(in))
					message.append((char) b);
				String m = message.toString().trim();
				if (first == '/')
					out.write((data.getProperty("ident") + "\r\n").getBytes());
				else if (answer(m) != null)
					send(out, answer(m));
			} else if (first == SOH) {
				for (int b = read7(in); b != ETX; b = read7(in))
					message.append((char) b);
				read7(in); // BCC
				String m = message.toString();
				int stx = m.indexOf(STX);
				String reply = answer(stx < 0 ? m : m.substring(0, stx), stx < 0 ? "" : m.substring(stx + 1));
				if (reply != null)
					send(out, reply);
			}
			out.flush();
		}
	}

	/** the frame that answers ACK 0 5 Y (Y: 1 programming mode, 0 data readout); null: none */
	protected String answer(String mode) {
		if (mode.equals("051"))
			return SOH + "P0" + STX + "()" + ETX;
		if (mode.equals("050"))
			return STX + readout() + "!\r\n" + ETX;
		return null;
	}

	/** the frame that answers a command (R2, R5, B0...) with its data set; null: none */
	protected String answer(String command, String index) {
		if (command.equals("R2") && index.startsWith("C003"))
			return STX + "C003(" + new SimpleDateFormat("yyMMddHHmmss").format(new Date(now())) + "0000)" + ETX;
		if (command.equals("R5") && index.startsWith("P.01("))
			return STX + profile(index.substring(5, 16), "0yyMMddHHmmss", ")(00000000)(30)(2)(1.5.0)(kW)(2.5.0)(kW)") + ETX;
		if (command.equals("R5") && index.startsWith("P.98("))
			return STX + events() + ETX;
		return null;
	}

	/** the frame, its BCC (XOR of all after the first character) appended; a lone ACK as it is */
	private static void send(OutputStream out, String frame) throws IOException {
		if (frame.length() == 1) {
			out.write(frame.charAt(0));
			return;
		}
		int bcc = 0;
		for (int i = 1; i < frame.length(); i++)
			bcc ^= frame.charAt(i);
		out.write((frame + (char) (bcc & 0x7F)).getBytes("ISO-8859-1"));
	}

	private String readout() {
		StringBuffer s = new StringBuffer();
		Calendar reset = Calendar.getInstance();
		reset.setTimeInMillis(midnight());
		reset.set(Calendar.DAY_OF_MONTH, 1);
		s.append("0.1.0(2)\r\n");
		for (int r = 1; r <= 2; r++, reset.add(Calendar.MONTH, -1))
			s.append("0.1.0*0" + r + "(" + new SimpleDateFormat("yy-MM-dd HH:mm").format(reset.getTime()) + ")\r\n");
		for (int dr = 1; dr <= 4; dr++)
			for (int zone = 0; zone <= 3; zone++) {
				s.append(dr + ".8." + zone + "(" + data.getProperty("current." + dr).split(",")[zone].trim() + "*kWh)\r\n");
				for (int r = 1; r <= 2; r++)
					s.append(dr + ".8." + zone + "*0" + r + "(" + data.getProperty("reset.0" + r + "." + dr).split(",")[zone].trim() + "*kWh)\r\n");
			}
		String[] instant = data.getProperty("instant").split("\\)");
		for (int i = 0; i < instant.length; i++)
			s.append(instant[i]).append(")\r\n");
		return s.toString();
	}

	/**
	 * a data readout with the reset counter line, the dates of the resets (*02 the latest, on the
	 * 1st of this month, *01 the one before) and the registers prefix+j.8.z, the current ones with
	 * the suffix current
	 */
	protected String resetReadout(String counter, String dateFormat, String prefix, String current) {
		StringBuffer s = new StringBuffer(counter + "\r\n");
		Calendar reset = Calendar.getInstance();
		reset.setTimeInMillis(midnight());
		reset.set(Calendar.DAY_OF_MONTH, 1);
		reset.add(Calendar.MONTH, -1);
		for (int r = 1; r <= 2; r++, reset.add(Calendar.MONTH, 1))
			s.append("0.1.2*0" + r + "(" + new SimpleDateFormat(dateFormat).format(reset.getTime()) + ")\r\n");
		for (int dr = 1; dr <= 4; dr++)
			for (int zone = 0; zone <= 3; zone++) {
				s.append(prefix + dr + ".8." + zone + current + "(" + data.getProperty("current." + dr).split(",")[zone].trim() + "*kWh)\r\n");
				for (int r = 1; r <= 2; r++)
					s.append(prefix + dr + ".8." + zone + "*0" + r + "(" + data.getProperty("reset.0" + r + "." + dr).split(",")[zone].trim() + "*kWh)\r\n");
			}
		return s.toString();
	}

	/**
	 * the half-hour intervals that have ended on the day of "from" (summer flag, yyMMddHHmm), after
	 * a header of the first interval's end in dateFormat and the rest of the header
	 */
	protected String profile(String from, String dateFormat, String header) {
		try {
			Calendar day = Calendar.getInstance();
			day.setTime(new SimpleDateFormat("yyMMdd").parse(from.substring(1, 7)));
			String[] p1 = data.getProperty("profile.1").split(","), p2 = data.getProperty("profile.2").split(",");
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < 48; i++) {
				long end = day.getTimeInMillis() + (i + 1) * 1800000L;
				if (end > now())
					break;
				if (i == 0)
					s.append("P.01(" + new SimpleDateFormat(dateFormat).format(new Date(end))
							+ header + "\r\n");
				s.append("(" + p1[i % p1.length].trim() + ")(" + p2[i % p2.length].trim() + ")\r\n");
			}
			return s.length() == 0 ? "P.01(ERROR)\r\n" : s.toString();
		} catch (Exception e) {
			return "P.01(ERROR)\r\n";
		}
	}

	/** the events newest first, the event number in the ninth bracket */
	private String events() {
		String[] events = data.getProperty("events").split(",");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < events.length; i++) {
			String[] e = events[i].split(":");
			Date at = new Date(midnight() - 3600000L * Integer.parseInt(e[0].trim()));
			s.append("P.98(0" + new SimpleDateFormat("yyMMddHHmmss").format(at) + ")(00)()(0)()()()()(" + e[1].trim() + ")\r\n");
		}
		return s.toString();
	}
}
