/*
 * Stand-in for the GSM module's socket:// and datagram:// connections: drops the module's GPRS
 * parameters (;bearer_type=...;access_point=...;user=...;password=...) and hands the address on
 * to MicroEmulator's own connections; loopback stands in for GPRS. A datagram "timeout" becomes
 * the receive timeout.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

public class NetScheme extends ConnectorAdapter {

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		int semi = name.indexOf(';');
		String address = semi < 0 ? name : name.substring(0, semi);
		if (address.startsWith("socket:"))
			return new org.microemu.cldc.socket.Connection().open(address);
		org.microemu.cldc.datagram.Connection datagram = new org.microemu.cldc.datagram.Connection();
		datagram.openConnection(address, mode, timeouts);
		int at = name.indexOf(";timeout=");
		if (at >= 0) {
			String value = name.substring(at + 9);
			if (value.indexOf(';') >= 0)
				value = value.substring(0, value.indexOf(';'));
			try {
				Field socket = datagram.getClass().getDeclaredField("socket");
				socket.setAccessible(true);
				((DatagramSocket) socket.get(datagram)).setSoTimeout(Integer.parseInt(value));
			} catch (Exception e) {
				throw new IOException("timeout: " + e);
			}
		}
		return datagram;
	}
}
