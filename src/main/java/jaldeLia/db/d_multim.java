/*
 * Holds one 76-byte row: an int dt followed by eighteen floats at four-byte steps. Float i,
 * counted from 0, sits at offset 4+4i. The field name, caption and value arrays list RecId, dt and
 * then the floats in byte order, which lets getFP compute each offset from the field index.
 */
package jaldeLia.db;

import jaldeLia.Utils;

public class d_multim extends TableRecord
{
	/**
	 * 4 + 18×4 = 76.
	 */
	public static final int reclen=76;
	public static final String name="d_mu";
	public int dt;
	public float wa;
	public float wb;
	public float wc;
	public float vaa;
	public float vab;
	public float vac;
	public float freq;
	public float ia;
	public float ib;
	public float ic;
	public float ua;
	public float ub;
	public float uc;
	public float angle_iaua;
	public float angle_ibub;
	public float angle_icuc;
	public float angle_uaub;
	public float angle_uauc;
	
	public String toString() {return "d_mu";}

	public void fromArray(byte[] ar)
	{
		// A shorter array is ignored and leaves all fields unchanged.
		if(ar.length<reclen) return;
		dt=DBUtils.byteArrayToInt(ar,0);
		wa=DBUtils.byteArrayToFloat(ar,4);
		wb=DBUtils.byteArrayToFloat(ar,8);
		wc=DBUtils.byteArrayToFloat(ar,12);
		vaa=DBUtils.byteArrayToFloat(ar,16);
		vab=DBUtils.byteArrayToFloat(ar,20);
		vac=DBUtils.byteArrayToFloat(ar,24);
		freq=DBUtils.byteArrayToFloat(ar,28);
		ia=DBUtils.byteArrayToFloat(ar,32);
		ib=DBUtils.byteArrayToFloat(ar,36);
		ic=DBUtils.byteArrayToFloat(ar,40);
		ua=DBUtils.byteArrayToFloat(ar,44);
		ub=DBUtils.byteArrayToFloat(ar,48);
		uc=DBUtils.byteArrayToFloat(ar,52);
		angle_iaua=DBUtils.byteArrayToFloat(ar,56);
		angle_ibub=DBUtils.byteArrayToFloat(ar,60);
		angle_icuc=DBUtils.byteArrayToFloat(ar,64);
		angle_uaub=DBUtils.byteArrayToFloat(ar,68);
		angle_uauc=DBUtils.byteArrayToFloat(ar,72);
	}
	public byte[] toArray()
	{
		byte[] ar=new byte[reclen];
		DBUtils.intToByteArray(dt,ar,0);
		DBUtils.floatToByteArray(wa,ar,4);
		DBUtils.floatToByteArray(wb,ar,8);
		DBUtils.floatToByteArray(wc,ar,12);
		DBUtils.floatToByteArray(vaa,ar,16);
		DBUtils.floatToByteArray(vab,ar,20);
		DBUtils.floatToByteArray(vac,ar,24);
		DBUtils.floatToByteArray(freq,ar,28);
		DBUtils.floatToByteArray(ia,ar,32);
		DBUtils.floatToByteArray(ib,ar,36);
		DBUtils.floatToByteArray(ic,ar,40);
		DBUtils.floatToByteArray(ua,ar,44);
		DBUtils.floatToByteArray(ub,ar,48);
		DBUtils.floatToByteArray(uc,ar,52);
		DBUtils.floatToByteArray(angle_iaua,ar,56);
		DBUtils.floatToByteArray(angle_ibub,ar,60);
		DBUtils.floatToByteArray(angle_icuc,ar,64);
		DBUtils.floatToByteArray(angle_uaub,ar,68);
		DBUtils.floatToByteArray(angle_uauc,ar,72);
		return ar;
	}
	public byte[] getFP(int idx)
	{
		byte[] fp={(byte)0xFF,(byte)0xFF};
		if(idx==0) 
		{
			fp[0]=-1;
			fp[1]=2;
		}
		else if(idx==1) 
		{
			fp[0]=0;
			fp[1]=6;
		}
		else if(idx>1 && idx<20)
		{
			fp[0]=(byte)((idx-1)*4);
			fp[1]=8;
		}
		return fp;
	}
	public String[] GetFieldsNames()
	{
		// This order must stay aligned with the byte offsets, because getFP derives each offset
		// from the index here.
		String[] r=new String[20];
		r[0]="RecId";
		r[1]="dt";
		r[2]="wa";
		r[3]="wb";
		r[4]="wc";
		r[5]="vaa";
		r[6]="vab";
		r[7]="vac";
		r[8]="freq";
		r[9]="ia";
		r[10]="ib";
		r[11]="ic";
		r[12]="ua";
		r[13]="ub";
		r[14]="uc";
		r[15]="angle_iaua";
		r[16]="angle_ibub";
		r[17]="angle_icuc";
		r[18]="angle_uaub";
		r[19]="angle_uauc";
		return r;
	}
	public String[] GetFields()
	{
		String[] r=new String[20];
		r[0]=String.valueOf(RecId);
		r[1]=Utils.DateToStr(dt,"dd/mm/yyyy HH:MM:SS");
		// Floats are turned into text with String.valueOf, not with the six-digit formatting the
		// double rows use.
		r[2]=String.valueOf(wa);
		r[3]=String.valueOf(wb);
		r[4]=String.valueOf(wc);
		r[5]=String.valueOf(vaa);
		r[6]=String.valueOf(vab);
		r[7]=String.valueOf(vac);
		r[8]=String.valueOf(freq);
		r[9]=String.valueOf(ia);
		r[10]=String.valueOf(ib);
		r[11]=String.valueOf(ic);
		r[12]=String.valueOf(ua);
		r[13]=String.valueOf(ub);
		r[14]=String.valueOf(uc);
		r[15]=String.valueOf(angle_iaua);
		r[16]=String.valueOf(angle_ibub);
		r[17]=String.valueOf(angle_icuc);
		r[18]=String.valueOf(angle_uaub);
		r[19]=String.valueOf(angle_uauc);
		return r;
	}
	public boolean SetFields(String[] s)
	{
		try
		{
			// s needs at least 19 entries. s[0] sets dt and s[1..18] set the floats in byte order.
			// An empty entry skips its field, and a parse error returns false after the earlier
			// fields are set.
			if(s[0].length()!=0)	dt=Integer.parseInt(s[0]);
			if(s[1].length()!=0)	wa=Float.parseFloat(s[1]);
			if(s[2].length()!=0)	wb=Float.parseFloat(s[2]);
			if(s[3].length()!=0)	wc=Float.parseFloat(s[3]);
			if(s[4].length()!=0)	vaa=Float.parseFloat(s[4]);
			if(s[5].length()!=0)	vab=Float.parseFloat(s[5]);
			if(s[6].length()!=0)	vac=Float.parseFloat(s[6]);
			if(s[7].length()!=0)	freq=Float.parseFloat(s[7]);
			if(s[8].length()!=0)	ia=Float.parseFloat(s[8]);
			if(s[9].length()!=0)	ib=Float.parseFloat(s[9]);
			if(s[10].length()!=0)	ic=Float.parseFloat(s[10]);
			if(s[11].length()!=0)	ua=Float.parseFloat(s[11]);
			if(s[12].length()!=0)	ub=Float.parseFloat(s[12]);
			if(s[13].length()!=0)	uc=Float.parseFloat(s[13]);
			if(s[14].length()!=0)	angle_iaua=Float.parseFloat(s[14]);
			if(s[15].length()!=0)	angle_ibub=Float.parseFloat(s[15]);
			if(s[16].length()!=0)	angle_icuc=Float.parseFloat(s[16]);
			if(s[17].length()!=0)	angle_uaub=Float.parseFloat(s[17]);
			if(s[18].length()!=0)	angle_uauc=Float.parseFloat(s[18]);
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
		String[] r=new String[20];
		r[0]="RecId";
		r[1]="Date          ";
		r[2]="WA";
		r[3]="WB";
		r[4]="WC";
		r[5]="VAA";
		r[6]="VAB";
		r[7]="VAC";
		r[8]="Freq";
		r[9]="IA";
		r[10]="IB";
		r[11]="IC";
		r[12]="UA";
		r[13]="UB";
		r[14]="UC";
		r[15]="Angle IA UA";
		r[16]="Angle IB UB";
		r[17]="Angle IC UC";
		r[18]="Angle UA UB";
		r[19]="Angle UA UC";
		return r;
	}
	public long GetDtField() 
	{
		// The long cast comes before the multiply, so large dt values do not overflow int.
		return (long)dt*1000;
	}
}
