/*
 * Holds one 5-byte row, a four-byte int dt followed by a byte code. It is packed and described the
 * same way as the other row types.
 */
package jaldeLia.db;

import jaldeLia.Utils;

public class d_jurnal extends TableRecord
{
	/**
	 * 4 bytes for dt plus 1 for code.
	 */
	public static final int reclen=5;
	public static final String name="d_ju";
	public int dt;
	public byte code;
	public String toString() {return "d_ju";}

	public void fromArray(byte[] ar)
	{
		if(ar.length<reclen) return;
		dt=DBUtils.byteArrayToInt(ar,0);
		code=ar[4];
	}
	public byte[] toArray()
	{
		byte[] ar=new byte[reclen];
		DBUtils.intToByteArray(dt,ar,0);
		ar[4]=code;
		return ar;
	}
	public byte[] getFP(int idx)
	{
		byte[] fp={(byte)0xFF,(byte)0xFF};
		switch(idx)
		{
			// RecId has offset -1 because it is not in the byte array. dt sits at offset 0 and
			// code at offset 4.
			case 0:fp[0]=-1;fp[1]=2;break;
			case 1:fp[0]=0;fp[1]=6;break;
			case 2:fp[0]=4;fp[1]=0;break;
			default: return fp;
		}
		return fp;
	}
	public String[] GetFieldsNames()
	{
		String[] r=new String[3];
		r[0]="RecId";
		r[1]="dt";
		r[2]="code";
		return r;
	}
	public String[] GetFields()
	{
		String[] r=new String[3];
		r[0]=String.valueOf(RecId);
		r[1]=Utils.DateToStr(dt,"dd/mm/yyyy HH:MM:SS");
		r[2]=String.valueOf(code);
		return r;
	}
	public boolean SetFields(String[] s)
	{
		try
		{
			// There are only two inputs, dt then code. A bad number returns false.
			if(s[0].length()!=0)	dt=Integer.parseInt(s[0]);
			if(s[1].length()!=0)	code=Byte.parseByte(s[1]);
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
		String[] r=new String[3];
		r[0]="Rec ID";
		r[1]="Date               ";
		r[2]="Code";
		return r;
	}
	public long GetDtField() 
	{
		return (long)dt*1000;
	}
}
