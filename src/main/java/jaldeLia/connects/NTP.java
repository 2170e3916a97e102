package jaldeLia.connects;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * NTP client: one request over UDP to port 123 of the server, over the GPRS bearer of the given
 * access point. Open returns 0 and sets CorrectDate (ms since 1970) from the server's answer, or a
 * non-zero code on any failure.
 */
public class NTP {

	/** seconds from 1900 (NTP era) to 1970 */
	private static final long SECONDS_1900_1970 = 2208988800L;

	public long CorrectDate = 0;

	private String ipAddress;
	private String access_point;
	private Logger logger;

	public NTP(String ip, String apn, Logger l) {
		ipAddress = ip;
		access_point = apn;
		logger = l;
	}

	public int Open() {
		DatagramConnection conn = null;
		try {
			String connectString = "datagram://" + ipAddress + ":123;bearer_type=gprs;access_point="
					+ access_point + ";timeout=10000";
			logger.ToLog("NTP request to " + ipAddress, LogLevel.DEBUG);
			conn = (DatagramConnection) Connector.open(connectString);
			byte[] request = new byte[48];
			// LI 0, version 3, mode 3 (client)
			request[0] = 0x1B;
			conn.send(conn.newDatagram(request, request.length));
			Datagram answer = conn.newDatagram(48);
			conn.receive(answer);
			byte[] data = answer.getData();
			// mode 4 (server) and the transmit timestamp at byte 40
			if (answer.getLength() < 48 || (data[0] & 0x07) != 4) {
				logger.ToLog("NTP error - bad answer", LogLevel.ERROR);
				return 2;
			}
			long seconds = 0, fraction = 0;
			for (int i = 40; i < 44; i++) seconds = (seconds << 8) | (data[i] & 0xFF);
			for (int i = 44; i < 48; i++) fraction = (fraction << 8) | (data[i] & 0xFF);
			if (seconds == 0) {
				logger.ToLog("NTP error - server is not synchronized", LogLevel.ERROR);
				return 3;
			}
			CorrectDate = (seconds - SECONDS_1900_1970) * 1000 + ((fraction * 1000) >> 32);
			return 0;
		} catch (Exception e) {
			logger.ToLog("NTP error - " + e, LogLevel.ERROR);
			return 1;
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {}
		}
	}
}
