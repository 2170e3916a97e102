/*
 * Base of the meter stand-ins: a meter on a serial line is a loopback TCP port (where the setting
 * standin.comm.COMn of the meter's COM port points), its values a data file. Each connection is
 * one line; serve() answers the driver's requests on it until the driver closes it.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Properties;

public abstract class SerialMeter extends Thread {

	protected final Properties data = new Properties();
	private final ServerSocket server;

	protected SerialMeter(String dataFile, int port) throws IOException {
		FileInputStream in = new FileInputStream(dataFile);
		data.load(in);
		in.close();
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public void close() throws IOException {
		server.close();
		// the port is free only once the thread waiting in accept has left it
		try {
			join(2000);
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket line = server.accept();
				serve(line.getInputStream(), line.getOutputStream());
				line.close();
			} catch (IOException e) {
				// the line was closed
			}
		}
	}

	protected abstract void serve(InputStream in, OutputStream out) throws IOException;

	/** the start of today on this machine's clock */
	protected static long midnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** the half hour of the day (0..47) that a time falls in */
	protected static int halfHour(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return 2 * c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 30;
	}

	/** the time of an event of the data file given as "days-before-today HH:MM ..." */
	protected static long eventTime(String[] event) {
		return midnight() - 86400000L * Integer.parseInt(event[0])
				+ 60000L * (60 * Integer.parseInt(event[1]) + Integer.parseInt(event[2]));
	}

	/** a comma-separated list of numbers of the data file */
	protected long[] values(String key) {
		String[] s = data.getProperty(key).split(",");
		long[] v = new long[s.length];
		for (int i = 0; i < s.length; i++)
			v[i] = Long.parseLong(s[i].trim());
		return v;
	}

	/** the meter's clock: this machine's plus the data file's clock.offset seconds */
	protected long now() {
		return System.currentTimeMillis() + 1000L * Integer.parseInt(data.getProperty("clock.offset"));
	}
}
