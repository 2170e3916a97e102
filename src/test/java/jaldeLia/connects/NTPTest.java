/*
 * Asks an NTP server for the time through NTP.Open and checks CorrectDate. On loopback the time is
 * within 5 s of the local clock. Without a server Open returns non-zero, CorrectDate stays 0 and
 * the logger records the error.
 */
package jaldeLia.connects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jaldeLia.Flash;
import jaldeLia.logger.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/** Needs the NTP server on loopback: chronyd -x -n -f stubs/chrony.conf (.ci/run starts it). */
public class NTPTest {

	private static Logger logger;

	@BeforeClass
	public static void setUp() throws Exception {
		Flash.fresh();
		logger = new Logger();
	}

	@Test
	public void theClockComesFromTheServerOnLoopback() {
		NTP ntp = new NTP("127.0.0.1", "internet", logger);
		assertEquals(0, ntp.Open());
		assertTrue(Math.abs(ntp.CorrectDate - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void noServerGivesAnError() throws Exception {
		NTP ntp = new NTP("127.0.0.2", "internet", logger);
		assertTrue(ntp.Open() != 0);
		// CorrectDate is left at 0 when no answer comes.
		assertEquals(0, ntp.CorrectDate);
		assertTrue(Flash.logs().indexOf("NTP error") > 0);
	}
}
