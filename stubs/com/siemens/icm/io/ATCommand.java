/*
 * Stand-in for the GSM module's firmware API (com.siemens.icm.io.ATCommand): the module's AT
 * channel. It answers the AT commands that the program sends, switches the active SIM through
 * the I2C exchange that follows AT^SSPI, and keeps what is written to an internet service
 * (AT^SISW) and the texts of sent SMS in the file named by standin.service.out. IMEI, SIM ICCIDs,
 * operator, the state of a service whose data has ended and whether SMS texts are taken come
 * from the stand-in's settings (standin.Module). A GSM data call is a TCP
 * connection: with auto-answer on (ATS0=1) a caller connecting to the loopback port of the setting
 * standin.gsm.in is answered, ATD dials the address of the setting standin.gsm.dial; while a call
 * is up, getCONN() is true and the data streams are the call's.
 */
package com.siemens.icm.io;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import standin.Module;

public class ATCommand {

	private static final String OK = "\r\nOK\r\n";
	private static final String ERROR = "\r\nERROR\r\n";

	/** the SIM that the module works with, shared by every AT channel */
	private static int activeSim = 0;
	/** 0: none, 1: I2C after AT^SSPI, 2: internet service data after AT^SISW */
	private int dataMode = 0;
	private boolean serviceClosed = false;
	private boolean smsText = false;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
	private int answerRead = 0;
	/** the listener for incoming calls while auto-answer is on, and the call that is up */
	private static ServerSocket calls;
	private static Socket call;
	private static PushbackInputStream callIn;

	public ATCommand(boolean csdSupport) throws ATCommandFailedException {
	}

	public synchronized String send(String cmd) throws ATCommandFailedException {
		if (smsText) {
			smsText = false;
			if (Module.setting("standin.sms.sent").equals("0"))
				return "\r\n+CMS ERROR: 500\r\n";
			keep("SMS: " + cmd.substring(0, cmd.length() - 1) + "\r\n");
			return "\r\n+CMGS: 1\r\n" + OK;
		}
		String c = cmd.trim().toUpperCase();
		if (c.startsWith("AT+GSN"))
			return "\r\n" + Module.setting("standin.imei") + "\r\n" + OK;
		if (c.startsWith("AT^SCID")) {
			String iccid = Module.setting("standin.sim" + activeSim);
			return iccid.length() == 0 ? ERROR : "\r\n^SCID: " + iccid + "\r\n" + OK;
		}
		if (c.startsWith("AT+COPS?")) {
			boolean present = Module.setting("standin.sim" + activeSim).length() > 0;
			return present ? "\r\n+COPS: 0,0,\"" + Module.setting("standin.operator") + "\"\r\n" + OK : "\r\n+COPS: 0\r\n" + OK;
		}
		if (c.startsWith("AT^SSPI=")) {
			dataMode = 1;
			written.reset();
			return "\r\nCONNECT\r\n";
		}
		if (c.startsWith("AT+CMGS=")) {
			smsText = true;
			keep("SMS to " + cmd.trim().substring(8) + "\r\n");
			return "\r\n> ";
		}
		if (c.startsWith("AT^SISW=")) {
			String args = cmd.trim().substring(8);
			if (args.replace(" ", "").endsWith(",0,1")) {
				serviceClosed = true;
				dataMode = 0;
				return OK;
			}
			dataMode = 2;
			serviceClosed = false;
			return "\r\n^SISW: " + args + "\r\n" + OK;
		}
		if (c.startsWith("AT^SISI=")) {
			String id = c.substring(8);
			return "\r\n^SISI: " + id + (serviceClosed ? "," + Module.setting("standin.service.state") + ",0,0,0,0" : ",4,0,0,0,0") + "\r\n" + OK;
		}
		if (c.startsWith("ATS0=")) {
			autoAnswer(!c.startsWith("ATS0=0"));
			return OK;
		}
		if (c.startsWith("ATD"))
			return dial() ? "\r\nCONNECT 9600\r\n" : "\r\nNO CARRIER\r\n";
		String[] known = { "ATE", "AT&D2", "AT+IPR", "AT^SCFG", "AT\\Q1", "AT+CGATT=0", "AT+CCLK=",
				"AT^SICS", "AT^SISS", "AT^SICO", "AT^SISO", "AT^SISC", "AT+CMGF=1" };
		for (int i = 0; i < known.length; i++)
			if (c.startsWith(known[i]))
				return OK;
		return ERROR;
	}

	public void release() {
	}

	private static synchronized void autoAnswer(boolean on) {
		try {
			if (on && calls == null) {
				String[] at = Module.setting("standin.gsm.in").split(":");
				calls = new ServerSocket(Integer.parseInt(at[1]), 1, InetAddress.getByName(at[0]));
			} else if (!on && calls != null) {
				calls.close();
				calls = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static synchronized boolean dial() {
		try {
			String[] at = Module.setting("standin.gsm.dial").split(":");
			up(new Socket(at[0], Integer.parseInt(at[1])));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void up(Socket s) throws IOException {
		call = s;
		callIn = new PushbackInputStream(s.getInputStream());
	}

	/** true while a call is up: one waiting caller is answered, a caller that hung up ends it */
	public synchronized boolean getCONN() {
		synchronized (ATCommand.class) {
			try {
				if (call == null && calls != null) {
					calls.setSoTimeout(1);
					up(calls.accept());
				}
				if (call != null && callIn.available() == 0) {
					call.setSoTimeout(1);
					int b = callIn.read();
					if (b < 0)
						breakConnection();
					else
						callIn.unread(b);
				}
			} catch (SocketTimeoutException e) {
				// nobody calling, or nothing said
			} catch (IOException e) {
				breakConnection();
			}
			return call != null;
		}
	}

	public String breakConnection() {
		synchronized (ATCommand.class) {
			try {
				if (call != null)
					call.close();
			} catch (IOException e) {
			}
			call = null;
			return OK;
		}
	}

	public OutputStream getDataOutputStream() {
		synchronized (ATCommand.class) {
			try {
				if (call != null)
					return call.getOutputStream();
			} catch (IOException e) {
			}
		}
		return new OutputStream() {
			public void write(int b) throws IOException {
				written(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (dataMode == 2)
					keep(new String(b, off, len, "ISO-8859-1"));
				else
					super.write(b, off, len);
			}
		};
	}

	public InputStream getDataInputStream() {
		synchronized (ATCommand.class) {
			if (call != null)
				return callIn;
		}
		return new InputStream() {
			public int read() {
				return answer();
			}
		};
	}

	private synchronized void written(int b) throws IOException {
		if (dataMode == 2) {
			keep(String.valueOf((char) (b & 0xFF)));
			return;
		}
		written.write(b);
		String request = written.toString();
		if (dataMode == 1 && b == '#') {
			// <aFE400n># selects SIM n
			int at = request.indexOf("<aFE400");
			if (at >= 0 && request.length() > at + 7) {
				activeSim = request.charAt(at + 7) - '0';
				answer.write('+');
				answer.write('}');
			}
			written.reset();
		}
	}

	private synchronized int answer() {
		byte[] bytes = answer.toByteArray();
		if (answerRead >= bytes.length) {
			answer.reset();
			answerRead = 0;
			return -1;
		}
		return bytes[answerRead++] & 0xFF;
	}

	private static synchronized void keep(String text) {
		try {
			FileOutputStream out = new FileOutputStream(Module.setting("standin.service.out"), true);
			out.write(text.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
