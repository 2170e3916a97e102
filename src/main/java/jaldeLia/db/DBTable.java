/*
 * Stores each table as a flat file of fixed-size records under disk plus dbDir, and runs
 * meter-reading queries over those files. One set of static fields holds the open connection and
 * its streams, so only one table is open at a time, openTable must come before addRecord, and
 * readRecord, ReadToVector and WriteFromVector close it in finally. ReadToVector loads a whole
 * file and can keep only the records that pass a text filter; createFilter parses that filter and
 * filterRec tests it. WriteFromVector rewrites a whole file from a Vector. Record ids are 1-based
 * positions in the file, and the Get methods read per-meter tables named by the record's toString
 * plus "_" plus the meter number.
 */
package jaldeLia.db;

import zalleRia.CommonFileConnection;

import jaldeLia.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DBTable {
	
	static private String dbDir = "db";
	
	static private String disk = "file:///a:/";
	/**
	 * Shared by every method, including deleteTable, which replaces it.
	 */
	static private CommonFileConnection fconn = null;
	static private InputStream is = null;
	static private OutputStream os = null;
	static private String tabName = "";
	// set when the last ReadToVector failed, so WriteFromVector keeps the old table
	static private boolean readError = false;
	
	/**
	 * Creates the file when it is missing, then opens an input stream and an output stream placed
	 * at the current file size, so writes append. On any failure every field is closed and nulled,
	 * which makes addRecord throw and makes the readers fall into their catch blocks.
	 */
	public static void openTable(String tName)
	{
		try {
			tabName = tName;
			fconn = new CommonFileConnection(disk+dbDir+"/"+tabName);
			if (!fconn.exists()) fconn.create();
			is = fconn.openInputStream(); 
			os = fconn.openOutputStream(fconn.fileSize());	
		} catch (Exception e){
			e.printStackTrace(); 
			closeTable();
		}
		
	}
	
	public static void closeTable()
	{
		try {
			if (os != null){
				os.close(); os = null;
			}	
			if (is != null){
				is.close();
				is = null;
			}	
			if (fconn != null){
				fconn.close();
				fconn = null;
			}	
		} catch (Exception e){ e.printStackTrace(); } 
	}
	
	/**
	 * Uses the shared fconn and afterwards nulls is, os and fconn without closing the streams, so
	 * any table still open is dropped; call it only after closeTable.
	 */
	public static void deleteTable(String name)
	{
		try
		{
			fconn = new CommonFileConnection(disk+dbDir+"/"+name);
			if (fconn.exists()) fconn.delete();
			fconn.close();
			is = null;	os = null; fconn = null;					
		} catch (Exception e){e.printStackTrace(); }
	}
	
	/**
	 * Appends rec at the end of the open table. rec should be exactly one record long, because
	 * readers slice the file by getSize and ignore a trailing partial record.
	 */
	public static void addRecord(byte [] rec) throws Exception
	{
		if (fconn != null)
		{
			if (os == null) os = fconn.openOutputStream(fconn.fileSize());
			os.write(rec);
		}
		else throw new Exception("Table is not open");
	} 
	
	/**
	 * Reads from the table named by tr.toString().
	 */
	public static byte[] readRecord(int rNum, TableRecord tr) {
		return readRecord(rNum, tr, tr.toString());
	}
	
	/**
	 * rNum is 1-based: with a record size of 20, record 3 is read from byte offset 40. Returns
	 * null when opening, skipping or reading fails, and the table is closed either way.
	 */
	public static byte[] readRecord(int rNum, TableRecord tr, String name)
	{
		byte recData[] = new byte[tr.getSize()];
		try
		{
			openTable(name); is.reset(); 
			is.skip((rNum - 1) * tr.getSize()); 
			is.read(recData); tr.fromArray(recData);
		} catch (Exception e) { e.printStackTrace(); recData = null; } 
		finally { closeTable();	}
		return recData;
	}
	
	/**
	 * recId is 1-based. An id outside 1..size makes setElementAt throw to the caller, because
	 * nothing here catches it. The whole table is rewritten.
	 */
	public static void setRecord(String tName, int recId, TableRecord tblr)
	{
		Vector v = ReadToVector(tblr, null, tName);
		v.setElementAt(tblr, recId - 1);
		WriteFromVector(v, tblr, tName, false, "");
	}
	
	/**
	 * Removing a record renumbers every record after it: deleting id 3 of 5 makes the old 4 and 5
	 * become 3 and 4.
	 */
	public static void deleteRecord(String tName, int recId, TableRecord tblr)
	{
		try
		{
			Vector v = ReadToVector(tblr, null, tName);
			v.removeElementAt(recId - 1);
			WriteFromVector(v, tblr, tName, false, "");
		}catch (Exception e) { e.printStackTrace();	}
	}
	
	
	/**
	 * Only the first character of zn is matched, and the result is its index in d: 0 for =, 1 for
	 * >, 2 for <, 3 for !, or -1 when nothing matches.
	 */
	private static byte actIdx(char d[], String zn)
	{	
		for (byte j = 0; j < d.length; j++)
			if (zn.charAt(0) == d[j]) return j;
		return -1;
	}
	
	// создает структуру cодержащую байт поля, тип условия и значение
	private static byte[][] createFilter(TableRecord r, String f, byte fparamret[][]){
		// Tokens come in groups of field, operator and value, with one joining token between
		// groups, so n conditions need 4n-1 tokens. If "dr=1&dt>5" splits into 7 tokens, (7+1)/4
		// gives 2 conditions; 5 tokens fail the check and the method returns null. For each
		// condition, fparamret receives the field's byte offset and the operator code.
		byte golvIt = 0, idx = 0;
		byte [][]frec;
		if ((f == null) || (f.trim().length() == 0)) return null;
		char d[] = {'=', '>', '<', '!', '&', '|'};
		Vector v = Utils.StringSplit(d, f, true);
		if ((v.size() < 3) || (((v.size() + 1) % 4) != 0)) return null;
		golvIt = (byte)((v.size() + 1) / 4); 
		frec = new byte[golvIt][];
		for (byte numUsl = 0; numUsl < golvIt; numUsl++)
		{
			// Group numUsl starts at token 4*numUsl, with the operator at idx+1 and the value at
			// idx+2.
			idx = (byte)((numUsl) * 3 + numUsl);
			// получаем параметры поля из названия 
			byte param[];
			try { param = r.getFieldParams((String)v.elementAt(idx)); }
			catch (Exception e) { e.printStackTrace(); return frec;  }
			// Both entries -1 marks an unknown field. An offset of -1 alone stands for the record
			// id, which filterRec takes from the record's position instead of the buffer.
			if (param == null || param[0] == -1 && param[1] == -1 ) return null;
			fparamret[numUsl][0] = param[0];
			fparamret[numUsl][1] = actIdx(d, (String)v.elementAt(idx + 1)); // код условия
			if (fparamret[numUsl][1] == -1) return null; 
			// The type code sets the encoded value's width: code 0 gives one byte, code 1 two,
			// codes 2, 6 and 8 four, codes 3, 4 and 5 eight, and code 7 the string's own bytes.
			// filterRec picks its comparison from these widths. A value that fails to parse throws
			// inside ReadToVector's try, which sets readError.
			switch (param[1]) // тип поля
			{
				case 0:	frec[numUsl] = new byte[1]; frec[numUsl][0] = Byte.parseByte((String)v.elementAt(idx + 2)); break;
				case 1: {
					frec[numUsl] = new byte[2];
					short x = (short)Integer.parseInt((String)v.elementAt(idx + 2));
					DBUtils.shortToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 2: {
					frec[numUsl] = new byte[4];
					int x = Integer.parseInt((String)v.elementAt(idx + 2));
					DBUtils.intToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 3: {
					frec[numUsl] = new byte[8];
					long x = Long.parseLong((String)v.elementAt(idx + 2));
					DBUtils.longToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 4: {
					frec[numUsl] = new byte[8];
					double x = Double.parseDouble((String)v.elementAt(idx + 2));
					DBUtils.doubleToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 5: {
					frec[numUsl] = new byte[8];
					long x = Long.parseLong((String)v.elementAt(idx + 2));
					DBUtils.longToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 6: {
					frec[numUsl] = new byte[4];
					int x = Integer.parseInt((String)v.elementAt(idx + 2));
					DBUtils.intToByteArray(x, frec[numUsl], 0); 
					}
					break;
				case 7: {
					String x = (String)v.elementAt(idx + 2);
					frec[numUsl] = x.getBytes();
					}
					break;
				case 8: {
					frec[numUsl] = new byte[4];
					float x = Float.parseFloat((String)v.elementAt(idx + 2));
					DBUtils.floatToByteArray(x, frec[numUsl], 0);
					}
					break;
				default: break;
			}
		}
		return frec;
	}
	
	// проверяет соответствует ли данная запись фильтру
	// в зависимости от типа поля и условия вытаскивает байты и сравнивает числовым или побайтно 
	private static boolean filterRec(byte []buffer, int rec_offset, byte [][]rec, byte [][]action, int id)
	{
		// Conditions are tested in order and all must hold; the joining token between them is
		// never read.
		boolean rV = false;
		for (byte numUsl = 0; numUsl < rec.length; numUsl++)
		{
			switch(action[numUsl][1])
			{
				case 0: // "="
					// Offset -1 compares the 1-based record id with the value read as an int.
					// Otherwise only the value's own bytes are compared, so a shorter string
					// matches any field that starts with it.
					if (action[numUsl][0] == -1) 
					{
						//Читаем первый 4 байта как recId 
						long x1 = (long)id, x2 = DBUtils.byteArrayToInt(rec[numUsl], 0);
						if (x1 == x2) rV = true; else return false;
					}else
					{
						for (int i = 0; i < rec[numUsl].length; i++)
							if (buffer[rec_offset + i + action[numUsl][0]] != rec[numUsl][i]) return false;
						rV = true;
					}
					break;
				case 1: // ">"
				{
					long x1 = 0, x2 = 0;
					// The value's width selects how both sides are read: 1 as a signed byte, 2 as
					// a short, 4 as an int or the record id, 8 as a long, all widened to long. Any
					// other width, such as a string's, fails the condition.
					switch (rec[numUsl].length)
					{
					case 1: rV = buffer[rec_offset + action[numUsl][0]] > rec[numUsl][0]; break;
					case 2: x1 = DBUtils.byteArrayToShort(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToShort(rec[numUsl], 0);
							rV = x1 > x2; break;
					case 4: if (action[numUsl][0] == -1) x1 = (long)id;
							else x1 = DBUtils.byteArrayToInt(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToInt(rec[numUsl], 0);
							rV = x1 > x2; break;
					case 8: x1 = DBUtils.byteArrayToLong(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToLong(rec[numUsl], 0);
							rV = x1 > x2; break;
					default: return false;
					}
					break;
				}
				case 2: // "<"
				{
					long x1 = 0, x2 = 0;
					// Widths are read the same way as for ">".
					switch (rec[numUsl].length)
					{
					case 1: rV = buffer[rec_offset + action[numUsl][0]] < rec[numUsl][0]; break;
					case 2: x1 = DBUtils.byteArrayToShort(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToShort(rec[numUsl], 0);
							rV = x1 < x2; break;
					case 4: if (action[numUsl][0] == -1) x1 = (long)id;
							else x1 = DBUtils.byteArrayToInt(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToInt(rec[numUsl], 0);
							rV = x1 < x2; break;
					case 8: x1 = DBUtils.byteArrayToLong(buffer, rec_offset + action[numUsl][0]);
							x2 = DBUtils.byteArrayToLong(rec[numUsl], 0);
							rV = x1 < x2; break;
					default: return false;
					}
					break;
				}
				case 3: // "!="
					// True when at least one byte differs; with offset -1, the record id is
					// compared instead.
					if (action[numUsl][0] == -1) 
					{
						//Читаем первый 4 байта как recId 
						long x1 = (long)id, x2 = DBUtils.byteArrayToInt(rec[numUsl], 0);
						if (x1 != x2) rV = true; else return false;
					} else
					{
						int t = 0;
						for (int i = 0; i < rec[numUsl].length; i++)
							if (buffer[rec_offset + i + action[numUsl][0]] == rec[numUsl][i]) t++; 
						if (t != rec[numUsl].length) rV = true; else return false;
					}
					break;
			}
			// Stops at the first false condition or after the last condition.
			if (!rV || numUsl + 1 >= rec.length) return rV;
		}
		return rV;
	}
	
	/**
	 * Reads the table named tname, or t.toString() when tname is null or empty, and returns new
	 * instances of t's class. Each instance gets RecId set to its 1-based file position, even when
	 * filtered. On any failure readError is set and the records gathered so far are returned; the
	 * Vector is never null.
	 */
	public static Vector ReadToVector(TableRecord t, String f, String tname)
	{
		Vector resV = new Vector();
		readError = false;
		try
		{
			if ((tname != null) && (tname.length() != 0)) openTable(tname);
			else openTable(t.toString());
			if (is == null){
				is = fconn.openInputStream();
			} else is.reset();
			byte []b = new byte[(int)fconn.fileSize()];
			is.read(b, 0, b.length);
			is.close();
			// The division truncates, so bytes short of a full record are ignored: 105 bytes with
			// a record size of 20 give 5 records.
			int recCount = b.length / t.getSize();
			byte []r =  new byte[t.getSize()];
			boolean useFilter = false;
			byte [][]f_arr = null;
			// There is room for 10 conditions. An eleventh overruns this array, and the exception
			// sets readError.
			byte [][]fparam = new byte[10][2]; // байт поля + код условия
			if (f != null && f.length() > 0){
				f_arr = createFilter(t, f, fparam);
				if (f_arr == null) throw (new Exception("Error create filter"));
				useFilter = true;
			}
			for (int idx = 0; idx < recCount; idx++)
			{
				if (!useFilter)
				{
					// newInstance needs a public no-argument constructor. A fresh instance per
					// record keeps the Vector's elements distinct, while r is reused as the copy
					// buffer.
					Class c = t.getClass(); t = (TableRecord)c.newInstance();					
					System.arraycopy(b, idx * t.getSize(), r, 0, r.length);
					t.fromArray(r); t.RecId = idx + 1;
					resV.addElement(t);
				} else
				{
					if (filterRec(b, idx * t.getSize(), f_arr, fparam, idx + 1))
					{
						Class c = t.getClass(); t = (TableRecord)c.newInstance();					
						System.arraycopy(b, idx * t.getSize(), r, 0, r.length);
						t.fromArray(r); t.RecId = idx + 1;
						resV.addElement(t);
					}
				}
			}
		} catch (Exception e) {	e.printStackTrace(); readError = true; } finally {closeTable();}
		return resV;
	}
	
	// если addToOld = true, то записи добавляются в конец существующих, отобранных по trancateFilter
	public static void WriteFromVector(Vector v, TableRecord tr, String tname, boolean addToOld, String trancateFilter)
	{
		try
		{
			// With addToOld, the surviving old records come first, then v. An old record that
			// fails trancateFilter is dropped: "dt>100" keeps only old records whose dt is over
			// 100, and an empty filter keeps them all.
			Vector vo = null;
			if (addToOld)
			{
				vo = ReadToVector(tr, trancateFilter, tname);
				// a failed read or filter leaves the old table as it is
				if (readError) throw new Exception("Old records of " + tname + " not read");
				//Добавляем все вектор в конец
				for(int i = 0; i < v.size(); i++)
				{
					vo.addElement(v.elementAt(i));
				}
				deleteTable(tname);
			} else vo = v;
			openTable(tname);
			// The buffer is sized from the tr passed in, while each copy uses the element's own
			// size, so all elements must share tr's record size.
			byte []b = new byte[tr.getSize() * vo.size()];
			int recCount = vo.size();
			byte []r;
			for (int idx = 0; idx < recCount; idx++)
			{
				tr = (TableRecord)vo.elementAt(idx);
				r = tr.toArray();
				System.arraycopy(r, 0, b, idx * tr.getSize(), r.length);
			}
				// openTable left os placed at the end of the file, so it is closed and reopened at
				// the start after truncating; the new bytes then replace the old ones instead of
				// being appended.
				fconn.truncate(0);
				if (os != null) os.close();
				os = fconn.openOutputStream();
				os.write(b);
				os.flush();
				os.close();
		} catch (Exception e) {	e.printStackTrace(); } finally {closeTable();}
	}

	// функция выбирает нр по счетчику
	public static int GetMetterId(String np)
	{
		try
		{
				// np goes into the filter as it is, so it must contain none of = > < ! & |, or the
				// filter is misparsed. Returns the meterSN of the first match, or -1 when there is
				// none.
				String filter = "np="+np; 
				Vector v = ReadToVector(new t_meter(), filter, null);
				if ((v.size() <= 0)) return -1;
				return ((t_meter)v.firstElement()).meterSN;
		} catch (Exception e) { e.printStackTrace(); }		
		return -1;
	}	
	
	public static Object GetLast30Gr(int metterId, String dr, Date date)
	{
		// Always returns null; the arguments are not used.
		return null;
	}
	

	
	// функция выбирает показания на начало дня по зоне
	public static double GetDayBegin(int metterId, String direction, Date requestDate,
			Date recordTime, int zone)
	{
		// recordTime is an output and receives the time the returned value refers to. Returns -1
		// when no autoread record matches.
		if (zone == 5) return 0;
		double result = -1;
		boolean asc = true;
		String sn = String.valueOf(metterId);
		// Long.MAX_VALUE asks for the latest reading: records are read from a fixed early date,
		// and the last one is taken.
		if (requestDate.getTime() == Long.MAX_VALUE)
		{
			asc = false;
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, 2000);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.DATE, 1);
			recordTime.setTime(Utils.trimTime(c.getTime().getTime()));
		}else
			recordTime.setTime(requestDate.getTime());

		TableRecord tr_au = new d_autoread(); 
		// Writing dt>seconds-1 makes the bound inclusive: for recordTime 86400000 ms the filter is
		// dt>86399, which keeps 86400 and later.
		String filter = "dr="+direction+"&dt>"+
						Integer.toString((int)(recordTime.getTime() / 1000) - 1);
		Vector v = ReadToVector(tr_au, filter, (new StringBuffer().append(tr_au)).append("_").append(sn).toString());
		if ((v != null) && (v.size() > 0)) 
		{
			d_autoread record = (asc ? (d_autoread)v.firstElement() : 
									(d_autoread)v.lastElement());
			result = record.GetZn(zone);
			int autoreadDate = record.dt;
			long autoreadDateL = autoreadDate;
			// если дата записи не совпадает с запрошенной: для зоны 1 вычитаем получасовки
			// между ними, для остальных зон ставим ноль
			if (!asc) recordTime.setTime(autoreadDateL * 1000);
			// For example, a reading of 5000 stored at T+3600 s, with half hours of 200 and 300
			// stamped strictly between T and T+3600, gives 4500. A half hour stamped exactly at T
			// falls outside the strict bounds. In the latest-reading case the two times are equal,
			// so nothing is subtracted.
			if ((autoreadDateL * 1000) != recordTime.getTime())
				if (zone != 1) result  = 0;
				else
				{
					TableRecord tr_gr = new d_gr();
					String filter_gr = "dr="+direction+"&dt>"+
									   Integer.toString((int)(recordTime.getTime() / 1000))+
									   "&dt<"+Integer.toString(autoreadDate);
					Vector v_gr = ReadToVector(tr_gr, filter_gr, (new StringBuffer().append(tr_gr)).append("_").append(sn).toString());	
					if ((v_gr != null) && (v_gr.size() > 0))
					{
						Enumeration e = v_gr.elements();
						while (e.hasMoreElements()) result -= ((d_gr)e.nextElement()).val;
					}
				}
		}
		return result;
	}
	
	
    // получение получасовок
	public static Object[] GetGr(int metterId, String dr, Date date)
	{
		// Each half hour in the window [date, date+86400 s) goes to slot ind-1, so ind must lie in
		// 1..48 or the array store throws to the caller. A later record with the same ind
		// overwrites an earlier one, and empty slots become -1.
		Object [] result = new Object[48];
		String sn = String.valueOf(metterId);
		TableRecord tr_gr = new d_gr();
		String filter_gr = "dr="+dr+"&dt>"+
		Integer.toString((int)(date.getTime() / 1000) - 1)+
		"&dt<"+Integer.toString((int)(date.getTime() / 1000) + 86400);
		// берем все получасовки
		Vector v_gr = ReadToVector(tr_gr, filter_gr, (new StringBuffer().append(tr_gr)).append("_").append(sn).toString());
		// вносим получасовки в массив
		if (v_gr.size() > 0)
		{
			Enumeration e = v_gr.elements();
			while (e.hasMoreElements())	
			{
				d_gr gritem = (d_gr)e.nextElement();
				result[gritem.ind - 1] = new Double(gritem.val);
			}
		}
		for (int i = 0; i < 48; i++)
			if (result[i] == null) result[i] = new Double(-1);
		
        return result;
	}
	
    // получение всего получасовки текущих суток
	public static Object[][] GetGrPokaz(int metterId, String dr, Date[][] date)
	{
		// dt is a copy because GetDayBegin may move it to the latest record's time, and the half
		// hours are then read for that time. date[0] is replaced on return.
		Date dt = new Date(date[0][0].getTime());
		double DayBegin = GetDayBegin(metterId, dr, date[0][0], dt, 1) / 1000;
		Object []gr, result;
		gr = GetGr(metterId, dr, dt);
		result =  new Object[48]; 
		
		// A day start of -1, meaning no reading, becomes -0.001 after the division and returns
		// null.
		if ((DayBegin < 0) || (gr == null)) return null;
		for (int i = 0; i < 48; i++)
		{
			// Slot i holds the start value plus all earlier half hours, skipping those marked -1;
			// both in the start value's unit (kWh / 1000).
			result[i] = new Double(DayBegin);
			if (((Double)gr[i]).doubleValue() != -1)
				DayBegin += ((Double)gr[i]).doubleValue() / 1000;
		}
		// Example: a start of 5000 gives 5, and half hours of 200, -1 and 300 give slots 5, 5.2,
		// 5.2 and 5.5, which are scaled here to 50000, 52000, 52000 and 55000.
		for (int i = 0; i < 48; i++)
			result[i] = new Double(((Double)result[i]).doubleValue() * 10000);
		
		Date []dateList = new Date[4];
		Object [][]resultList = new Object[4][];
		// Three groups of 16 slots cover the 48 half hours; the fourth group holds a single -1.
		resultList [0] = new Object[16]; 
		resultList [1] = new Object[16];  
		resultList [2] = new Object[16]; 
		resultList [3] = new Object[1]; resultList [3][0] = new Double(-1);
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 16; i++) {
				resultList[j][i] = result[j*16+i];
			}	
		}

		long dtLong = dt.getTime();
		// Offsets of 0, 480, 960 and 1440 minutes from dt mark the start of each group, and the
		// last one falls a full day later.
		for (int i = 0; i < 4; i++){
			dateList[i] = new Date(Utils.addMinutes(dtLong, 60*8*i));
		}
		date[0] = dateList;
					
		return resultList; 
	}
	
    // получение многофункциональной от последней записи или всех записей старше указанной даты
	public static Object[][] GetLastMultim(int metterId, String dr, Date[][] date)
	{
		Vector v_mu;
		long recordTime = date[0][0].getTime();
		// date[0][0] carries both the start time and a flag: a millisecond value whose remainder
		// modulo 10000 is 1000, such as 1234567891000, asks for only the first matching record. A
		// time of 0 reads without a filter and also keeps only the first record.
		boolean onlyOneRcord = (((recordTime % 10000) == 1000) ? true : false);
		String dateStr = "";
		if (recordTime != 0)
			if (Utils.trimDate(recordTime) != 0)	// это не запрос на весь день 
				dateStr = "dt>"+Integer.toString((int)(recordTime/1000));
			else
				dateStr = "dt>"+
						Integer.toString((int)(recordTime/1000-1))+"&dt<"+	
						Integer.toString((int)(recordTime/1000)+86400);			
		
		String sn = String.valueOf(metterId);
		TableRecord tr_mu = new d_multim();
		v_mu = ReadToVector(tr_mu, dateStr, (new StringBuffer().append(tr_mu)).append("_").append(sn).toString());
		Object result[][] = null, vals[];
		Vector resArray = new Vector(), resDatesArray = new Vector();
		if (v_mu != null)
			for (int i = 0; i < v_mu.size(); i++)
			{
				d_multim rec = (d_multim)v_mu.elementAt(i);
				// Each record becomes 12 Doubles in the order below, and its dt in seconds becomes
				// a Date in the parallel list.
				vals = new Object[12]; 
				vals[0] = new Double(rec.ia);
				vals[1] = new Double(rec.ib);
				vals[2] = new Double(rec.ic);

				vals[3] = new Double(rec.ua);
				vals[4] = new Double(rec.ub);
				vals[5] = new Double(rec.uc);

				vals[6] = new Double(rec.angle_iaua);
				vals[7] = new Double(rec.angle_ibub);
				vals[8] = new Double(rec.angle_icuc);

				vals[9] = new Double(rec.angle_uaub);
				vals[10] = new Double(rec.angle_uauc);
				vals[11] = new Double(rec.freq);
				resArray.addElement(vals);
				Date dt = new Date(rec.dt * 1000L);
				resDatesArray.addElement(dt);
				if (recordTime == 0 || onlyOneRcord) break;
			}
		// With no records, null is returned and date is left as passed; otherwise date[0] is
		// replaced by one Date per row.
		if (resArray.size() > 0)
		{
			int size = resArray.size();
			result = new Object[size][]; date[0] = new Date[size];
			for (int i = 0; i < size; i++)
			{
				result[i] = (Object[])resArray.elementAt(i);
				date[0][i] = (Date)resDatesArray.elementAt(i); 
			}
		}
		return result;
	}
	
	
    // получение записей журнала
	public static Object[] GetJurnal(int metterId, Date date)
	{
		// дата по умолчанию для незаполненных записей журнала
        Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 2000);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DATE, 1);
		Date date20010101 = new Date(Utils.trimTime(c.getTime().getTime()));
		// The 60 slots hold 30 pairs of code and Date, taken in file order from the first 30
		// matching records. Missing pairs get code 0 and the fixed default date.
		Object []result = new Object[60];
				
		String sn = String.valueOf(metterId);
		TableRecord tr_ju = new d_jurnal();
		
		String dateStr = "";
		// A zero date reads the whole table; any other date keeps records in [date, date+86400 s).
		if (date.getTime() != 0)
			dateStr = "dt>"+Integer.toString((int)(date.getTime()/1000)-1)+
			"&dt<"+Integer.toString((int)(date.getTime()/1000)+86400);	
		
		Vector v_ju = ReadToVector(tr_ju, dateStr, (new StringBuffer().append(tr_ju)).append("_").append(sn).toString());		
		for (int i = 0; i < 30; i++)
			if (v_ju.size() > i)
			{
				d_jurnal ju = (d_jurnal)v_ju.elementAt(i);
				result[i*2] = new Byte(ju.code);
				result[i*2+1] = new Date((long)ju.dt * 1000);
			} else
			{
				result[i*2] = new Byte((byte)0);
				result[i*2+1] = date20010101;
			}
		
		return result;
	}
}
