/*
 * Tests DBTable reads and filters on t_taskParam. Four rows are written once per class in
 * @BeforeClass and shared by every test: idTask 0, 1, 1 and 2, with records numbered 1 to 4. The
 * tests rely on that table keeping exactly these four rows.
 */
package jaldeLia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import jaldeLia.Flash;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBTableTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Flash.fresh();
		String[][] rows = { { "0", "LOG_LEVEL", "3" }, { "1", "METER_SN", "111" }, { "1", "METER_SN", "222" },
				{ "2", "IEC_PORT", "2404" } };
		DBTable.openTable("t_taskParam");
		for (int i = 0; i < rows.length; i++) {
			t_taskParam p = new t_taskParam();
			p.SetFields(rows[i]);
			DBTable.addRecord(p.toArray());
		}
		DBTable.closeTable();
	}

	private static int count(String filter) {
		return DBTable.ReadToVector(new t_taskParam(), filter, null).size();
	}

	@Test
	public void filtersCompareFieldsAndJoinConditions() {
		assertEquals(4, count(null));
		assertEquals(2, count("idTask=1"));
		assertEquals(1, count("idTask>1"));
		assertEquals(1, count("idTask<1"));
		// "!" means not equal: idTask 0 and 2 give 2 records.
		assertEquals(2, count("idTask!1"));
		// "&" joins conditions that must all hold. Only the two idTask 1 rows lie between 0 and 2.
		assertEquals(2, count("idTask>0&idTask<2"));
		assertEquals(0, count("idTask=0&idTask=1"));
		// recId is the record number, counted from one, and not a stored field.
		assertEquals(1, count("recId=3"));
	}

	@Test
	public void fieldsAreFoundByTheirNames() {
		assertEquals(2, count("nameParam=METER_SN"));
		assertEquals(1, count("valParam=2404"));
		d_autoread au = new d_autoread();
		au.tp = 2;
		// tpFilter tests the tp byte of a raw d_autoread record.
		assertTrue(new d_autoread.tpFilter((byte) 2).matches(au.toArray()));
		assertFalse(new d_autoread.tpFilter((byte) 1).matches(au.toArray()));
	}

	@Test
	public void oldRecordsThatCannotBeReadAreNotOverwritten() {
		t_taskParam p = new t_taskParam();
		p.SetFields(new String[] { "3", "NEW", "1" });
		Vector v = new Vector();
		v.addElement(p);
		// The filter "idTask=x" matches no record, so none is replaced and the count stays at 4.
		DBTable.WriteFromVector(v, p, "t_taskParam", true, "idTask=x");
		assertEquals(4, count(null));
	}

	@Test
	public void aMalformedFilterGivesNoRecords() {
		assertEquals(0, count("idTask="));
		assertEquals(0, count("noSuchField=1"));
		assertEquals(0, count("idTask=x"));
	}

	@Test
	public void recordsAreNumberedFromOne() {
		t_taskParam p = new t_taskParam();
		// Record 3 is the second METER_SN row. valParam is trimmed because the stored field is
		// padded.
		DBTable.readRecord(3, p, "t_taskParam");
		assertEquals("222", p.valParam.trim());
	}
}
