/*
 * Runs a direct-port task (id 4, type 4) on its own thread through TaskRunner.RunTask and checks
 * that it bridges an input to a TCP peer socket. start() writes the task and its DP_ parameters to
 * a fresh flash and publishes the GSM-call port through standin.gsm.in. Serial tests swap
 * System.in for a pipe. Since the task runs elsewhere, tests wait on log lines, accept the peer's
 * connection and join the thread once the DP_STM timeout of 3000 ms ends the session.
 */
package jaldeLia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import jaldeLia.EnergoProTC65;
import jaldeLia.Flash;
import jaldeLia.connects.Tcp;
import jaldeLia.db.DBTable;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;

import org.junit.Test;

public class DirectPortTest {

	/**
	 * Reads exactly n bytes, one read() call per byte, blocking until each arrives.
	 */
	private static String read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) in.read();
		return new String(b);
	}

	/**
	 * Set by start() and used by bridged() and the tests: the TCP-out peer, the task thread and
	 * the GSM-call port.
	 */
	private ServerSocket peer;
	private Thread run;
	private int gsmPort;

	/**
	 * a direct-port task in the given mode, its input (GPRS server or incoming GSM call) on a free
	 * port, TCP out to peer; returns that port
	 */
	private int start(String mode) throws Exception {
		Flash.fresh();
		new EnergoProTC65();
		EnergoProTC65.LicenseType = 65535;
		peer = new ServerSocket(0);
		// A 20 s accept timeout makes a missing bridge fail the test instead of hanging it.
		peer.setSoTimeout(20000);
		int in = Flash.freePort();
		gsmPort = Flash.freePort();
		// Incoming GSM calls reach the task as TCP connections to this loopback port.
		System.setProperty("standin.gsm.in", "127.0.0.1:" + gsmPort);
		// DP_OUT_IP and DP_OUT_P point the bridge at the peer. DP_STM of 3000 is the idle timeout
		// that appears in the "Timeout 3000 miliseconds" log line.
		String[][] params = { { "DP_MODE", mode }, { "DP_PORT", String.valueOf(in) }, { "DP_OUT", "10" },
				{ "DP_OUT_IP", "127.0.0.1" }, { "DP_OUT_P", String.valueOf(peer.getLocalPort()) }, { "DP_STM", "3000" } };
		DBTable.openTable("t_taskParam");
		for (int i = 0; i < params.length; i++) {
			t_taskParam p = new t_taskParam();
			p.SetFields(new String[] { "4", params[i][0], params[i][1] });
			DBTable.addRecord(p.toArray());
		}
		DBTable.closeTable();
		t_task t = new t_task();
		t.SetFields(new String[] { "4", "4", "1", "00:00", "23:59", "3600", "" });
		DBTable.openTable("t_task");
		DBTable.addRecord(t.toArray());
		DBTable.closeTable();
		// The task is read back from the table, so it carries the fields as stored, including its
		// record position.
		final t_task task = (t_task) DBTable.ReadToVector(new t_task(), null, "t_task").elementAt(0);
		run = new Thread() {
			public void run() {
				try {
					TaskRunner.RunTask(task, EnergoProTC65.logger);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		run.start();
		return in;
	}

	private static Socket connect(int port) throws Exception {
		Socket client = null;
		// Tries up to 40 times, 500 ms apart, roughly 20 s, while the task thread opens its port.
		// It returns null if nothing ever listened.
		for (int i = 0; client == null && i < 40; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		return client;
	}

	@Test
	public void aGprsClientIsBridgedToTheTcpOutPort() throws Exception {
		bridged(connect(start("2")));
	}

	@Test
	public void moreThanTheBufferCrossesTheBridgeBothWays() throws Exception {
		StringBuffer there = new StringBuffer(), back = new StringBuffer();
		for (int i = 0; i < 3000; i++) {
			there.append("0123456789");
			back.append("abcdefghij");
		}
		bridged(connect(start("2")), there.toString(), back.toString());
	}

	@Test
	public void aGsmCallerIsBridgedToTheTcpOutPort() throws Exception {
		start("0");
		bridged(connect(gsmPort));
		assertTrue(Flash.logs().indexOf("GSM connect! Start bridge session") > 0);
	}

	private void bridged(Socket client) throws Exception {
		bridged(client, "hello", "world");
	}

	/**
	 * Sends one way, accepts the peer's connection, then answers the other way. After the 3000 ms
	 * idle timeout the task ends, which join waits for.
	 */
	private void bridged(Socket client, String there, String back) throws Exception {
		client.getOutputStream().write(there.getBytes());
		Socket out = peer.accept();
		assertEquals(there, read(out.getInputStream(), there.length()));
		out.getOutputStream().write(back.getBytes());
		assertEquals(back, read(client.getInputStream(), back.length()));
		run.join(30000);
		assertTrue(Flash.logs().indexOf("Timeout 3000 miliseconds") > 0);
		client.close();
		out.close();
		peer.close();
	}

	@Test
	public void menuOnTheClientOpensTheMenuThere() throws Exception {
		menuOpens(new String[] { "menu" });
	}

	@Test
	public void menuTypedKeyByKeyOpensTheMenu() throws Exception {
		menuOpens(new String[] { "m", "e", "n", "u" });
	}

	private void menuOpens(String[] typed) throws Exception {
		Socket client = connect(start("2"));
		// Waits up to 10 s, 40 × 250 ms, for the bridge to start before typing. Otherwise the keys
		// could arrive before redirection.
		for (int i = 0; i < 40 && Flash.logs().indexOf("Start of redirect traffic") < 0; i++)
			Thread.sleep(250);
		// The 1 s pauses send each piece in a separate write, so "menu" must be recognised across
		// reads.
		for (int i = 0; i < typed.length; i++) {
			client.getOutputStream().write(typed[i].getBytes());
			Thread.sleep(1000);
		}
		// Root password, then "0" to leave the menu. The first 60 bytes back must include the
		// password prompt.
		client.getOutputStream().write("1111\r0".getBytes());
		String screen = read(client.getInputStream(), 60);
		assertTrue(screen, screen.indexOf("Enter password:") >= 0);
		run.join(30000);
		assertTrue(Flash.logs().indexOf("Stop menu mode") > 0);
		client.close();
		peer.close();
	}

	private static void await(String logLine) throws Exception {
		// Polls the log for up to 40 s, 160 × 250 ms, and returns even if the line never appears.
		for (int i = 0; i < 160 && Flash.logs().indexOf(logLine) < 0; i++)
			Thread.sleep(250);
	}

	@Test
	public void aHeldServerIsClosedByTheNextConnectionThatDoesNotHold() throws Exception {
		Flash.fresh();
		new EnergoProTC65();
		int port = Flash.freePort();
		// Background is set before Open. After Close the port is still bound, as the BindException
		// shows.
		Tcp held = new Tcp(EnergoProTC65.logger, "", String.valueOf(port), "", true);
		held.Background = true;
		held.Open();
		held.Close();
		try {
			new ServerSocket(port).close();
			fail("a server with no client is held");
		} catch (BindException e) {
		}
		// A non-holding Tcp on the same port releases the held server. The port becomes free only
		// after its waiting thread has left, hence the polling below.
		new Tcp(EnergoProTC65.logger, "127.0.0.1", String.valueOf(port), "", false);
		// the port is free once the held server's waiting thread has left
		for (int i = 0;; i++)
			try {
				// Up to 21 tries, 250 ms apart. The last BindException is rethrown.
				new ServerSocket(port).close();
				break;
			} catch (BindException e) {
				if (i == 20)
					throw e;
				Thread.sleep(250);
			}
	}

	@Test
	public void theFirstClientWinsAndTheOtherInputIsClosed() throws Exception {
		// Mode "12": the GPRS client connects first, so the modem input is closed and the GSM port
		// no longer accepts calls.
		Socket client = connect(start("12"));
		await("Client connected on connection");
		String log = Flash.logs();
		assertTrue(log.indexOf("Closing jaldeLia.connects.Modem") > 0);
		try {
			new Socket("127.0.0.1", gsmPort).close();
			assertTrue("the modem still answers calls", false);
		} catch (java.io.IOException e) {
			// no auto-answer any more
		}
		client.close();
		run.join(30000);
		peer.close();
	}

	@Test
	public void aCallWhileASerialClientIsActiveTakesOverTheHeldModem() throws Exception {
		PipedOutputStream typed = new PipedOutputStream();
		InputStream stdin = System.in;
		// The task reads the serial client from System.in. A 4096-byte pipe lets the test type
		// into it, and the original stream is restored in finally.
		System.setIn(new PipedInputStream(typed, 4096));
		try {
			start("11");
			await("Waiting com-port client");
			// The first serial byte makes the task hold the modem and connect to the peer.
			typed.write("x".getBytes());
			await("Holding jaldeLia.connects.Modem");
			Socket out = peer.accept();
			assertEquals("x", read(out.getInputStream(), 1));
			// A GSM call while the serial client is active is bridged to the same peer connection,
			// out.
			Socket caller = connect(gsmPort);
			await("Another connect on");
			caller.getOutputStream().write("hello".getBytes());
			assertEquals("hello", read(out.getInputStream(), 5));
			out.getOutputStream().write("world".getBytes());
			assertEquals("world", read(caller.getInputStream(), 5));
			run.join(30000);
			caller.close();
			out.close();
		} finally {
			System.setIn(stdin);
			peer.close();
		}
	}

	@Test
	public void tc65callOnTheSerialClientBridgesToTheDialledPeer() throws Exception {
		PipedOutputStream typed = new PipedOutputStream();
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setIn(new PipedInputStream(typed, 4096));
		System.setOut(new PrintStream(console, true));
		ServerSocket dialled = new ServerSocket(0);
		// An ATD command typed on the serial line dials this loopback port.
		System.setProperty("standin.gsm.dial", "127.0.0.1:" + dialled.getLocalPort());
		try {
			start("1");
			await("Waiting com-port client");
			// TC65CALL switches the serial client to a bridge with the modem. The dialled call's
			// output then appears on the captured console with CONNECT.
			typed.write("TC65CALL\r".getBytes());
			await("Start bridge with modem");
			typed.write("ATD5551234\r".getBytes());
			Socket call = dialled.accept();
			await("GSM connect! Start bridge session");
			typed.write("hello".getBytes());
			assertEquals("hello", read(call.getInputStream(), 5));
			call.getOutputStream().write("world".getBytes());
			run.join(30000);
			assertTrue(console.toString().indexOf("CONNECT") >= 0);
			assertTrue(console.toString().indexOf("world") >= 0);
			call.close();
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			dialled.close();
			peer.close();
		}
	}
}
