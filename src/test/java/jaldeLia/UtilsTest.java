package jaldeLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void textIsSplitAtEverySeparator() {
		assertArrayEquals(new String[] { "a", "", "b" }, Utils.StringSplit(",", "a,,b"));
		assertArrayEquals(new String[] { "", "a" }, Utils.StringSplit("\r\n", "\r\na"));
	}

	@Test
	public void anIntIsSplitIntoItsBytes() {
		assertArrayEquals(new short[] { 0x56, 0x34, 0x12, 0 }, Utils.intToShortArray(0x123456));
	}

	@Test
	public void summerTimeStartsAndEndsOnTheHour() {
		// the last Sundays of March and October 2026 are the 29th and the 25th
		assertTrue(Utils.IsDaylightSavingTime(Utils.CreateDate(2026, 3, 29, 2, 30, 0)));
		assertFalse(Utils.IsDaylightSavingTime(Utils.CreateDate(2026, 3, 29, 1, 59, 0)));
		assertTrue(Utils.IsDaylightSavingTime(Utils.CreateDate(2026, 10, 25, 2, 59, 0)));
		assertFalse(Utils.IsDaylightSavingTime(Utils.CreateDate(2026, 10, 25, 3, 30, 0)));
	}
}
