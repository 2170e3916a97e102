/*
 * Static helpers used across the program: trace logging of byte, char and string buffers, time and
 * date arithmetic, parsing and formatting on millisecond timestamps, string splitting, byte-order
 * conversions and a few math routines. The three log helpers return at once unless the logger's
 * max level reaches TRACE, so callers can invoke them without checking first. Parsing, formatting,
 * trimTime, CreateDate and AddMonth go through Calendar.getInstance and so follow the default time
 * zone, while trimDate, addMinutes and addDays use plain millisecond arithmetic. Now, Today and
 * CorrectTime share the static DeltaTime offset, so one CorrectTime call shifts every later Now
 * and Today result.
 */
package jaldeLia;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Utils {

    // Time units in msec
    public static final int MS_in_MIN = 60 * 1000;
    public static final int MS_in_HOUR = 60 * MS_in_MIN;
    /**
     * A day is 86,400,000 ms, which still fits in int; callers that multiply it widen to long
     * first.
     */
    public static final int MS_in_DAY = 24 * MS_in_HOUR;
    
    /**
     * Pattern letters follow DateToStr's own scheme: 'm' is month, 'M' minute, 'S' second, 'H'
     * hour, 'd' day, 'y' year, and any other character is copied through, so DateTimeF renders
     * e.g. "05/03/2024 14:07:09".
     */
    public static final String DateTimeF = "dd/mm/yyyy HH:MM:SS";
    public static final String DateF = "dd/mm/yyyy";
    public static final String TimeF = "HH:MM:SS";
    
    // Utils
    public static void BufToLog(Logger _logger, byte[] buf, int len, boolean send) {
        // Returning before any formatting means disabled tracing costs no string building.
        if(_logger.getMaxLevel() < LogLevel.TRACE) return;
        
        int start = 0;
        // Each logged line holds at most 263 bytes, so len 600 gives lines of 263, 263 and 74
        // bytes, each prefixed "S-> " for sent or "R<- " for received.
        int dx = 263;
        while(start < len) {
            StringBuffer tmp = new StringBuffer();
            if(send) tmp.append("S-> ");
            else tmp.append("R<- ");
            int tmplen = start+dx;
            if(tmplen > len) tmplen = len;
            for(int i = start; i < tmplen; i++) {
                // Masking with 0xff maps negative bytes to 0..255 before hex conversion, and
                // single digits are zero-padded, so 0x0A prints "0a".
                String x= Integer.toHexString(0xff & buf[i]);
                if(x.length() == 1) x = new StringBuffer().append('0').append(x).toString();
                tmp.append(new StringBuffer().append(x).append(' ').toString());
            }
            start += dx;
            _logger.ToLog(tmp.toString(), LogLevel.TRACE);
        }
    }

    public static void CharBufToLog(Logger _logger, char[] buf, int len, boolean send) {
        if(_logger.getMaxLevel() < LogLevel.TRACE) return;
        
        int start = 0;
        int dx = 263;
        while(start < len) {
            String tmp;
            if(send) tmp = "S-> ";
            else tmp = "R<- ";
            int tmplen = start+dx;
            if(tmplen > len) tmplen = len;
            boolean first = true;
            for(int i = start; i < tmplen; i++) {
                // Only the low eight bits of each char are printed, and values are joined with '-'
                // rather than spaces, e.g. "S-> 41-0d-0a".
                String x= Integer.toHexString(0xff & buf[i]);
                if(x.length() == 1) x = new StringBuffer().append('0').append(x).toString();
                if(first) {
                    tmp = new StringBuffer().append(tmp).append(x).toString();
                    first = false;
                } else 
                    tmp = new StringBuffer().append(tmp).append('-').append(x).toString();
            }
            start += dx;
            _logger.ToLog(tmp, LogLevel.TRACE);
        }
    }

    public static void StrToLog(Logger _logger, String Str, boolean send) {
        if(_logger.getMaxLevel() < LogLevel.TRACE) return;

        String tmp;
        if(send) tmp = "S-> ";
        else  tmp = "R<- ";

        tmp = new StringBuffer().append(tmp).append(Str).toString();
        _logger.ToLog(tmp, LogLevel.TRACE);
    }
    
    // Time & Date
    // обрезаем время от даты
    public static long trimTime(long dt) {
        // Time fields are cleared in the default time zone, so the result is local midnight of the
        // same calendar day rather than a multiple of MS_in_DAY.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(dt));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        return c.getTime().getTime();
    }
    
    // обрезаем дату, оставляем только время
    public static long trimDate(long dt) {
        // The remainder of a plain day length measures the time of day from UTC midnight, unlike
        // trimTime, which uses the local calendar.
        return dt % MS_in_DAY;
    }
    
    public static long addMinutes(long dt, int n) {
        return dt + (long)MS_in_MIN*n;
    }
    
    public static long addDays(long dt, int n) {
        // Casting to long before multiplying keeps large n from overflowing int; addDays(t, 30)
        // adds 2,592,000,000 ms, beyond int range.
        return dt + (long)MS_in_DAY*n;
    }
    
    public static String Number2Str(long n, int len, int radix) {
        String tmp = Long.toString(n, radix);
        // Only pads with leading zeros; a longer result comes back unshortened, so Number2Str(255,
        // 4, 16) gives "00ff" and Number2Str(12345, 4, 10) gives "12345".
        while(tmp.length() < len) {
            tmp = new StringBuffer().append('0').append(tmp).toString();
        }
        return tmp;
    }

    public static double pow(int value, int step) {
        double rez = 1.0f;
        
        // A step of zero takes the else branch with no iterations and returns 1.0; negative steps
        // divide instead, so pow(10, -2) yields 0.01 within double precision.
        if(step > 0) {
                for(int i = 1; i <= step; i++)
                    rez *=value;
                return rez;
        } else {
                for(int i = 1; i <= step*(-1); i++)
                    rez /=value;
                return rez;
        }
    }
    
    public static String DateToStr(long date, String format) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        // Every field is rendered as four zero-padded digits and the format is scanned right to
        // left; within a run of one letter indx walks left from the last digit, so a run takes
        // that many rightmost digits: day 5 is "0005" and "dd" yields "05". Runs must be at most
        // four letters long, matching maxL.
        byte maxL = 4;
        String result = "";
        // The start value matches no pattern letter, so the first format character begins a fresh
        // run.
        char lastChar = 'ь';
        char justChar = ' ';
        int indx = maxL-1;
        String S = Number2Str(c.get(Calendar.SECOND), maxL, 10);
        String M = Number2Str(c.get(Calendar.MINUTE), maxL, 10);
        String H = Number2Str(c.get(Calendar.HOUR_OF_DAY), maxL, 10);
        String d = Number2Str(c.get(Calendar.DATE), maxL, 10);
        String m = Number2Str(c.get(Calendar.MONTH)+1, maxL, 10);
        String y = Number2Str(c.get(Calendar.YEAR), maxL, 10);
        for(int i = format.length() - 1; i >= 0; i--) {
            justChar = format.charAt(i);
            if(lastChar == justChar) indx--;
            else indx = maxL-1;
            lastChar = justChar;
            // Characters outside the switch, such as '/', ':' or ' ', pass into the result
            // unchanged.
            switch(justChar) {
                case 'S': justChar = S.charAt(indx);
                       break;
                case 'M': justChar = M.charAt(indx);
                       break;
                case 'm': justChar = m.charAt(indx);
                       break;
                case 'H': justChar = H.charAt(indx);
                       break;
                case 'd': justChar = d.charAt(indx);
                       break;
                case 'y': justChar = y.charAt(indx);
                       break;
            }
            // Prepending keeps the output in format order despite the reverse scan.
            result = new StringBuffer(String.valueOf(justChar)).append(result).toString();
        }

        return result;
    }

    public static String DateToStr(int date, String format) {
        // The int is taken as seconds and scaled to milliseconds before formatting.
        return DateToStr(((long)date)*1000,format);
    }
    
    public static String DateToStr(long date) {
        return DateToStr(date, DateTimeF);
    }
    
    public static int timeStrToInt(String time) throws Exception  {
        // 08:00
        // 08:00:00
        int h,m,s;
        try  {
            // Only the lengths of "HH:MM" and "HH:MM:SS" are accepted; separator characters are
            // not checked, and any length or number failure is rethrown as one Exception with a
            // fixed message.
            if ((time.length() != 5) && (time.length() != 8))
                throw new Exception("-");
            h = Integer.parseInt(time.substring(0, 2));
            m = Integer.parseInt(time.substring(3, 5));
            s = 0;
            if(time.length() == 8) s = Integer.parseInt(time.substring(6, 8));
        } catch (Exception e) {
            throw new Exception("Incorrect StrTime format");
        }
        // The result is seconds since midnight, so "08:30:15" gives 28800 + 1800 + 15 = 30615.
        return h*60*60 + m*60 + s;
    }

    public static Date StrToDate(String dt) throws Exception {
        int d,m,y,h,mi,s;
        try {
            // Fields are read by fixed position from "dd/mm/yyyy" (10 chars) or "dd/mm/yyyy
            // HH:MM:SS" (19 chars); the short form defaults to midnight.
            if ((dt.length() != 10) && (dt.length() != 19))
                throw new Exception("-");
            d = Integer.parseInt(dt.substring(0, 2));
            m = Integer.parseInt(dt.substring(3, 5));
            y = Integer.parseInt(dt.substring(6, 10));
            h = 0; mi = 0; s = 0;
            if (dt.length() == 19) {
                h = Integer.parseInt(dt.substring(11, 13));
                mi = Integer.parseInt(dt.substring(14, 16));
                s = Integer.parseInt(dt.substring(17, 19));
            }
            // The calendar starts at the current instant, so every field down to milliseconds is
            // overwritten to keep the result independent of when it is called; out-of-range values
            // roll over under Calendar's default leniency.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, y);
            c.set(Calendar.MONTH, m-1);
            c.set(Calendar.DAY_OF_MONTH, d);
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, mi);
            c.set(Calendar.SECOND, s);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Incorrect DateStr format");
        }
    }
    
    public static long CreateDate(int year, int month, int day, 
        int hour, int min, int sec) {
        try {
            Calendar c = Calendar.getInstance();
            // month is 1-based here and converted to Calendar's 0-based MONTH; any exception makes
            // the method return 0 instead of throwing.
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, day);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
            c.set(Calendar.MILLISECOND, 0);
            Date dt = c.getTime();
            return dt.getTime();
        } catch (Exception ex) {}
        
        return 0;
    }
    
    /**
     * Same as the six-argument form, except that the given milliseconds are kept instead of
     * zeroed.
     */
    public static long CreateDate(int year, int month, int day, 
        int hour, int min, int sec, int msec) {
        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, day);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
            c.set(Calendar.MILLISECOND, msec);
            Date dt = c.getTime();
            return dt.getTime();
        } catch (Exception ex) {}
        
        return 0;
    }
    
	public static Vector StringSplit(char[] chars, String s, boolean addChars) {
        StringBuffer buf = new StringBuffer();
        int size = s.length();
        Vector result = new Vector();
        char curentChar;
        boolean findChar = false;
        // Any character in chars ends the current token; with {',', ';'} and "a, b;;c", the result
        // is ["a", "b", "c"], or ["a", ",", "b", ";", ";", "c"] when addChars is set.
        for (int i=0;i<size;i++) {
            curentChar = s.charAt(i);
            for (int j=0;j<chars.length;j++)
                if (chars[j] == curentChar) {
                    // The emptiness check is made before trimming, so consecutive separators add
                    // no token, but a run of spaces adds an empty string.
                    if (buf.length() > 0)
                        result.addElement(buf.toString().trim());
                    buf.setLength(0);
                    findChar = true;
                    if (addChars)
                        result.addElement(String.valueOf(curentChar));
                    break;
                }
            // findChar is reset here so the next character is tested afresh.
            if (!findChar)
                buf.append(curentChar);
            else
                findChar = false;
        }
        if (buf.length() > 0)
            result.addElement(buf.toString().trim());
        
        return result;
    }

    public static String[] StringSplit(String sep, String s) {
        String[] result = null;
        Vector vec = new Vector();
        // Each piece before sep is stored, including empty ones, while an empty tail is dropped,
        // so "a,,b," split on "," gives ["a", "", "b"].
        while(s.indexOf(sep) >= 0) {
            vec.addElement(s.substring(0, s.indexOf(sep)));
            s = s.substring(s.indexOf(sep)+sep.length());
        }
        if(s.length() > 0) vec.addElement(s);
        // With no pieces, as for an empty s, the method returns null rather than an empty array.
        if(vec.size() > 0) {
            result = new String[vec.size()];
            for(int i = 0; i < vec.size(); i++) 
                result[i] = vec.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Little-endian order, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] { (byte)value,
            (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24)};
    }
    
    /**
     * Same order as intToByteArray, but each byte is stored as an unsigned value 0..255.
     */
    public static final short[] intToShortArray(int value) {
        return new short[] { (short)(value & 0xFF),
            (short)((value >>> 8) & 0xFF), (short)((value >>> 16) & 0xFF), (short)(value >>> 24)};
    }
    
    /**
     * Inverse of intToByteArray, reading four little-endian bytes from offset; the top byte is
     * left signed because shifting it by 24 puts its sign in bit 31 anyway.
     */
    public static final int byteArrayToInt(byte [] b, int offset) {
        return (b[3+offset] << 24)
            + ((b[2+offset] & 0xFF) << 16)
            + ((b[1+offset] & 0xFF) << 8)
            + (b[0+offset] & 0xFF);
    }
    
    /**
     * The low 16 bits are emitted big-endian, so 0x1234 gives {0x12, 0x34}; the Reverse form and
     * the short-array pair below do the same in the opposite order or as unsigned values.
     */
    public static final byte[] shortToByteArray(int value) {
        return new byte[] { (byte)(value >>> 8), (byte)value };
    }

    public static final byte[] shortToByteArrayReverse(int value) {
        return new byte[] { (byte)value, (byte)(value >>> 8) };
    }

    public static final short[] shortToShortArray(int value) {
        return new short[] { (short)((value >>> 8) & 0xFF), (short)(value & 0xFF) };
    }

    public static final short[] shortToShortArrayReverse(int value) {
        return new short[] { (short)(value & 0xFF), (short)((value >>> 8) & 0xFF) };
    }

    /**
     * Reads big-endian into a signed short, so {0xFF, 0xFE} gives -2, while
     * byteArrayToShortReverse reads little-endian and returns an unsigned int 0..65535.
     */
    public static final short byteArrayToShort(byte [] b, int offset) {
        return (short)(((b[0+offset] & 0xFF) << 8)
            + (b[1+offset] & 0xFF));
    }

    public static final int byteArrayToShortReverse(byte [] b, int offset) {
        return ((b[1+offset] & 0xFF) << 8)
            + (b[0+offset] & 0xFF);
    }
    
    /**
     * The IEEE 754 bit pattern is stored in intToByteArray's little-endian order.
     */
    public static final byte[] floatToByteArray(float f) {
        int i = Float.floatToIntBits(f);
        return intToByteArray(i);
    }

    // Now
    
    public static final Date Today() {
        // Local midnight of the day given by the corrected clock, not the raw system clock.
        return new Date(trimTime(Now()));
    }
    
    /**
     * Offset that Now adds to the system clock; it is shared by all callers and set only by
     * CorrectTime.
     */
    private static long DeltaTime = 0;
    
    public static final long Now() {
        return System.currentTimeMillis() + DeltaTime;
    }

    // компенсация сдвига времени
    public static final void CorrectTime(long msecons) {
        // Chosen so Now returns msecons at this moment and then advances with the system clock:
        // system time 1000 and msecons 5000 give DeltaTime 4000, and Now reads 5200 when the
        // system clock shows 1200.
        DeltaTime = msecons - System.currentTimeMillis();
    }
        
    // смещение от UTC: +2 часа плюс летнее время
    public static long GetUTCOffset(long utcDate) {
        // A fixed two-hour base plus one hour when IsDaylightSavingTime holds, so the result is
        // 7,200,000 or 10,800,000 ms.
        long timeZoneOffset = 2*60*60*1000L;
        long dtsOffset = 0;
        if(Utils.IsDaylightSavingTime(utcDate)) 
            dtsOffset += 60*60*1000L;
        
        return timeZoneOffset + dtsOffset;
    }
    
    public static boolean IsDaylightSavingTime(long date) {
        long inMarch, inOctober;
        // поиск последнего воскресения марта
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        // The year of date is kept; scanning from day 31 down, the loop stops at the first Sunday
        // it meets, which is the month's last Sunday, and March's boundary is 02:00.
        c.set(Calendar.MONTH, Calendar.MARCH);
        c.set(Calendar.HOUR_OF_DAY, 2);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for(int i = 31; i > 0; i--) {
            c.set(Calendar.DAY_OF_MONTH, i);
            if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) break;
        }
        inMarch = c.getTime().getTime();
        // поиск последнего воскресения октября
        c.set(Calendar.MONTH, Calendar.OCTOBER);
        // October's boundary is 03:00; minute, second and millisecond are still zero from the
        // March setup.
        c.set(Calendar.HOUR_OF_DAY, 3);
        for(int i = 31; i > 0; i--) {
            c.set(Calendar.DAY_OF_MONTH, i);
            if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) break;
        }        
        inOctober = c.getTime().getTime();
        // Both comparisons are strict, so an instant exactly on either boundary counts as outside
        // daylight saving time.
        if((date > inMarch) && (date < inOctober)) return true;
        else return false;
    }
    
    public static long AddMonth(long dtNow, int i) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(dtNow));
        
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        
        // Working in a single month count lets the year carry fall out of division: November 2023
        // (MONTH 10) plus 3 gives 24289, i.e. year 2024 and month 1, February. Resetting to the
        // 1st at midnight keeps a long source month from spilling into the next.
        long totalMonth = (year * 12) + month + i; 
        year = (int)(totalMonth) / 12;
        month = (int)(totalMonth) % 12;
        
        c.set(Calendar.YEAR,year);
        c.set(Calendar.MONTH,month);
        c.set(Calendar.DAY_OF_MONTH,1);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        return c.getTime().getTime();
    }
    
    public static byte[] ReverseByteArray(byte[] inArr) {
        // A new array is filled, so the input is left unchanged.
        byte[] outArr = new byte[inArr.length];
        for(int i = 0; i < inArr.length; i++) {
            outArr[i] = inArr[inArr.length-1-i];
        }
        return outArr;
    }
    
    public static boolean CompareByteArray(byte[] arr1, byte[] arr2) {
        // A length mismatch returns false before any element is compared.
        if(arr1.length != arr2.length) return false;
        for(int i = 0; i < arr1.length; i++) {
            if(arr1[i] != arr2[i]) return false;
        }
        return true;
    }
    
    public static String DoubleToString(double zn, int i) {
        String strval = String.valueOf(zn);
        StringBuffer bufval = new StringBuffer(strval);
        int indx = strval.indexOf('.');
        // The decimal text is truncated, not rounded; i counts the point plus i-1 digits, so
        // (3.14159, 3) gives "3.14", and text with a shorter fraction is returned as is.
        if((indx > 0) && ((strval.length() - indx) > i)) bufval.setLength(indx + i);
        return bufval.toString();
    }

    // Newton iteration for arcsine
    public static double Asin(double a) {
        double epsilon = 0.0000001;
        // Newton's method on sin(x) - a, starting from x = a and stopping once sin(x) is within
        // 1e-7 of a; each step divides by cos(x).
        double x = a;
        do {
            x = x-((Math.sin(x) - a)/Math.cos(x));
        }while (Math.abs(Math.sin(x) - a) > epsilon);
        return x;
    }
    
    public static double Acos(double x) {
        // At x = 1 the root of Asin is π/2, where cos(x), the divisor in its Newton step, is zero,
        // so the result is returned directly.
        if (x == 1) return 0;
        double re = Asin(x);
        // Uses the identity acos(x) = π/2 - asin(x).
        re = Math.PI/2 -re;
        return re;
    }    
}
