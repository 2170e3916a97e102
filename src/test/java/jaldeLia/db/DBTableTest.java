package jaldeLia.db;

import static org.junit.Assert.assertEquals;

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
		assertEquals(2, count("idTask!1"));
		assertEquals(2, count("idTask>0&idTask<2"));
		assertEquals(0, count("idTask=0&idTask=1"));
		assertEquals(1, count("recId=3"));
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
		DBTable.readRecord(3, p, "t_taskParam");
		assertEquals("222", p.valParam.trim());
	}
}
