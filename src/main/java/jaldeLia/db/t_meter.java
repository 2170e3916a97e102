/*
 * Maps one meter record between public fields and a fixed 22-byte array for record-store use.
 * toArray writes meterSN and callNum as ints at offsets 0 and 4, then single bytes for type, port,
 * the encoded bound and np at 8 to 11, then a 10-char password from 12. fromArray reverses that
 * layout, and SerialFilter uses it to decode each stored record and select meters by serial. The
 * string-array methods present and edit the same fields for display, with RecId first.
 */
package jaldeLia.db;

import jaldeLia.Utils;

import java.util.Vector;

import javax.microedition.rms.RecordFilter;

public class t_meter extends TableRecord
{
    /**
     * Equals 12 fixed bytes plus paswd_len, so the password slot ends the array; fromArray ignores
     * any shorter array.
     */
    public static final int reclen = 22;
    
    public int    meterSN;
    public int    callNum;
    public byte   type;
    public byte   port;
    public int    bound;
    public byte   np;
    public String paswd;
    private final byte paswd_len = 10; 
     
    
    public static class SerialFilter implements RecordFilter 
    {
        /**
         * A null vector makes every record fail to match; elements are compared through their
         * toString text, so any element whose text is a decimal int works.
         */
        private Vector serials = null;
        public SerialFilter(Vector  serialNums)
        {
            serials = serialNums;
        }
        
        public boolean matches(byte candidate[])
        {
            t_meter c = new t_meter();
            c.fromArray(candidate);
            
            
            if (serials == null)
                return false;
               
                
            for (int i=0;i<serials.size();i++)
                if (c.meterSN == Integer.parseInt(serials.elementAt(i).toString()))  
                {
                    
                    return true;
                }
            
            return false;
        }
    };
    
    
    public String toString()
    {
        return "t_meters";
    }
    
    public void fromArray (byte[] ar)
    {
        // A short array leaves every field as it was and reports no error.
        if(ar.length < reclen)return;

        meterSN  = DBUtils.byteArrayToInt(ar,0);
        callNum  = DBUtils.byteArrayToInt(ar,4);
        type     = ar[8];
        port     = ar[9];
        // bound is an int in memory but takes one byte in the record through Byte2Bound and
        // Bound2Byte, so only values those helpers map come back unchanged.
        bound    = DBUtils.Byte2Bound(ar[10]);
        np       = ar[11];  
        
        char c[] = new char[paswd_len];
        DBUtils.byteArrayToStr(ar,c,12,paswd_len);
        paswd = new String(c);
        // trim removes leading and trailing whitespace or control chars left in the fixed 10-char
        // slot when the password is shorter.
        paswd = paswd.trim();
    }
    
    public byte[] toArray()
    {
        byte[] ar = new byte[reclen];
        
        DBUtils.intToByteArray(meterSN, ar,0);
        DBUtils.intToByteArray(callNum, ar,4);
        ar[8]  = type;
        ar[9]  = port;
        ar[10] = DBUtils.Bound2Byte(bound);
        ar[11] = np;
        
        // paswd must be non-null here; its slot is paswd_len chars starting at 12, which fills the
        // rest of the array.
        DBUtils.StrToByteArray(paswd.toCharArray(),ar,12,paswd_len);

        return ar;
    }

    /**
     * Returns a two-byte descriptor for field index n; the first byte is the field's offset in
     * toArray's layout, or -1 for index 0. Any n outside 0 to 7 leaves both bytes 0xff.
     */
    public byte[] getFP(int n)
    {
        byte[] fp = new byte[2];
        fp[0] = (byte)0xff;
        fp[1] = (byte)0xff;
        
        switch(n)
        {
            case 0://default index
                fp[0] =-1;   
                fp[1] = 2;
            break;
            case 1://meterSN
                fp[0] = 0;   
                fp[1] = 2;
            break;
            case 2://callNum
                fp[0] = 4;   
                fp[1] = 2;
            break;
            case 3://type
                fp[0] = 8;   
                fp[1] = 0;
            break;
            case 4://port
                fp[0] = 9;   
                fp[1] = 0;
            break;
            case 5://bound
                fp[0] = 10;   
                fp[1] = 0;
            break;
            case 6://np
                fp[0] = 11;   
                fp[1] = 0;
            break;
            case 7://paswd
                fp[0] = 12;   
                fp[1] = 7; 
            break;
            default:
            break;
            
        }

        return fp;
    }
    
    public String[] GetFieldsNames()
    {
        final int sz = 8;
        String r[] = new String[sz];
        r[0] = "RecId";
        r[1] = "meterSN";
        r[2] = "callNum";
        r[3] = "type";
        r[4] = "port"; 
        r[5] = "bound";
        r[6] = "np";
        r[7] = "paswd";
        return r;
    }
    public String[] GetFields()
    {
        final int sz = 8;
        String r[] = new String[sz];
        r[0] = String.valueOf(RecId);
        r[1] = String.valueOf(meterSN);
        r[2] = String.valueOf(callNum);
        r[3] = String.valueOf(type);; 
        r[4] = String.valueOf(port);
        r[5] = String.valueOf(bound);
        r[6] = String.valueOf(np);
        r[7] = String.valueOf(paswd);
        return r;
    }
    
    /**
     * s has no RecId slot, so it is shifted one place from GetFields: s[0] is meterSN and s[6] is
     * paswd. An empty string keeps the current value. A parse failure, or a too-short s, returns
     * false, but fields set before it stay changed; for example {"5","x",...} sets meterSN to 5
     * and then fails on callNum.
     */
    public boolean SetFields(String[] s)
    {
        try
        {
            if(s[0].length() != 0) meterSN = Integer.parseInt(s[0]);
            if(s[1].length() != 0)callNum  = Integer.parseInt(s[1]);
            if(s[2].length() != 0)type     = Byte.parseByte(s[2]);
            if(s[3].length() != 0)port     = Byte.parseByte(s[3]);
            if(s[4].length() != 0)bound    = Integer.parseInt(s[4]);
            if(s[5].length() != 0)np       = Byte.parseByte(s[5]); 
            if(s[6].length() != 0)paswd    = s[6]; 
            
        }   
        catch(Exception e)
        {
            return false;
        }
        
        return true;
    }
    
    public int getSize()
    { 
        return reclen;
    }
    
    public String[] GetFieldsCaptions()
    {
        String[] capt = new String[8];
        capt[0]="Rec ID";
        capt[1]="SN";
        capt[2]="Call num"; 
        capt[3]="Type"; 
        capt[4]="Port number";
        capt[5]="Baud rate";
        capt[6]="Meter num"; 
        capt[7]="Password"; 
        
        return capt;
    }
    
    /**
     * Meter records hold no timestamp, so the current time is reported.
     */
    public long GetDtField()
    {
        return jaldeLia.Utils.Now();
    }
}
