/*
 * Packs primitive values into a caller's byte array at a given offset, most significant byte
 * first, and reads them back, so fixed-length records can be built and parsed field by field. Each
 * writer pairs with the reader of the same width: a value written at offset k is recovered from
 * offset k. The class also maps one-byte codes to fixed integers and back, and converts an old
 * meters file to a wider record layout once.
 */
package jaldeLia.db;

import zalleRia.CommonFileConnection;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DBUtils
{
	public static final void intToByteArray(int param,byte[] ar,int start)
	{
		for(int i=0;i<4;i++)
		{
			// For i=0 the shift is 24, so the top byte is stored first: 0x01020304 at start 0
			// becomes 01 02 03 04. The array needs four free bytes from start.
			int offset=(3-i)*8;
			ar[i+start]=((byte)(param>>>offset&0xFF));
		}
	}
	public static final void longToByteArray(long param,byte[] ar,int start)
	{
		for(int i=0;i<8;i++)
		{
			int offset=(7-i)*8;
			ar[i+start]=((byte)(param>>>offset&0xFF));
		}
	}
	
	public static final void shortToByteArray(short value,byte[] ar,int start) 
	{
		// The high byte goes first, and two bytes from start are written.
		ar[start]=(byte)(value >>> 8);
		ar[start+1]=(byte)(value);
	}
	public static final void DateToByteArray(long value,byte[] ar,int start) 
	{
		longToByteArray(value,ar,start);
	}
	
	public static final void doubleToByteArray(double value,byte[] ar,int start) 
	{
		// doubleToLongBits gives the IEEE 754 bit pattern, with every NaN folded to one pattern,
		// and that pattern is stored as eight big-endian bytes.
		long l=Double.doubleToLongBits(value);
		longToByteArray(l,ar,start);
	}
	
	public static final void floatToByteArray(float value,byte[] ar,int start) 
	{
		int l=Float.floatToIntBits(value);
		intToByteArray(l,ar,start);
	}

	public static int byteArrayToInt(byte[] b,int start) 
	{
		// The first byte is left unmasked because shifting by 24 drops its sign-extended bits. The
		// other bytes are masked so that a byte such as 0x80 adds 128 rather than -128. Example:
		// FF FF FF FE reads as -2.
		return (b[start] << 24)
				+ ((b[start+1] & 0xFF) << 16)
				+ ((b[start+2] & 0xFF) << 8)
				+ (b[start+3] & 0xFF);
	}
	
	public static final short byteArrayToShort(byte[] b,int start) 
	{
		 // The cast keeps the low 16 bits, so the bytes FF FE give -2.
		 return (short)((b[start]<<8) + (b[start+1] & 0xFF));
	}

	public static final void byteArrayToStr(byte[] b,char[] c,int start,int len) 
	{
		for(int i=0;i<len;i++)
			c[i]=(char)b[start+i];
	}

	public static final void StrToByteArray(char[] c,byte[] b,int start,int len) 
	{
		for(int i=0;i<len;i++)
			b[start+i]=(byte)((i>=c.length)?0:c[i]);
	}

	public static final long byteArrayToLong(byte[] b,int start) 
	{
		// Each byte is masked and widened to long before the shift, so no shift overflows int.
		long l=((long)(b[start] & 0xFF) << 56)
		+ ((long)(b[start+1] & 0xFF) << 48)
		+ ((long)(b[start+2] & 0xFF) << 40)
		+ ((long)(b[start+3] & 0xFF) << 32)
		+ ((long)(b[start+4] & 0xFF) << 24)
		+ ((long)(b[start+5] & 0xFF) << 16)
		+ ((long)(b[start+6] & 0xFF) << 8)
		+ ((long)(b[start+7] & 0xFF));
		
		return l;
	}

	public static final long byteArrayToDate(byte[] b,int start) 
	{
		return byteArrayToLong(b,start);
	}

	public static final double byteArrayToDouble(byte[] b,int start) 
	{
		long l=byteArrayToLong(b,start);
		return Double.longBitsToDouble(l);
	}

	public static final float byteArrayToFloat(byte[] b,int start) 
	{
		int l=byteArrayToInt(b,start);
		return Float.intBitsToFloat(l);
	}
	
	/**
	 * Codes 0x01 to 0x0F map to fixed values, and any other code gives 0. Bound2Byte is the exact
	 * inverse, and it returns 0x00 for any value not listed.
	 */
	public static final int Byte2Bound(byte b)
	{
		switch(b)
		{
			case 0x01: return 300;
			case 0x02: return 600;
			case 0x03: return 1200;
			case 0x04: return 2400;
			case 0x05: return 4800;
			case 0x06: return 9600;
			case 0x07: return 14400;
			case 0x08: return 19200;
			case 0x09: return 38400;
			case 0x0A: return 57600;
			case 0x0B: return 115200;
			case 0x0C: return 230400;
			case 0x0D: return 380400;
			case 0x0E: return 460800;
			case 0x0F: return 921600;
			default: return 0;
		}
	}
	public static final byte Bound2Byte(int i)
	{
		switch(i)
		{
			case 300: return 0x01;
			case 600: return 0x02;
			case 1200: return 0x03;
			case 2400: return 0x04;
			case 4800: return 0x05;
			case 9600: return 0x06;
			case 14400: return 0x07;
			case 19200: return 0x08;
			case 38400: return 0x09;
			case 57600: return 0x0A;
			case 115200: return 0x0B;
			case 230400: return 0x0C;
			case 380400: return 0x0D;
			case 460800: return 0x0E;
			case 921600: return 0x0F;
			default: return 0x00;
		}
	}
	
	/**
	 * Copies each 12-byte record of t_meter into t_meters, followed by 10 zero bytes, which gives
	 * 22-byte records. For example, a 120-byte old file becomes 10 records, 220 bytes in all. It
	 * runs only when the old file exists and the new one does not. Errors are printed and not
	 * rethrown.
	 */
	public static void ConvertOldMeters()
	{
		try
		{
			CommonFileConnection oldTable=null;
			CommonFileConnection newTable=null;
			String oldpath="file:///a:/db/t_meter";
			String newpath="file:///a:/db/t_meters";
			oldTable= new CommonFileConnection(oldpath);
			newTable= new CommonFileConnection(newpath);
			if(oldTable.exists() && !newTable.exists())
			{
				newTable.create();
				DataInputStream in=new DataInputStream(oldTable.openInputStream());
				OutputStream out=newTable.openOutputStream();
				byte[] b=new byte[12];
				byte[] pass=new byte[10];
				// whole records only; a trailing part of a record is dropped
				long n=oldTable.fileSize()/12;
				try
				{
					for(; n>0; n--)
					{
						// readFully throws on a short read, which leaves the loop with n still
						// above zero.
						in.readFully(b);
						out.write(b);
						out.write(pass);
					}
				}
				finally
				{
					in.close();
					out.flush();
					out.close();
					// a copy that failed is removed, so the next start converts again
					if(n>0) newTable.delete();
				}
				// This line is reached only when the copy loop finished without throwing, so the
				// old file survives a failed copy.
				oldTable.delete();
			}
			oldTable.close();
			newTable.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
