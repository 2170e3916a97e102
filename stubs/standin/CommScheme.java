/*
 * Stand-in for the GSM module's serial ports (comm:COMn;...): COM0, the module's console
 * (ASC0), is this process's standard input and output; any other COM port is a TCP connection
 * to the loopback address that the setting standin.comm.COMn names (meter stand-ins listen
 * there).
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

public class CommScheme extends ConnectorAdapter {

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		String port = name.substring("comm:".length());
		if (port.indexOf(';') >= 0)
			port = port.substring(0, port.indexOf(';'));
		int baud = 115200;
		int at = name.indexOf("baudrate=");
		if (at >= 0)
			baud = Integer.parseInt(name.substring(at + 9).split(";")[0]);
		if (port.equals("COM0"))
			return new Port(null, baud);
		String address = Module.setting("standin.comm." + port);
		if (address.length() == 0)
			throw new IOException("No such port: " + port);
		int colon = address.lastIndexOf(':');
		return new Port(new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), baud);
	}

	static class Port implements CommConnection {
		private final Socket socket;
		private int baud;

		Port(Socket socket, int baud) {
			this.socket = socket;
			this.baud = baud;
		}

		public InputStream openInputStream() throws IOException {
			if (socket != null)
				return socket.getInputStream();
			// the Enter key of a console ends a line with LF, a terminal on ASC0 sends CR
			return new FilterInputStream(System.in) {
				public int read() throws IOException {
					int b = in.read();
					return b == '\n' ? '\r' : b;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int n = in.read(b, off, len);
					for (int i = off; i < off + n; i++)
						if (b[i] == '\n')
							b[i] = '\r';
					return n;
				}

				public void close() {
				}
			};
		}

		public OutputStream openOutputStream() throws IOException {
			if (socket != null)
				return socket.getOutputStream();
			return new FilterOutputStream(System.out) {
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					out.flush();
				}

				public void write(int b) throws IOException {
					out.write(b);
					out.flush();
				}

				public void close() {
				}
			};
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public int getBaudRate() {
			return baud;
		}

		public int setBaudRate(int baudrate) {
			int old = baud;
			baud = baudrate;
			return old;
		}

		public void close() throws IOException {
			if (socket != null)
				socket.close();
		}
	}
}
