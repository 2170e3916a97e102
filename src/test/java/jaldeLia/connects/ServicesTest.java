/*
 * Sends through SMS, Ftp, SMTP and GPRS using the module's AT channel. Successful sends are
 * appended to the service-out.txt file that Flash.fresh names, and results are also logged. The
 * second test sets system properties that make the module refuse, then checks the failure codes
 * and log lines. Those properties are cleared in finally so later tests see a working module.
 */
package jaldeLia.connects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jaldeLia.Flash;
import jaldeLia.logger.Logger;

import org.junit.Test;

/** SMS, FTP, SMTP and the GPRS connection, which no task calls yet, through the module's AT channel */
public class ServicesTest {

	@Test
	public void messagesAndFilesGoOutThroughTheModulesServices() throws Exception {
		File flash = Flash.fresh();
		Logger logger = new Logger();
		SMS sms = new SMS();
		// SMS.Send returns 1 on success here. Ftp.Send, SMTP.Send and GPRS.Open return 0.
		assertEquals(1, sms.Send("+380501234567", "meter 1 alarm"));

		Ftp ftp = new Ftp(logger);
		ftp.setParam("FTP_SERV", "127.0.0.1");
		ftp.setParam("smBody", "maket body");
		assertEquals(0, ftp.Send());

		SMTP smtp = new SMTP(logger);
		smtp.setParam("smBody", "mail body");
		assertEquals(0, smtp.Send());
		// An SMTP object without a logger still sends. Only its log lines are absent.
		smtp = new SMTP(null);
		smtp.setParam("smBody", "unlogged mail");
		assertEquals(0, smtp.Send());

		assertEquals(0, new GPRS(logger).Open());

		String sent = Flash.read(new File(flash, "service-out.txt"));
		assertTrue(sent.indexOf("SMS: meter 1 alarm") >= 0);
		assertTrue(sent.indexOf("maket body") >= 0);
		assertTrue(sent.indexOf("mail body") >= 0);
		assertTrue(sent.indexOf("unlogged mail") >= 0);
		String log = Flash.logs();
		assertTrue(log.indexOf("File has been sent.") > 0);
		assertTrue(log.indexOf("Email has been sent.") > 0);
		assertTrue(log.indexOf("GPRS connection opened") > 0);
	}

	@Test
	public void whatTheNetworkDoesNotTakeIsReportedAsFailed() throws Exception {
		Flash.fresh();
		// These properties make the module report the SMS and the FTP and mail services as failed
		// until cleared.
		System.setProperty("standin.sms.sent", "0");
		System.setProperty("standin.service.state", "5");
		try {
			// A refused SMS returns -2, while Ftp and SMTP return -1.
			assertEquals(-2, new SMS().Send("+380501234567", "meter 1 alarm"));
			Ftp ftp = new Ftp(new Logger());
			ftp.setParam("FTP_SERV", "127.0.0.1");
			ftp.setParam("smBody", "maket body");
			assertEquals(-1, ftp.Send());
			assertEquals(-1, new SMTP(new Logger()).Send());
		} finally {
			System.clearProperty("standin.sms.sent");
			System.clearProperty("standin.service.state");
		}
		String log = Flash.logs();
		assertTrue(log.indexOf("ERROR while sending ftp file.") > 0);
		assertTrue(log.indexOf("ERROR while sending Email.") > 0);
	}
}
