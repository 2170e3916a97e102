/*
 * Opens a GPRS TCP link through the Generic Connection Framework, either as a client dialing
 * ipAddress:ipPort when Active is set or as a server accepting one client on ipPort. Open runs a
 * worker thread, in the background or inline, that builds the connect string, opens the socket and
 * then its streams, setting isWaiting and isConnected for callers to poll. The server and socket
 * are static, so all instances share them. The hold flag decides whether Close keeps the server
 * open and skips the GPRS detach.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public class Tcp extends Connect {

	private static class TcpThread extends Thread {

		final Tcp owner;

		private TcpThread(Tcp owner) {
			this.owner = owner;
		}

		public void run() {

			if (owner.Active) {
				// Tcp client daemon
				try {
					// The client gives up after 10000 ms, and user and password are appended only
					// when non-empty.
					String connectString = "socket://" + owner.ipAddress + ":"
							+ owner.ipPort
							+ ";bearer_type=gprs;access_point=" + owner.access_point + ";timeout=10000";
					if (owner.user!=null && owner.user.length()>0) connectString+=";user="+owner.user;
					// logged form of the connect string, without the password
					String loggedString = connectString;
					if (owner.password!=null && owner.password.length()>0) connectString+=";password="+owner.password;
					// Set before the blocking open so pollers see an attempt in progress; every
					// path reaches the reset after the try blocks because exceptions are caught.
					owner.isWaiting = true;
					owner.logger.ToLog("Try to connect server " + owner.ipAddress
							+ ":" + owner.ipPort + " ...", LogLevel.MSG);
					owner.logger.ToLog("Connect string is "+loggedString,LogLevel.DEBUG);
					socket = (SocketConnection) Connector.open(connectString );
					owner.logger.ToLog("Opened! Your Ip - ["
							+ socket.getLocalAddress() + "]", LogLevel.MSG);
					owner.isConnected = true;
				} catch (Exception ex) {
					owner.logger.ToLog("Error connection to server! Error: "
							+ ex.toString(), LogLevel.ERROR);
				}
			} else {

				// Tcp server daemon
				try {
					String connectString = "socket://:" + owner.ipPort+";bearer_type=gprs;access_point=" + owner.access_point
							+ ";timeout=0";
					if (owner.user!=null && owner.user.length()>0) connectString+=";user="+owner.user;
					// logged form of the connect string, without the password
					String loggedString = connectString;
					if (owner.password!=null && owner.password.length()>0) connectString+=";password="+owner.password;
					owner.isWaiting = true;
					owner.logger.ToLog("Try to open gprs...", LogLevel.MSG);
					owner.logger.ToLog("Connect string is "+loggedString,LogLevel.DEBUG);
					// A server kept by a holding instance is reused here instead of being opened
					// again.
					if(server==null)
						server = (ServerSocketConnection) Connector.open(connectString);
					owner.logger.ToLog("Opened! Ip - ["+ server.getLocalAddress()+":"+ owner.ipPort+"]",LogLevel.MSG);
					owner.logger.ToLog("Waiting tcp/ip client...", LogLevel.MSG);
					// This blocks until a client connects, since the server string uses timeout=0.
					socket = (SocketConnection) server.acceptAndOpen();
					owner
							.logger.ToLog("Client connected! "
									+ socket.getAddress(), LogLevel.MSG);
					owner.isConnected = true;
				} catch (Exception e) {
					owner.logger.ToLog("Fail to open(wait) gprs - " + e.toString(),LogLevel.ERROR);
				}
			}

			// Streams are opened only after a successful connect, and failures here are ignored.
			if (owner.isConnected) {
				try {
					owner.is = socket.openInputStream();
					owner.os = socket.openDataOutputStream();
				} catch (Exception e) {}
			}
			owner.isWaiting = false;
		}

	}

	private String ipPort;
	private String ipAddress = "127.0.0.1";

	private String access_point = "www.umc.ua";
	
	private boolean hold=false;
	
	private String user;
	private String password;

	/**
	 * These are static, so a new instance works on the server and socket left by an earlier one.
	 */
	private static ServerSocketConnection server = null;
	private static SocketConnection socket = null;
	
	private TcpThread tcp = null;

	/**
	 * With toHold false the shared server is closed first, and an empty ap keeps the default
	 * access point.
	 */
	public Tcp(Logger l, String ip, String p, String ap,boolean toHold) {
		// Only a non-holding instance closes and drops the shared server.
		if(!toHold) {
			try { if (server != null) server.close(); } catch (Exception e) {}
			server=null;
		}
		hold=toHold;
		tcp = new TcpThread(this);
		logger = l;
		ipPort = p;
		ipAddress = ip;
		if (ap.length() > 0)
			access_point = ap;
	}

	public void setUserPassword(String u,String p) {
		user=u;
		password=p;
	}

	public void Close() {
		if (tcp != null) {

			logger.ToLog("Closing tcp connection", LogLevel.MSG);
			try {
				if (is != null)
					is.close();
				if (os != null) {
					try {
						os.flush();
					} catch (Exception ee) {
						logger.ToLog("os.flush() warning - " + ee, LogLevel.WARNING);
					}
					os.close();
				}

				if (socket != null) {
					socket.close();
					socket = null;
				}
				// The server stays open only when holding with no connection; for example, hold
				// true and isConnected false logs Holding gprs and keeps it.
				if (server != null&& (!hold || isConnected)) {
					logger.ToLog("Closing server", LogLevel.DEBUG);
					server.close();
					server = null;
				}else if(hold) {
					logger.ToLog("Holding gprs", LogLevel.DEBUG);
				}

				tcp.interrupt();
				// Nulling the thread makes a second Close do nothing.
				tcp = null;

				// gprs detach
				if(!hold){
					// AT+CGATT=0 detaches the modem from GPRS.
					AT=new ATCommand(false);
					logger.ToLog("AT send - "+ AT.send("AT+CGATT=0\r"),LogLevel.DEBUG);
					AT.release();
				}

			} catch (Exception ee) {
				logger.ToLog("Closing error - " + ee, LogLevel.ERROR);
			}

			isConnected = false;
			isWaiting = false;
		}
	}

	/**
	 * Returns 0 when connected, else 1. In background mode it waits a fixed 5 seconds, so a slower
	 * connect returns 1 while the thread keeps trying.
	 */
	public int Open() {

		if (Background) {
			try {
				tcp.start();
				Thread.sleep(5000);
			} catch (Exception e) {

			}
		} else
			tcp.run();

		return (isConnected ? 0 : 1);
	}

	public void setParam(String ParamName, String Val) {
	}


	public boolean isConnected() {

		try {
			// Any exception from this probe, including a null socket, clears the connected flag.
			socket.getLocalPort();
		} catch (Exception e) {
			isConnected = false;
		}

		return isConnected;
	}

}
