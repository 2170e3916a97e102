/*
 * Holds one 16-byte row: an int dt, a short ind, a byte dr, a double val and a byte rcode. The
 * offsets in toArray, fromArray and getFP agree, and the name, caption and value arrays share one
 * order starting with RecId.
 */
package jaldeLia.db;

import jaldeLia.Utils;

public class d_gr extends TableRecord
{
	/**
	 * 4 + 2 + 1 + 8 + 1 = 16.
	 */
	public static final int reclen=16;
	public static final String name="d_gr";
	public int dt;
	public short ind;
	public byte dr;
	public double val;
	public byte rcode;

	public String toString() {return "d_gr";}
	
	public void fromArray(byte[] ar)
	{
		if(ar.length<reclen) return;
		dt=DBUtils.byteArrayToInt(ar,0);
		ind=DBUtils.byteArrayToShort(ar,4);
		dr=ar[6];
		val=DBUtils.byteArrayToDouble(ar,7);
		rcode=ar[15];
	}
	public byte[] toArray()
	{
		byte[] ar=new byte[reclen];
		DBUtils.intToByteArray(dt,ar,0);
		DBUtils.shortToByteArray(ind,ar,4);
		ar[6]=dr;
		DBUtils.doubleToByteArray(val,ar,7);
		ar[15]=rcode;
		return ar;
	}
	/**
	 * The pair is the byte offset and a code. The short ind uses code 1, and the double val uses
	 * code 4, as doubles do in d_autoread.
	 */
	public byte[] getFP(int idx)
	{
		byte[] fp={(byte)0xFF,(byte)0xFF};
		switch(idx)
		{

			case 0: fp[0]=(byte)0xFF;	fp[1]=2;	break;
			case 1: fp[0]=0;			fp[1]=6;	break;
			case 2: fp[0]=4;			fp[1]=1;	break;
			case 3: fp[0]=6;			fp[1]=0;	break;
			case 4: fp[0]=7;			fp[1]=4;	break;
			case 5: fp[0]=15;			fp[1]=0;	break;
			default: return fp;
		}
		return fp;
	}
	public String[] GetFieldsNames()
	{
		String[] r=new String[6];
		r[0]="RecId";
		r[1]="dt";
		r[2]="ind";
		r[3]="dr";
		r[4]="val";
		r[5]="rcode";
		return r;
	}
	public String[] GetFields()
	{
		String[] r=new String[6];
		r[0]=String.valueOf(RecId);
		r[1]=Utils.DateToStr(dt,"dd/mm/yyyy HH:MM:SS");
		r[2]=String.valueOf(ind);
		r[3]=String.valueOf(dr);
		r[4]=Utils.DoubleToString(val,6);
		r[5]=String.valueOf(rcode);
		return r;
	}
	public boolean SetFields(String[] s)
	{
		try
		{
			// s[0] sets dt, so s lines up with GetFields minus its RecId entry. Empty entries
			// leave fields unchanged.
			if(s[0].length()!=0)	dt=Integer.parseInt(s[0]);
			if(s[1].length()!=0)	ind=Short.parseShort(s[1]);
			if(s[2].length()!=0)	dr=Byte.parseByte(s[2]);
			if(s[3].length()!=0)	val=Double.parseDouble(s[3]);
			if(s[4].length()!=0)	rcode=Byte.parseByte(s[4]);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public int getSize() {return reclen;}
	public String[] GetFieldsCaptions()
	{
		String[] r=new String[6];
		r[0]="Rec ID";
		r[1]="Date               ";
		r[2]="Ind";
		r[3]="Dir";
		r[4]="Value";
		r[5]="Rcode";
		return r;
	}
	public long GetDtField() 
	{
		// The long cast comes before the multiply, so large dt values do not overflow int.
		return (long)dt*1000;
	}
}
