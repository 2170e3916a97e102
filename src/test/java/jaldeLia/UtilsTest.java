/*
 * Checks two Utils helpers: StringSplit keeps empty fields, including a leading one, and
 * intToShortArray gives the bytes low byte first.
 */
package jaldeLia;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void textIsSplitAtEverySeparator() {
		assertArrayEquals(new String[] { "a", "", "b" }, Utils.StringSplit(",", "a,,b"));
		assertArrayEquals(new String[] { "", "a" }, Utils.StringSplit("\r\n", "\r\na"));
	}

	@Test
	public void anIntIsSplitIntoItsBytes() {
		// 0x123456 gives 0x56, 0x34, 0x12 and then a zero high byte.
		assertArrayEquals(new short[] { 0x56, 0x34, 0x12, 0 }, Utils.intToShortArray(0x123456));
	}
}
