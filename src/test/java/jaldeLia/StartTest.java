/*
 * Checks what the program does when it is constructed and when startApp runs, each test on a fresh
 * flash. The console is replaced for startApp: input comes from Flash.type and output is captured,
 * so the prompts and the log show where start-up stopped.
 */
package jaldeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import jaldeLia.db.DBTable;
import jaldeLia.db.t_taskParam;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

	@Before
	public void setUp() throws Exception {
		Flash.fresh();
	}

	@Test
	public void startWritesDefaultSettingsOnceAndLogsTheBanner() throws Exception {
		// Constructed twice on the same flash. The assertions show the default settings are still
		// present only once.
		new EnergoProTC65();
		new EnergoProTC65();
		Vector params = DBTable.ReadToVector(new t_taskParam(), "idTask=0", null);
		// Eleven default parameters are stored under idTask 0, and the same eleven are loaded into
		// config.
		assertEquals(11, params.size());
		assertEquals(11, EnergoProTC65.config.size());
		assertEquals("120000", EnergoProTC65.config.get("MENU_WAIT"));
		assertTrue(Flash.logs().indexOf("EnergoProTC65 vers 1.0.0") > 0);
	}

	@Test
	public void theOldMeterTableIsConvertedRecordByRecord() throws Exception {
		File db = new File(System.getProperty("standin.flash"), "db");
		db.mkdirs();
		FileOutputStream old = new FileOutputStream(new File(db, "t_meter"));
		for (int i = 0; i < 29; i++)
			old.write(i + 1);
		old.close();
		new EnergoProTC65();
		byte[] meters = Flash.read(new File(db, "t_meters")).getBytes("ISO-8859-1");
		assertEquals(44, meters.length);
		// The byte at old index 12 (value 13) ends up at index 22 of the 44-byte converted table.
		assertEquals(13, meters[22]);
		assertFalse(new File(db, "t_meter").exists());
	}

	@Test
	public void withoutLicenceTheKeyIsAskedAndAWrongKeyEndsTheProgram() throws Exception {
		EnergoProTC65 program = new EnergoProTC65();
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// startApp writes to System.out. The original stream is restored in finally even if
		// startApp throws.
		System.setOut(new PrintStream(console));
		// "0123" is the answer to the licence key prompt. It is wrong, so start-up ends before the
		// task manager starts.
		Flash.type("0123\r");
		try {
			program.startApp();
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString().indexOf("Client key : ") >= 0);
		assertTrue(console.toString().indexOf("Enter license key:") >= 0);
		String log = Flash.logs();
		assertTrue(log.indexOf("ERROR: License file not exists") > 0);
		assertTrue(log.indexOf("ERROR: Entered the wrong key") > 0);
		assertFalse(log.indexOf("Starting task manager") > 0);
	}

	@Test
	public void aClockBefore2011IsSetFromTheConsoleBeforeTheKeyPrompt() throws Exception {
		EnergoProTC65 program = new EnergoProTC65();
		// A clock in 2010 makes startApp ask for the time first. The first typed line sets it, and
		// "bad" is then read as the licence key.
		Utils.CorrectTime(Utils.CreateDate(2010, 5, 1, 10, 0, 0));
		Flash.type("01/06/2012 10:00:00\rbad\r");
		try {
			program.startApp();
		} finally {
			Utils.CorrectTime(System.currentTimeMillis());
		}
		String log = Flash.logs();
		assertTrue(log.indexOf("System time changed to 01/06/2012 10:00") > 0);
		assertTrue(log.indexOf("ERROR: Entered the wrong key") > 0);
	}
}
