/*
 * Holds one 38-byte row: an int dt, a byte dr, four doubles and a type byte at offset 37. toArray
 * and fromArray use the same offsets, so a round trip restores every field except RecId and Name.
 * tpFilter selects stored rows by that last byte.
 */
package jaldeLia.db;

import jaldeLia.Utils;

import javax.microedition.rms.RecordFilter;

public class d_autoread extends TableRecord
{
	/**
	 * 4 + 1 + 4×8 + 1 = 38.
	 */
	private static int reclen=38;
	public static final String name="d_au";
	public int dt;
	public byte dr;
	public double zn1;
	public double zn2;
	public double zn3;
	public double zn4;
	public byte tp;

	public String toString() {return "d_au";}
	/**
	 * Only zones 1 to 4 are stored. Any other zone gives 0.
	 */
	public double GetZn(int zone)
	{
		switch(zone)
		{
			case 1: return zn1;
			case 2: return zn2;
			case 3: return zn3;
			case 4: return zn4;
			default: return 0;
		}
	}
	public void fromArray(byte[] ar)
	{
		// A shorter array is ignored and leaves every field unchanged.
		if(ar.length<reclen) return;
		dt=DBUtils.byteArrayToInt(ar,0);
		dr=ar[4];
		zn1=DBUtils.byteArrayToDouble(ar,5);
		zn2=DBUtils.byteArrayToDouble(ar,13);
		zn3=DBUtils.byteArrayToDouble(ar,21);
		zn4=DBUtils.byteArrayToDouble(ar,29);
		tp=ar[37];
	}
	public byte[] toArray()
	{
		byte[] ar=new byte[reclen];
		DBUtils.intToByteArray(dt,ar,0);
		ar[4]=dr;
		DBUtils.doubleToByteArray(zn1,ar,5);
		DBUtils.doubleToByteArray(zn2,ar,13);
		DBUtils.doubleToByteArray(zn3,ar,21);
		DBUtils.doubleToByteArray(zn4,ar,29);
		ar[37]=tp;
		return ar;
	}
	public byte[] getFP(int idx)
	{
		// fp[0] is the field's byte offset in the record, or -1 for RecId, which is not stored in
		// it. fp[1] is a per-field code: 2 for RecId, 6 for dt, 0 for single bytes, 4 for doubles.
		// An unknown index gives {-1,-1}.
		byte[] fp={(byte)0xFF,(byte)0xFF};
		switch(idx)
		{
			case 0:fp[0]=-1;fp[1]=2;break;
			case 1:fp[0]=0;fp[1]=6;break;
			case 2:fp[0]=4;fp[1]=0;break;
			case 3:fp[0]=5;fp[1]=4;break;
			case 4:fp[0]=13;fp[1]=4;break;
			case 5:fp[0]=21;fp[1]=4;break;
			case 6:fp[0]=29;fp[1]=4;break;
			case 7:fp[0]=37;fp[1]=0;break;
			default: return fp;
		}
		return fp;
	}
	static public class tpFilter implements RecordFilter
	{
		private byte tp;
		public tpFilter(byte _tp) 
		{
			tp=_tp;
		}
		
		public boolean matches(byte[] candidate) 
		{
			// Byte 37 is read directly, so each candidate must be at least 38 bytes long.
			if(candidate[37]==tp) return true;
			return false;
		}
	}
	public String[] GetFieldsNames()
	{
		String[] r=new String[8];
		r[0]="RecId";
		r[1]="dt";
		r[2]="dr";
		r[3]="zn1";
		r[4]="zn2";
		r[5]="zn3";
		r[6]="zn4";
		r[7]="tp";
		return r;
	}
	public String[] GetFields()
	{
		String[] r=new String[8];
		r[0]=String.valueOf(RecId);
		r[1]=Utils.DateToStr(dt,"dd/mm/yyyy HH:MM:SS");
		r[2]=String.valueOf(dr);
		r[3]=Utils.DoubleToString(zn1,6);
		r[4]=Utils.DoubleToString(zn2,6);
		r[5]=Utils.DoubleToString(zn3,6);
		r[6]=Utils.DoubleToString(zn4,6);
		r[7]=String.valueOf(tp);
		return r;
	}
	public boolean SetFields(String[] s)
	{
		try
		{
			// Input is shifted by one from GetFields: s[0] sets dt, not RecId. An empty string
			// skips its field. A parse error returns false, and fields set before it keep their
			// new values.
			if(s[0].length()!=0)	dt=Integer.parseInt(s[0]);
			if(s[1].length()!=0)	dr=Byte.parseByte(s[1]);
			if(s[2].length()!=0)	zn1=Double.parseDouble(s[2]);
			if(s[3].length()!=0)	zn2=Double.parseDouble(s[3]);
			if(s[4].length()!=0)	zn3=Double.parseDouble(s[4]);
			if(s[5].length()!=0)	zn4=Double.parseDouble(s[5]);
			if(s[6].length()!=0)	tp=Byte.parseByte(s[6]);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public int getSize() 
	{
		return reclen;
	}
	public String[] GetFieldsCaptions()
	{
		String[] r=new String[8];
		r[0]="Rec ID";
		r[1]="Date               ";
		r[2]="DR";
		r[3]="zn1";
		r[4]="zn2";
		r[5]="zn3";
		r[6]="zn4";
		r[7]="Type";
		return r;
	}
	public long GetDtField() 
	{
		// The cast comes before the multiply, so dt=3,000,000 gives 3,000,000,000 instead of
		// overflowing int.
		return (long)dt*1000;
	}

}
