/*
 * Drives the program's menu from scripted keystrokes and checks its screen output and its effects
 * on the program's shared static state, the tables on the flash and the clock. Each test starts
 * from a fresh flash folder and a new EnergoProTC65, which loads config, logger and the task list.
 * menu() then feeds one key string through a SerialPort whose output is captured, and returns what
 * Menu.MainMenu returns. Because clock corrections are static, the @After method restores them so
 * one test's time change cannot leak into the next.
 */
package jaldeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

import jaldeLia.connects.SerialPort;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_gr;
import jaldeLia.db.t_task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	/** a Maket task (type 2), id 5, active all day, every minute, never run */
	private static final String MAKET = "5\r2\r1\r00:00\r23:59\r60\r01/01/2020 00:00:00\r";

	/**
	 * Replaced on every menu() call, so shows() only sees the output of the most recent session.
	 */
	private ByteArrayOutputStream screen;
	private File flash;

	@Before
	public void setUp() throws Exception {
		// A new temporary folder per test, so tables and logs written by one test are not seen by
		// another.
		flash = Flash.fresh();
		new EnergoProTC65();
		// LicenseType is static. It is set after the constructor has run, so every test starts
		// from the same value whatever the constructor left there.
		EnergoProTC65.LicenseType = 65535;
	}

	@After
	public void clock() {
		// theTimeIsSetAndRead and theMainCycleRunsDueTasksAndWritesLastExecBack move the program
		// clock through Utils.CorrectTime. Resetting it to the real time here keeps later tests on
		// the real date.
		Utils.CorrectTime(System.currentTimeMillis());
	}

	/** types the keys into the menu on a serial port, returns the menu's result */
	private int menu(String keys) {
		screen = new ByteArrayOutputStream();
		SerialPort port = new SerialPort(new ByteArrayInputStream(keys.getBytes()), screen);
		// In these tests the result is 1 when the session ends with "q" or a remote session
		// closes, and 0 when it ends with "0" or the login fails.
		return Menu.MainMenu(port, true, EnergoProTC65.config, EnergoProTC65.logger);
	}

	private boolean shows(String text) {
		return screen.toString().indexOf(text) >= 0;
	}

	@Test
	public void rootPasswordOpensTheMainMenuAndQEndsTheProgram() {
		assertEquals(1, menu("1111\rq"));
		assertTrue(shows("EnergoProTC65 vers 1.0.0. Main menu"));
		assertTrue(shows(" 2 - send AT command"));
		assertEquals(0, menu("1111\r0"));
	}

	@Test
	public void threeWrongPasswordsCloseTheMenu() {
		// Each wrong entry uses one of three attempts, so after "1", "2" and "3" the menu closes
		// and returns 0. The next call to menu() starts again with all attempts.
		assertEquals(0, menu("1\r2\r3\r"));
		assertTrue(shows("Wrong password! Try again. 0 attempts left"));
		assertTrue(shows("Menu is not available!"));
		assertFalse(shows("Main menu"));
		menu("1\r1111\r0");
		assertTrue(shows("Main menu"));
	}

	@Test
	public void aRoleWithoutAStoredPasswordCannotLogIn() {
		// With the root password removed from config, "1111" is refused three times. The user
		// password "11" still opens the menu.
		EnergoProTC65.config.remove("ROOT_PASWD");
		assertEquals(0, menu("1111\r1111\r1111\r"));
		assertTrue(shows("Menu is not available!"));
		assertEquals(0, menu("11\r0"));
		assertTrue(shows("Main menu"));
	}

	@Test
	public void aMeterIdThatIsNoNumberIsRefused() {
		assertEquals(0, menu("1111\r" + "3" + "x\r" + "0"));
		assertTrue(shows("Error parsing record number"));
	}

	@Test
	public void aTypedLineThatTimesOutGivesWhatWasTyped() {
		SerialPort port = new SerialPort(new ByteArrayInputStream("ab".getBytes()), new ByteArrayOutputStream());
		// The stream ends without a carriage return, so both reads run into their 100 ms timeout
		// and return the partial line rather than nothing.
		assertEquals("ab", port.ReadWithEcho(100));
		port = new SerialPort(new ByteArrayInputStream("cd".getBytes()), new ByteArrayOutputStream());
		assertEquals("cd", port.ReadWithEchoStart(100));
	}

	@Test
	public void theUserRoleSeesNoRootItems() {
		// "11" logs in with the user role. Keys 2 and 5 are refused, so neither the AT prompt nor
		// the time prompt appears.
		menu("11\r2" + "5" + "0");
		assertTrue(shows("Main menu"));
		assertFalse(shows(" 2 - send AT command"));
		assertFalse(shows(" 5 - set TC65 time"));
		assertTrue(shows("Access denied!"));
		assertFalse(shows("Enter command:"));
		assertFalse(shows("Enter new time"));
	}

	@Test
	public void tablesAreEditedAndTheChangesReachTheProgram() {
		// add the Maket task, add a second one, view, edit the first, delete the second
		menu("1111\r" + "1" + "1" + "2" + "1" + MAKET + "1" + "6\r2\r0\r00:00\r23:59\r120\r\r"
				+ "2" + "1\r" + "5\r2\r1\r01:00\r23:59\r60\r01/01/2020 00:00:00\r" + "3" + "2\r" + "0" + "1" + "0" + "0" + "0");
		assertTrue(shows("Record added"));
		assertEquals(1, EnergoProTC65.tasks.size());
		t_task t = (t_task) EnergoProTC65.tasks.elementAt(0);
		assertEquals(5, t.idTask);
		// The stored start time is the millisecond offset within the day: 01:00 is 3600 × 1000 =
		// 3600000.
		assertEquals(3600000L, t.startTime.getTime());
		assertTrue(shows("01:00:00    | 23:59:00"));

		// A second session on the same flash. It leaves the task table empty, and the static tasks
		// vector shows this without a restart.
		menu("1111\r" + "1" + "1" + "2" + "a" + "0" + "0" + "0" + "0");
		assertEquals(0, EnergoProTC65.tasks.size());
	}

	@Test
	public void dataTablesAreViewedWithAFilter() throws Exception {
		d_gr gr = new d_gr();
		DBTable.openTable(gr + "_777");
		for (int day = 1; day <= 3; day++) {
			// dt is kept in seconds, so the millisecond date is divided by 1000. Days 1 to 3
			// become records 1 to 3.
			gr.dt = (int) (Utils.CreateDate(2024, 1, day, 0, 30, 0) / 1000);
			DBTable.addRecord(gr.toArray());
		}
		DBTable.closeTable();
		// Records are numbered from one, so "recId>1" keeps only the records for 2 and 3 January.
		menu("1111\r" + "1" + "5" + "777\r" + "1" + "recId>1\r" + "0" + "0" + "0");
		assertTrue(shows("02/01/2024"));
		assertTrue(shows("03/01/2024"));
		assertFalse(shows("01/01/2024"));
	}

	@Test
	public void anATCommandIsAnsweredByTheModule() {
		// The module's AT channel answers AT+GSN with a serial number and an unknown command with
		// ERROR.
		menu("1111\r" + "2" + "AT+GSN\r" + "2" + "AT+NOPE\r" + "0");
		assertTrue(shows("358000000000001"));
		assertTrue(shows("ERROR"));
	}

	@Test
	public void theTimeIsSetAndRead() {
		// Key 5 sets the clock and key 4 prints it. Utils.Now() reflects the new time until @After
		// resets it.
		menu("1111\r" + "5" + "01/06/2030 10:00:00\r" + "4" + "0");
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(Utils.Now()));
		assertEquals(2030, c.get(Calendar.YEAR));
		assertTrue(shows("System time is ") && shows("2030"));
	}

	@Test
	public void logsAreListedPagedAndCleaned() {
		// The log file name is the current date as ddmmyyyy followed by ".log", the name the list
		// shows as entry 1.
		String log = Utils.DateToStr(Utils.Now(), "ddmmyyyy") + ".log";
		menu("1111\r" + "6" + "1\r" + "1" + "2" + "0" + "0\r" + "0");
		assertTrue(shows("1 - " + log));
		assertTrue(shows("===Page #1"));
		assertTrue(shows("EnergoProTC65 vers 1.0.0"));
		menu("1111\r" + "6" + "clean\r" + "0");
		assertEquals(0, new File(flash, "log").list().length);
	}

	@Test
	public void aTaskIsRunByItsId() {
		// Id 9 is not in the table and gives "Task not found!". Id 5 is the Maket task just added.
		menu("1111\r" + "1" + "1" + "2" + "1" + MAKET + "0" + "0" + "0" + "7" + "9\r" + "7" + "5\r" + "0");
		assertTrue(shows("Task not found!"));
		assertTrue(shows("Task executed"));
	}

	@Test
	public void aWrongLicenceKeyIsRefused() {
		menu("1111\r" + "8" + "0011aa\r" + "0");
		assertTrue(shows("Client key : "));
		assertTrue(shows("ERROR: Entered the wrong key"));
		// A refused key must not leave a certificate file on the flash.
		assertFalse(new File(flash, "db/tc65.crt").exists());
	}

	@Test
	public void remoteConfigurationSendsAndReplacesTables() throws Exception {
		t_task task = new t_task();
		task.SetFields(new String[] { "5", "2", "1", "00:00", "23:59", "60", "01/01/2020 00:00:00" });
		byte[] row = task.toArray();
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		// "111111" opens the remote configuration mode instead of the main menu. #GETTAB# asks for
		// a table, and #SETTAB# announces one that follows as a 4-byte length, the bytes and two
		// trailing bytes.
		keys.write("111111\r#GETTAB#t_taskParam\r#SETTAB#t_task\r".getBytes());
		keys.write(Utils.intToByteArray(row.length));
		keys.write(row);
		// The two bytes after the row complete the frame that #SETTAB# expects.
		keys.write(new byte[2]);
		keys.write("#CLOSE#\r".getBytes());
		assertEquals(1, menu(keys.toString("ISO-8859-1")));
		assertFalse(shows("Main menu"));

		byte[] table = Flash.read(new File(flash, "db/t_taskParam")).getBytes("ISO-8859-1");
		byte[] sent = screen.toByteArray();
		// The banner ends with "1.0.0>>\r\n", which is 9 characters long, so "at" points at the
		// 4-byte length that precedes the sent table.
		int at = screen.toString("ISO-8859-1").indexOf("1.0.0>>\r\n") + 9;
		assertEquals(table.length, Utils.byteArrayToInt(sent, at));
		for (int i = 0; i < table.length; i++)
			assertEquals(table[i], sent[at + 4 + i]);
		// After the 4-byte length, the table and two more bytes comes the "#OK#" acknowledgement.
		assertTrue(screen.toString("ISO-8859-1").substring(at + 4 + table.length + 2).startsWith("#OK#"));
		// The table written by #SETTAB# is reloaded into the static task list.
		assertEquals(1, EnergoProTC65.tasks.size());
		assertEquals(5, ((t_task) EnergoProTC65.tasks.elementAt(0)).idTask);
	}

	@Test
	public void aTableSentShortIsNotWritten() throws Exception {
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		keys.write("111111\r#SETTAB#t_task\r".getBytes());
		// Announces 33 bytes but sends only 20. The error counts 33 + 2 trailing bytes = 35
		// expected, and the table file is left with length 0.
		keys.write(Utils.intToByteArray(33));
		keys.write(new byte[20]);
		assertEquals(0, menu(keys.toString("ISO-8859-1")));
		assertTrue(shows("#ERROR#java.lang.Exception: Table not received, 20 of 35 bytes"));
		assertEquals(0, new File(flash, "db/t_task").length());
	}

	@Test
	public void theMainCycleRunsDueTasksAndWritesLastExecBack() throws Exception {
		EnergoProTC65 program = new EnergoProTC65();
		// Task 5 has a 60 s period and task 6 a 3600 s period, and neither has a last run time.
		menu("1111\r" + "1" + "1" + "2" + "1" + MAKET + "1" + "6\r2\r1\r00:00\r23:59\r3600\r\r" + "0" + "0" + "0" + "0");
		assertEquals(2, EnergoProTC65.tasks.size());
		// a task read from the table is due at its next period step
		Utils.CorrectTime(Utils.Now() + 60000);
		// After the clock moves on by 60 s only task 5 is due. Its run time is written back to the
		// table, and the test compares it at minute precision.
		program.MainCycle();
		String log = Flash.logs();
				assertTrue(log.indexOf("Executing task id_5") > 0);
		assertFalse(log.indexOf("Executing task id_6") > 0);
		t_task t = (t_task) DBTable.ReadToVector(new t_task(), "idTask=5", null).elementAt(0);
		assertEquals(Utils.Now() / 60000, t.lastExec.getTime() / 60000);
	}
}
