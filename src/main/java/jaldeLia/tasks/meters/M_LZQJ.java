/*
 * Talks to a meter over the base class's serial port with framed ASCII messages: outgoing bytes
 * pass through Convert7to8, which may set bit 7, incoming bytes have bit 7 cleared, and framed
 * messages end in an XOR check byte. HandShake sends an identification request and sets vers from
 * the reply. The reading methods then select a mode with an ACK-prefixed command, exchange
 * messages through SendCommand and ReadData, parse the CR LF separated lines, and finish with
 * SendCloseSession, which clears handshake so the next read reconnects. Shared state is handshake,
 * vers, isSummerDate (set while parsing dates, reused when formatting request times) and the
 * profile vectors cached for vers 1.
 */
package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_multim;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class M_LZQJ extends MeterRequest{

	/**
	 * Control characters used to frame messages; incoming bytes are compared with these only after
	 * bit 7 has been cleared.
	 */
	private static final char SOH         = 0x01;
	private static final char STX         = 0x02;
	private static final char ETX         = 0x03;
	private static final char ACK         = 0x06;
	private static final char NAK         = 0x15;
	private static final char CR          = 0x0D;
	private static final char LF          = 0x0A;
	
	/**
	 * Meter variant chosen in HandShake from the identification reply: -1 unknown (the start
	 * value), 0 when the reply contains "LZQJ", 1 when it contains "ED".
	 */
	int vers = -1;
	/**
	 * Flag char put first in request time strings by DateTimeToHexStr; BufToDate sets it to '1'
	 * and nothing here resets it to '0'.
	 */
	char isSummerDate='0';
	
	/**
	 * For vers 1, GetAutoread fills local_gr by running GetGr; local_au collects the end-of-day
	 * readings that GetGr derives while parsing.
	 */
	Vector local_gr;
	Vector local_au;
	/**
	 * Once set by GetAutoread, every later GetGr call returns the cached local_gr instead of
	 * reading the meter; nothing here clears it.
	 */
	boolean readGR_OK = false;
	
	
	/**
	 * The caption uses whatever meterSN the base class holds at this point.
	 */
	public M_LZQJ()
    {
  	  super();
  	  setCapt("LZQJ (" + meterSN + ")");
    }

    public M_LZQJ(int SN)
    {
  	  super();
  	  meterSN = SN;
  	  setCapt("LZQJ (" + meterSN + ")");
    }
    
    /**
     * For each byte, looks up its low and high nibble in the table and sets bit 7 when the two
     * entries differ. Input bytes must be below 0x80, since a set top bit makes buf[i] >> 4
     * negative and the lookup would throw.
     */
    private static byte[] Convert7to8(byte[] buf)
    {
    byte bits[] = new byte[] { 1, 0, 0, 1, 0, 1, 1, 0,
                    0, 1, 1, 0, 1, 0, 0, 1};
    byte mask[] = bits;
    byte outbuf[] = new byte[buf.length];

    for(int i = 0; i < buf.length; i++)
    {
	   	if((mask[buf[i] & 0xf] ^ mask[buf[i] >> 4]) == 1)
	 		outbuf[i] = (byte)(buf[i] | 0x80);
     	else
 			outbuf[i] = buf[i];
    }
    return(outbuf);
    }

    /**
     * Works in place: clears bit 7 of every char so replies can be compared with the 7-bit
     * constants.
     */
    private static void ConvertChar8to7(char[] buf)
    {
    for(int i = 0; i < buf.length; i++)
      buf[i] = (char)(buf[i] & 0x7f);
    }

    /**
     * XOR of every byte after the first (the leading SOH), kept to 7 bits; SendCommand appends it
     * after ETX. For SOH R5 STX 0.9.2() ETX it covers everything from 'R' through ETX.
     */
    private static byte BCC(String s)
    {
    byte[] buf = s.getBytes();
    byte k = 0;
    for(int i = 1; i < buf.length; i++)
      {
      k ^= buf[i];
      k &= 0x7f;
      }
    return(k);
    }

    /**
     * Same XOR as above over a received frame: index 0 (STX or SOH) and the last char (the
     * received check byte) are left out, so len must include that check byte.
     */
    private static byte BCC(char[] buf, int len)
    {
    byte k = 0;
    for(int i = 1; i < len - 1; i++)
      {
      k ^= buf[i];
      k &= 0x7f;
      }
    return(k);
    }

    /**
     * True when the XOR of buf[1..len-2] equals CRC, the check byte that came with the frame.
     */
    private static boolean isCorrectBCC(char[] buf, int len, byte CRC)
    {
    int test_CRC = BCC(buf, len);
    if(test_CRC == CRC)
	return true;
    else
        return false;
    }

    /**
     * Parses yyMMdd from six chars at start, adding 2000 to the year. An all-zero date returns 0;
     * non-digits make parseInt throw.
     */
    private long BufToDate(char[] Buf, int start)
    {
	// The char just before the date is a flag; '1' sets isSummerDate, which DateTimeToHexStr later
	// puts first in profile requests.
	if (start>0)
	    if (Buf[start-1]=='1') //Summer time
   	       	isSummerDate='1';
    
	int y=Integer.parseInt(""+Buf[start]+Buf[start+1])+2000;
	int m=Integer.parseInt(""+Buf[start+2]+Buf[start+3]);
	int d=Integer.parseInt(""+Buf[start+4]+Buf[start+5]);

	// Zero year, month and day mean "no date" and give 0 instead of a real time.
	if (y==2000 && m==0 && d==0)
	    return 0;
	else
	{
	    return Utils.CreateDate(y, m, d, 0, 0, 0);
	}
    }

    /**
     * Replaces the time of day in dt with hhmmss read from six chars at start, keeps the calendar
     * date of dt, and sets milliseconds to 0.
     */
    private long BufToTime(char[] Buf, int start, long dt)
    {
    	int hou=Integer.parseInt(""+Buf[start]+Buf[start+1]);
    	int min=Integer.parseInt(""+Buf[start+2]+Buf[start+3]);
    	int sec=Integer.parseInt(""+Buf[start+4]+Buf[start+5]);
    	// Calendar.getInstance uses the default time zone, so dt's calendar date is taken in local
    	// time.
    	Calendar c=Calendar.getInstance();
    	c.setTime(new Date(dt));
    	c.set(Calendar.HOUR_OF_DAY, hou);
    	c.set(Calendar.MINUTE, min);
    	c.set(Calendar.SECOND, sec);
    	c.set(Calendar.MILLISECOND,0);
    	return c.getTime().getTime();
    }

    /**
     * An all-zero date returns 0 before the offset is applied; non-digit chars make parseInt throw
     * to the caller.
     */
    private long BufToDateTime(String buf, int start)
    {
	// From start: one flag char, then yyMMddhhmmss. The UTC offset is added when the flag is '2'.
	int y=Integer.parseInt(""+buf.charAt(start+1)+buf.charAt(start+2))+2000;
	int m=Integer.parseInt(""+buf.charAt(start+3)+buf.charAt(start+4));
	int d=Integer.parseInt(""+buf.charAt(start+5)+buf.charAt(start+6));
	
	int hou=Integer.parseInt(""+buf.charAt(start+7)+buf.charAt(start+8));
	int min=Integer.parseInt(""+buf.charAt(start+9)+buf.charAt(start+10));
	int sec=Integer.parseInt(""+buf.charAt(start+11)+buf.charAt(start+12));

	if (y==2000 && m==0 && d==0)
	    return 0;
	else
	{
	    long dt=Utils.CreateDate(y, m, d, hou, min, sec);
	    if (buf.charAt(start) == '2')
		dt+=Utils.GetUTCOffset(dt);
	    return dt;
	}
    }

    /**
     * Reads len hex digits from start, e.g. "00000010" gives 16; non-hex input throws
     * NumberFormatException.
     */
    private int BufHexToInt(String Buf, int start, int len)
    {
        String tmpStr="";
        for (int i=0; i<len; i++)
            tmpStr+=Buf.charAt(start+i);
        return Integer.parseInt(tmpStr,16);
    }

    /**
     * Builds the request time string: isSummerDate, then two-digit decimal year, month, day, then
     * hour and minute, or "0000" when tm is false. Hour 9, minute 5 gives "0905" in the last four
     * places.
     */
    private String DateTimeToHexStr(long dt, boolean tm)
    {
        Calendar c=Calendar.getInstance();
        c.setTime(new Date(dt));
        String y=Utils.Number2Str(c.get(Calendar.YEAR)-2000,2, 10);
        String m=Utils.Number2Str(c.get(Calendar.MONTH)+1,2, 10);
        String d=Utils.Number2Str(c.get(Calendar.DATE),2, 10);
        if (tm == true)
        {
            String h=Utils.Number2Str(c.get(Calendar.HOUR_OF_DAY),2, 10);
            String mi=Utils.Number2Str(c.get(Calendar.MINUTE),2, 10);
            return (""+isSummerDate+y+m+d+h+mi);
        }
        else
        {
            return (""+isSummerDate+y+m+d+"0000");
        }
    }

    /**
     * Returns the n-th CR LF terminated line (1-based) of buf, skipping buf[0], without its CR LF.
     * Returns "" when fewer than n complete lines exist, so a last line without CR LF is never
     * returned. Each call scans again from the start.
     */
    private static String GetLineByNum(char[] buf, int buflen, int n)
    {
	StringBuffer rez = new StringBuffer();
	int count=0;
        int start_pos = 1;
	for (int i=start_pos;i<buflen;i++)
	    {
	    if (i+1 >= buflen)
		return rez.toString();
	    // For lines before the n-th, start_pos moves to the CR that ends them; once the n-th CR LF
	    // is seen, count equals n and the copy starts.
	    if (buf[i]==CR && buf[i+1]==LF)
		    if (++count<n)
			start_pos = i;

            if (count==n) //n-ая строка
		{
                // For n greater than 1, start_pos points at the previous CR, so the CR LF pair is
                // stepped over; for n = 1 copying starts at index 1.
                if (buf[start_pos] == CR)
                    start_pos += 2;
		for (int j=start_pos;j<i;j++)
		    rez.append(buf[j]);
	    	return rez.toString();
		}
	    }
	return rez.toString();
    }

    /**
     * Returns the integer inside the num-th "(...)" group, e.g. num 3 of "P.01(x)(y)(30)(4)" gives
     * 30. Returns 0 when the group is missing or its text is not an integer.
     */
    private static int BufToInt(String sBuf, int num)
    {
	try{
	    int x=0;
	    for (int i=0; i<num; i++)
	    	{
		// Searching starts at x+1, so a '(' at index 0 is not counted.
		x=sBuf.indexOf('(',x+1);
		if (x<0) return 0;
		}
	    int y=sBuf.indexOf(')',x+1);
	    String tmpStr=sBuf.substring(x+1,y);
	    return Integer.parseInt(tmpStr);
	    }
	catch (Exception e)
	    {
		return 0;
	    }
    }

    /**
     * Returns the valNum-th "(...)" value as a double, counting a '(' at any index. valNum 0, an
     * empty group, a group with no closing ')' or text that Double.parseDouble rejects all give 0.
     */
    private static double GetVal(String Str, int valNum)
    {
	StringBuffer buf = new StringBuffer();
	double rez = 0;
	int count = 0;
	int i = 0;
	try {
	    do {
		
		if(count >= valNum)
		    return rez;

		if(Str.charAt(i) == '(') { count++; }
		i++;
		
		if(count == valNum)
		    do { 
			if(Str.charAt(i) == ')')	
			    break;
			buf.append(Str.charAt(i));
			i++;

			if(i >= Str.length())
			    return 0d;
			
			if(Str.charAt(i) == ')') {
			    return Double.parseDouble(buf.toString());
			}
		    } while(true);
	    } while(i < Str.length());
	    return rez;
	} catch(Exception e){ return rez; }
    }


    /**
     * Finds the first "name(" in Str and returns its text up to ')' or '*', so "1.8.0(0123.4*kWh)"
     * gives "0123.4". Returns "" when the name is empty, not found, found at index 0, or the value
     * is empty or unterminated.
     */
    private static String GetValByNameS(String Str, String name)
    {
        StringBuffer buf = new StringBuffer();
        if(name.length() == 0)
            return "";
        name = name + '(';
        int idx = Str.indexOf(name);
        // A match at index 0 is treated as not found; readout buffers start with STX, so names are
        // not there.
        if(idx > 0)
        {
            int i = idx + name.length();
            do
            {
                if(Str.charAt(i) == ')' || Str.charAt(i) == '*')
                    break;
                buf.append(Str.charAt(i));
                i++;
                if(i >= Str.length())
                    return "";
                if(Str.charAt(i) == ')' || Str.charAt(i) == '*')
                {
                    return buf.toString();
                }
            } while(true);
            return "";
        } else
        {
            return "";
        }
    }     

    /**
     * Renders len chars from start for the log, showing control chars as tags; stops early at a
     * zero char.
     */
    private static String PrepareBufToLog(char buf[], int start, int len)
    {
        StringBuffer outStr = new StringBuffer();
        int i = start;
        do
        {
            // stop at the end of the range or at the first zero char
            if(i >= start + len || buf[i] == 0)
                break;
            switch(buf[i])
            {
            case STX: // '\002'
                outStr.append("<STX>");
                break;

            case ACK: // '\006'
                outStr.append("<ACK>");
                break;

            case SOH: // '\001'
                outStr.append("<SOH>");
                break;

            case ETX: // '\003'
                outStr.append("<ETX>");
                break;

            case NAK: // '\025'
                outStr.append("<NAK>");
                break;

            // Braces are written twice.
            case '{': // '{'
            case '}': // '}'
                outStr.append(buf[i]).append(buf[i]);
                break;

            default:
                outStr.append(buf[i]);
                break;
            }
            i++;
        } while(true);
        return outStr.toString();
    }



    // *************************************************************
    // *****************  Нижние уровни   **************************
    // *************************************************************

    private int ReadData(char[] buffer)
    {
  	  // Reads one reply into buffer and returns its length, or 0 on timeout or any exception. A
  	  // lone ACK or NAK returns 1; otherwise chars are stored up to ETX and then one more byte,
  	  // the check byte. The first byte waits ReadTimeout, later bytes half of it.
  	  logger.ToLog(getCapt() + " Start read data...", LogLevel.DEBUG);
  	  int len = 0;              // длина принятых данных
  	  byte[] b = new byte[1];
  	  
  	  // читаем первый байт
  	  try {
  	  
  	  if(!getComPort().ReadByte(b, ReadTimeout))
  		  return 0;
  	  
  	  // Bit 7 is cleared on every stored char, but the loop tests the raw byte in b[0] against
  	  // ETX.
  	  buffer[0] = (char)(b[0]&0x7F);
  	  len++;
  	  
  	  
  	  if (buffer[0] == ACK || buffer[0] == NAK) return 1;
  	  
  	  // пока не пришел конец пакета

  	  while( b[0] != ETX)
  	  {
  		  if (!getComPort().ReadByte(b, ReadTimeout/2))
  			  return 0;
  		  buffer[len] = (char)(b[0]&0x7F);
  		    len++;
  		  
  	    // One slot is kept free; on overflow the loop stops without reading a check byte, so the
  	    // frame is cut short.
  	    if (len >= buffer.length - 1)
  	    {
  	    	logger.ToLog("Error: Buffer is over! buffer.length=" + buffer.length, LogLevel.DEBUG);
  	    	break;
  	    }
  	  }

  	  // the byte after ETX is the BCC
  	  if (b[0] == ETX)
  	  {
  		  if (!getComPort().ReadByte(b, ReadTimeout/2))
  			  return 0;
  		  buffer[len] = (char)(b[0]&0x7F);
  		    len++;
  	  }
  	  
  	  } catch(Exception e) { return 0; }
  	  
  	  logger.ToLog(getCapt() + " End read data, len=" + len, LogLevel.DEBUG);

    	return len;
    }

    /**
     * Sends one command and reads its reply into buf, returning the reply length in len[0]. With
     * an empty index the command is sent raw with CR LF, as for the ACK-prefixed mode selections;
     * otherwise it is framed as SOH command STX index ETX plus check byte. Returns true on ACK or
     * a valid check byte, false on a check mismatch, and throws on NAK, a break reply or no reply.
     */
    private boolean SendCommand(String command, String index, char[] buf, int[] len) throws Exception
    {
    String send_str = "";
  	// преобразование строки запроса в двоичный код
	if (index.length() == 0) 
	    send_str = command + CR + LF;
	else
	    {
	    // SOH is part of the string but BCC skips index 0, so the check byte covers command
	    // through ETX.
	    send_str = SOH + command + STX + index + ETX;       // начало пакета
	    send_str = send_str + (char)BCC(send_str); // добавляем CRC байт
	    }
    // getBytes uses the platform charset; the commands here are plain ASCII, which keeps every
    // byte below 0x80 as Convert7to8 needs.
    byte[] sbuf = Convert7to8(send_str.getBytes());

  	  getComPort().Write(WriteTimeout, DelayHD, sbuf);
	  Utils.StrToLog(logger, PrepareBufToLog(send_str.toCharArray(), 0, send_str.length()), true);
  	  
  	  // extra pause before reading an R5 answer when the read timeout is short
  	  if (command=="R5" && ReadTimeout < 2000)
  	      Thread.sleep(1000);  
	  

  	  // Reuses buf from the caller; its length caps the reply size through ReadData.
  	  len[0] = ReadData(buf);
  	  
	  if (len[0] > 0) 
  	  {
		logger.ToLog(getCapt() + ": SendCommand, answer length=" + len[0], LogLevel.DEBUG);
		// long answers: only the last 1000 chars are logged
		if (len[0] < 1000)
		{
		    String str = PrepareBufToLog(buf, 0, len[0]);
		    Utils.StrToLog(logger, str, false);
		} else {
		    String str = PrepareBufToLog(buf, len[0] - 1000, 1000);
		    Utils.StrToLog(logger, str, false);
		}

	    // Answer checks run in this order: lone ACK, lone NAK, a five-char "B0" reply (the meter
	    // ending the session), then the check byte.
	    if (len[0] == 1 && buf[0] == ACK)
    		return true;
        else if (len[0] == 1 && buf[0] == NAK)
    	    throw new Exception("Error|, command " + command + " " + index + " not supported");
	    else if (len[0] == 5 && buf[1]=='B' && buf[2]=='0')
		throw new Exception("Error|, command  " + command + " " + index + " - disconnect command is received");
  	    // проверяем полученные данные на достоверность
  	    else if (isCorrectBCC(buf, len[0], (byte)buf[len[0]-1])) return true;
		
	    byte crc = BCC(buf, len[0]);
		logger.ToLog("CRC error: need CRC=" + (byte)buf[len[0]-1] + " calculated CRC=" + crc, LogLevel.DEBUG);
	    Utils.CharBufToLog(logger, buf, len[0], true);

	    // When the last stored char is ETX, len[0] grows by one and the reply is accepted without
	    // a matching check byte.
	    if ((byte)buf[len[0]-1] == ETX)
    	{
	    len[0]++;
    	return true;
	    }
        logger.ToLog(getCapt() + ": CRC-error", LogLevel.ERROR);
        return false;
  	  } else 
	    {
	    // No reply at all clears handshake, so the next HandShake call redoes the identification.
	    handshake = false;
	    throw new Exception("Error|, no data (command " + command + " " + index + ")");
	    }
    
    }

    //***********************************************************************************************

  public boolean HandShake(int repeat)
  {
	// Returns handshake: true when already connected, or after an accepted identification reply
	// within repeat tries; false after all tries fail or repeat is 0, with the error logged.
	try
	{
		// Sets the shared ReadTimeout used by later ReadData calls, even when the handshake is
		// already done.
		ReadTimeout = 60000;  // 60 секунд
		if (handshake) return true;
		handshake = false;
	    int count = 0;
	    String SStr = "";

		// vers is only 0 after an earlier identification, so this pause applies to reconnects to
		// an LZQJ meter.
		if (vers == 0) Thread.sleep(2000);
	        byte[] nn = {0x37,0x37};
		getComPort().Write(WriteTimeout, DelayHD, Convert7to8(nn));
		Thread.sleep(400);
		
	    // Each failed try (short reply, unknown type or read error) is counted and retried; an
	    // accepted reply breaks out with count below repeat.
	    while(count < repeat)
    	{
	    		SStr = "/?" + callNum + "!" + CR + LF; // identification request
	   	
			byte[] sbuf = Convert7to8(SStr.getBytes());
			
			getComPort().Write(WriteTimeout, DelayHD, sbuf);
			Utils.StrToLog(logger, PrepareBufToLog(SStr.toCharArray(), 0, SStr.length()), true);
			Thread.sleep(200);
			
			try {
				SStr = getComPort().ReadStr(handHTimeOut, 50); 	// читаем идентификатор счётчика
				char[] answ = SStr.toCharArray();
				ConvertChar8to7(answ);
				SStr = "";
				for (int x=0; x<answ.length;x++) SStr+=answ[x];
				
				if(SStr.length() > 0)
				    Utils.StrToLog(logger, PrepareBufToLog(SStr.toCharArray(), 0, SStr.length()), false);
				// Replies shorter than 15 chars count as no answer.
				if(SStr.length() < 15) throw new Exception("Error|, No answering "); //длина идент. данных минимум 15 байт
				
				// indexOf > 0 requires the marker after the first char of the reply; neither
				// marker leaves vers -1 and counts as a failed try.
				if (SStr.indexOf("LZQJ") > 0) vers = 0; // LZQJ
				else if (SStr.indexOf("ED")>0) vers = 1;
				else 
					{
					vers = -1;
					throw new Exception("Error|, Unknown meter type ");
					}
			} catch (Exception e)
			{ count++; continue; }
		
			break;
		
	    }

	    // Reached with count == repeat only when no try was accepted, including repeat 0.
	    if(count == repeat)
		throw new Exception("Error|, meter is not answer "+SStr);
	
	    handshake = true;
	    
	} catch(Exception exObj)
	{
	    String error = getCapt() + ": Connection error " + exObj.getMessage();
		logger.ToLog(error, LogLevel.ERROR);
	}
	return handshake;
  }
  
  
    
    /**
     * Sends the fixed session-end frame written out in the comment below and marks the connection
     * as closed.
     */
    private void SendCloseSession()
    {
         //-----посылаем команду <SOH>B0<ETX> + BCC: сеанс завершить.-----
    byte[] b1 = new byte[] { SOH, 0x42, 0x30, ETX, 0x71 };
    byte[] b2 = Convert7to8(b1);
    getComPort().Write(WriteTimeout, DelayHD, b2);
    Utils.StrToLog(logger, PrepareBufToLog(new String(b1).toCharArray(), 0, b1.length), true);
        // Cleared without waiting for a reply, so each reading method's next HandShake starts a
        // new session.
        handshake = false;
    }

  // *************************************************************
  // ******************   Верхние уровни   ***********************
 // **************************************************************

    public long GetTime()
    {
	try
	{
		char[] buf = new char[256];
        int[] len = new int[1];
        
        len[0]=0;
        // GetTime does not call HandShake itself, so a session must already be open; the mode
        // selection goes out unframed.
        if(!SendCommand(""+ACK+"051", "", buf, len))
            throw new Exception("error send ACK 051");
                        
    	    if(!SendCommand("R5", "0.9.2()", buf, len))
                throw new Exception("Error date reading");
                            
    		// Reply layout is STX, "0.9.2(", a flag at index 7, then yyMMdd from index 8; a '1'
    		// flag sets isSummerDate.
    		long dt = BufToDate(buf, 8);
                             
    		if(!SendCommand("R5", "0.9.1()", buf, len))
        		throw new Exception("Error time reading");
    		                   
    		// The time reply has the same layout, so hhmmss at index 8 is laid onto the date just
    		// read. Any failure returns 0.
    		dt = BufToTime(buf, 8, dt);

    		SendCloseSession();
    		return dt;
         
    } catch (Exception exObj)
	    {
        	exObj.printStackTrace();
		String error = getCapt() + ": Error reading date and time " + exObj.toString();
		logger.ToLog(error, LogLevel.ERROR);
		return 0;
    	    }
    }

//************* Read arhive *******************************************************************
	
    public int GetGr(Vector v_gr, long startDt)
    {
	// Serves the profile cached by GetAutoread for vers 1, appending it to v_gr and returning 0
	// without contacting the meter.
	if(readGR_OK)
        {
	    if(local_gr != null && local_gr.size() > 0)
		{
		    Enumeration e = local_gr.elements();
		    while (e.hasMoreElements())
		    {
			d_gr gr = (d_gr)e.nextElement();
			v_gr.addElement(gr);
		    }
		}
	    return 0;
	}

	try {
	long DTLPP = startDt;      // дата, за которую читаем данные
	long auDt = GetLastDataBilling();
	
	do
	{
		logger.ToLog(getCapt() + ": Request profile data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
		long dti = 0;
		Calendar c = null;
	    // получаем дату и время
	    c = Calendar.getInstance();
	    // Requests run from DTLPP with its time to 00:00 of the next day, one day per loop pass.
	    String s_dt = DateTimeToHexStr(DTLPP,true);
	    String s_dt2 = DateTimeToHexStr(Utils.addDays(DTLPP,1),false);
	    int lineNum=1;
	    
	    if (!HandShake(Rcount)) {return -1;}
	    int bufLen=0;
	    int Len[] = new int[1];
	    char[] Buf = new char[256];
	    
	    boolean read_ok;
	    // For vers 1 the whole profile comes from one ACK-prefixed readout in a 50000-char buffer;
	    // other variants select mode 051 and then request P.01 for the day range into 8000 chars.
	    if (vers != 1)
		read_ok = SendCommand(""+ACK+"051", "", Buf, Len);
	    else
		read_ok = true;
	    
            if(!read_ok)
            {
        	logger.ToLog(getCapt() + ": Error command 051", LogLevel.ERROR);
                return -1;
            } else {
		// The 256-char buffer used for the mode reply is replaced; a reply longer than the new
		// buffer is cut by ReadData.
		Buf = null;
		if (vers == 1)
		    Buf = new char[50000];
		else
                    Buf = new char[8000];

		if (vers == 1)
		    read_ok = SendCommand(""+ACK+"052", "", Buf, Len);
		else
		    read_ok = SendCommand("R5", ("P.01("+s_dt+";"+s_dt2+")"), Buf, Len);
		
                if(read_ok)
                {
		    bufLen = Len[0];
	        // The session is closed as soon as the data has arrived, so the next day's pass does a
	        // new HandShake.
	        SendCloseSession();

	int status = 0; // 100 - valid data, 201 - invalid

	int DltT = 30; //период интегрирования
	int ch_count=0;

	boolean err = false;
	int dx = 1;  //коэф., на который делится значение
	int units = 1;
	double [] sumval = new double[12];
	// The vers 1 readout carries other data ahead of the profile; this finds the first P.01 header
	// line so parsing starts there, and takes the channel count from its fourth group. An error
	// header leaves ch_count 0.
	if (vers==1)
	    while(true) {
		String nextStr = GetLineByNum(Buf, bufLen, lineNum);
		if(nextStr.length() == 0) break;
		if(nextStr.startsWith("P.01(")) 
		    {
		    if(!nextStr.startsWith("P.01(ERROR)"))
			ch_count = BufToInt(nextStr, 4); // число каналов в Header - е
			break;
		    }
		lineNum++;
	    }
	    boolean isPokaz =false;
	// Sized before the parse loop, so for vers other than 1 it has length 0; it is read only when
	// vers is 1.
	double [] prevVal = new double[ch_count];
	for (int ch=0; ch<ch_count; ch++)
	    prevVal[ch] = -1;
	String nextStr;
        while(true)
                {
		//** данные из архива *****************
                nextStr = GetLineByNum(Buf, bufLen, lineNum);
                // An empty or one-char line ends the day; a line that is missing and a lone CR
                // both count.
                if(nextStr.length() == 0 || nextStr.length() == 1)
                    {
                    if (lineNum == 1)
                        logger.ToLog(getCapt() + ": No data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
                    break;
                    }
                lineNum++;
		// lineNum is 2 here only when the first line of the reply was just read, so an error
		// header in that position means the meter has no data for the day.
		if ((lineNum==2) && nextStr.startsWith("P.01(ERROR)"))
                    {
		    logger.ToLog("lineNum="+lineNum+" nextStr="+nextStr+"nextStr.length="+nextStr.length(), LogLevel.DEBUG);
                    logger.ToLog(getCapt() + ": No data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
		    break;
                    }
		if (nextStr.startsWith("P.01(")) 
		    {
		    // Header layout is P.01(flag yyMMddhhmmss)(status hex)(period)(channels)...; the
		    // status starts at index 20. Status values in the accepted list become 100, all others
		    // 0xC9.
		    status = BufHexToInt(nextStr, 20,8);
                    if (status!=0 && status!=2 && status!=0x10 && status!=0x28 && status!=0x04)
			status=0xC9;
		    else
			status=100;
		    DltT = BufToInt(nextStr, 3); // период интегрирования
		    if (DltT <= 0 ) DltT = 30; // если не задано, то по умолчанию 30
		    // When the header contains "1.5)", values are divided by 60/DltT; with DltT 30 that is
		    // 2.
		    if (nextStr.indexOf("1.5)")>0) 
			dx=60/DltT;
		    // The flag char at index 5 decides whether the UTC offset is added to the header time.
		    dti = BufToDateTime(nextStr, 5);

		    c.setTime(new Date(dti));
			// err is set when the status is not valid and the header time is off the DltT grid; it
			// holds until the next header.
			if (status !=100 && (c.get(Calendar.MINUTE) % DltT)>0)
			    err = true;
			else
			    {
			    err=false;
			    dti=Utils.addMinutes(dti,-DltT);
			    }
			ch_count = BufToInt(nextStr, 4); // число каналов в Header - е
			if (nextStr.indexOf("1.8)")>0) 
				isPokaz=true;
			
			nextStr = GetLineByNum(Buf, bufLen, lineNum);
			if(nextStr.length() == 0) break;
                        lineNum++;
		    }
			
		
		c.setTime(new Date(dti));
		// 1-based slot of the day from the interval start: 00:00 gives 1 and, with DltT 30, 23:30
		// gives 48.
		int ind = ((c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE)) / DltT +1;

		double val, valpokaz;
		for ( byte ch = 1; ch <= ch_count; ch++)  //по всем каналам
		    {
		    // Channel ch is the ch-th "(...)" value of the line; sumval adds values carried over
		    // from misaligned lines.
		    val = GetVal(nextStr, ch) / dx * units + sumval[ch-1];
		    valpokaz = val;
		    // When the header has "1.8)", vers 1 lines hold readings rather than amounts: the
		    // first line per channel only primes prevVal, and later lines store the difference
		    // from the previous reading, e.g. readings 100.0 then 100.5 give 0.5.
		    if (vers==1 && isPokaz) {
			if (prevVal[ch-1]==-1) {
			    prevVal[ch-1] = val;
			    continue;
			}
			else {
			    val = val - prevVal[ch-1];
			    prevVal[ch-1] = valpokaz;
			}
		    }
		    // While err holds, val includes the running sumval, so the total keeps growing and is
		    // added to the first value recorded after the next aligned header.
		    if (err)
			sumval[ch-1] = val;
		    else {
			// Lines that start before the requested start time are parsed but not stored.
			if (DTLPP <= dti){
			    d_gr recGr = new d_gr();
		            recGr.dt = (int)(dti / 1000);
			    recGr.ind = (short)ind;
			    recGr.dr = ch;
			    recGr.val = val;
			    recGr.rcode = (byte)status;
			    v_gr.addElement(recGr);
			    }
			sumval[ch-1] = 0;
			// Only intervals ending at or after auDt from GetLastDataBilling can produce readings.
			if (vers==1 && isPokaz && (auDt <= Utils.addMinutes(dti, DltT))) {
			    if (local_au == null) 
				local_au = new Vector();
			    // The 48th slot's reading is stored as a reading taken when that slot ends, with
			    // tp 0.
			    if (ind == 48) {
		            long dti_p = Utils.addMinutes(dti, DltT);
			    d_autoread rec = new d_autoread();
			    rec.dt = (int)(dti_p / 1000);
			    rec.zn1 = valpokaz;
			    rec.zn2 = 0;
			    rec.zn3 = 0;
			    rec.zn4 = 0;
			    rec.tp = (byte)0;
			    rec.dr = ch;
			    local_au.addElement(rec);
			    }
			}
			}
		    }
		// Each data line moves dti one period forward, whether or not it was stored.
		dti =Utils.addMinutes(dti, DltT);
	        }
        }
        else
        {
            SendCloseSession();
            throw new Exception("Error reading profile data!");
        }
        // Next pass starts at 00:00 of the following day; vers 1 stops after one pass because its
        // readout already covered everything.
        DTLPP =Utils.trimTime(Utils.addDays(DTLPP, 1));
        if(DTLPP > Utils.Now())
		    break;
		if (vers==1) break;
	}
    } while(true);
    return 0;
    } catch(Exception exObj)
	{
	    String error = getCapt() + ": Read error - " + exObj.toString();
		logger.ToLog(error, LogLevel.ERROR);
		return -1;
	}
	finally
	{
		// Runs on every return from the try block, including the -1 returns, so the session end
		// frame is sent again even after a normal close.
		SendCloseSession();
	}

    }
    
    /**
     * Returns 0 on success and -1 on any failure, adding d_autoread records to v_aut. vers is the
     * value left by an earlier HandShake, so before any connection it is -1 and the readout path
     * below is taken.
     */
    public int GetAutoread(Vector v_aut, long startDt)
    {
      // for vers 1 the autoread values are taken from the profile read
      if (vers == 1) {
	  
	  local_gr = new Vector();
	  long grDt;
	  int err;
	  // On success readGR_OK makes later GetGr calls return local_gr. A failed GetGr is
	  // returned.
	  grDt = GetLastPointProfil();
	  // GetLastPointProfil gives the start time for the profile read; its error result is passed
	  // straight back.
	  err = GetGr(local_gr, grDt);
	  if (err ==0 ) {
	  readGR_OK = true;
	  if(local_au != null && local_au.size() > 0)
	  {
	      Enumeration e = local_au.elements();
	      while (e.hasMoreElements())
	      {
		d_autoread au = (d_autoread)e.nextElement();
		v_aut.addElement(au);
	      }
	  }
	  }
	  return err;
       } 
      
	try
	{
		double [] val1 = new double[4];
		double [] val2 = new double[4];
		double [] val3 = new double[4];
		double [] val4 = new double[4];

		long dtArc = startDt;
		// Whole days from startDt to now, by integer division; a startDt in the future gives -1,
		// so only the current values are read.
		int nnnn = (int)((Utils.Now() - dtArc) / Utils.MS_in_DAY);
		if (nnnn < 0 ) nnnn = -1;
		long dti = Utils.Now();
		long prevDti = Utils.addDays(Utils.Now(),1);
		long dtNow = dti;
		

		// number of energy registers to read
		int kk = 4;

		if (!HandShake(Rcount)) {return -1;}
		char[] Buf = new char[32000];
	        int Len[] = new int[1];
	        boolean read_ok;
	        // Mode 050 returns the full readout, up to about 32000 chars, parsed below by register
	        // name.
	        read_ok = SendCommand(""+ACK+"050", "", Buf, Len);
		logger.ToLog("readOk="+read_ok, LogLevel.DEBUG);
		int bufLen = Len[0];
	        if (read_ok)
	        {
		    String strBuf = new String(Buf, 0, bufLen);
		    int units = 1;
	
		int col_sbros = 0;
		try {
			// Register 0.1.0 is the count of stored history sets; a missing or non-numeric value
			// fails the whole read.
			col_sbros = Integer.parseInt(GetValByNameS(strBuf,"0.1.0"));
			if (col_sbros<= 0) col_sbros = 0;
			} catch(Exception exObj){
		    		throw new Exception("Error reading col_sbros");
		    		}
		    logger.ToLog("col_sbros="+col_sbros,LogLevel.DEBUG);

		// Never looks back more sets than the meter reports.
		if (nnnn > col_sbros) nnnn = col_sbros;
		// Walks from the oldest wanted set to the newest; DayNum -1 reads the current registers
		// without a suffix and tags the records tp 1.
		for(int DayNum = nnnn; DayNum >= -1; DayNum--)
		{
			logger.ToLog("DayNum="+DayNum,LogLevel.DEBUG);
			
			val4[0] = 0; val3[0] = 0; val2[0] = 0; val1[0] = 0;
			val4[1] = 0; val3[1] = 0; val2[1] = 0; val1[1] = 0;
			val4[2] = 0; val3[2] = 0; val2[2] = 0; val1[2] = 0;
			val4[3] = 0; val3[3] = 0; val2[3] = 0; val1[3] = 0;
			
			String d_num;
			if (DayNum == -1)
			{
				logger.ToLog(getCapt() + ": Current autoread request", LogLevel.DEBUG);
				d_num = "";
				dti = dtNow;
			}
			else
			{
				// History sets are addressed as "*NN" counted back from col_sbros, e.g. col_sbros
				// 12 and DayNum 3 give "*09".
				int x = col_sbros-DayNum;
				if (x < 0) x += 100;
				String c="*";
				if (x<10) d_num = c+'0'+x; else d_num = c+x;
				
				String tmp;
				tmp=GetValByNameS(strBuf, "0.1.2"+d_num);
				// Sets with no 0.1.2 time stamp, or one of all zeros, are skipped.
				if (tmp.length() == 0 || tmp.compareTo("0000000000000")==0) continue;
				dti = BufToDateTime(tmp, 0);
				                
				logger.ToLog("dti="+Utils.DateToStr(dti, "dd/mm/yyyy"), LogLevel.DEBUG);
				
				// Skips sets not newer than startDt and a second set on the same calendar day as
				// the previous one kept.
				if (dtArc >= dti || Utils.trimTime(dti)==Utils.trimTime(prevDti)) continue;
				dti = Utils.trimTime(dti);
				prevDti = dti;
				
				logger.ToLog(getCapt() + ": Request autoread data for " + Utils.DateToStr(dti, "dd/mm/yyyy"), LogLevel.DEBUG);
			}
			
			String[] valstr = new String[12];
			String nk = "1:";
			// Each register j reads "1:j.8.0" as the total and "1:j.8.1" to "1:j.8.3" as tariffs,
			// making one record with dr = j.
			for(int j = 1; j <= kk; j++)
				{
				if (j>4) 
				    nk = ((j-3)+":");

				if (j<=4)
			    		valstr[0] = GetValByNameS(strBuf, nk+j+".8.0"+d_num);
				else
			    		valstr[0] = GetValByNameS(strBuf, nk+"1.8.0"+d_num);
			    		// A missing total only logs and adds no record for j.
			    		if (valstr[0].length() == 0) 
						{
						if (j<=4)
						    logger.ToLog(getCapt() + ": The value of the total tariff "+nk+j+".8.0"+d_num+" is not found!", LogLevel.DEBUG);
						}
					else 
						if (j>4)
							{
							double vv = Double.parseDouble(valstr[0]) * units;
							d_autoread rec = new d_autoread();
							rec.dt = (int)(dti / 1000);
							rec.zn1 = vv;
							rec.zn2 = 0;
							rec.zn3 = 0;
							rec.zn4 = 0;
							rec.tp = (byte)((DayNum != -1) ? 0 : 1);
							rec.dr = (byte)j;
						    v_aut.addElement(rec);
							}
						else
							{
					    		val1[j - 1] = Double.parseDouble(valstr[0]) * units;
					    		valstr[1] = GetValByNameS(strBuf, nk+j+".8.1"+d_num);
							if (valstr[1].length() != 0)
							    val2[j - 1] = Double.parseDouble(valstr[1]) * units;
					    		valstr[2] = GetValByNameS(strBuf, nk+j+".8.2"+d_num);
							if (valstr[2].length() != 0)
							    val3[j - 1] = Double.parseDouble(valstr[2]) * units;
					    		// When 8.3 is missing it is derived only if the total and first
					    		// two tariffs are all nonzero: 100, 60 and 30 give 10.
					    		valstr[3] = GetValByNameS(strBuf, nk+j+".8.3"+d_num);
					    		if (valstr[3].length() != 0)
								val4[j - 1] = Double.parseDouble(valstr[3]) * units;
					    		else
					    			if (val1[j - 1] != 0 && val2[j - 1] != 0 && val3[j - 1] != 0)
					    				val4[j - 1] = val1[j - 1] - (val2[j - 1] + val3[j - 1]);
					    			else
					    				val4[j - 1] = 0;
							d_autoread rec = new d_autoread();
							rec.dt = (int)(dti / 1000);
							rec.zn1 = val1[j - 1];
							rec.zn2 = val2[j - 1];
							rec.zn3 = val3[j - 1];
							rec.zn4 = val4[j - 1];
							rec.tp = (byte)((DayNum != -1) ? 0 : 1);
							rec.dr = (byte)j;
						    v_aut.addElement(rec);
							}
				} 
		}
        }
		else
		{
			logger.ToLog(getCapt() + ": Error reading autoread data!",LogLevel.ERROR);
			return -1;
		}

	}
    	catch(Exception exObj)
	    {
		String error = getCapt() + ": Read error - " + exObj.toString();
		logger.ToLog(error, LogLevel.ERROR);
		return -1;
	    }
	finally
	    {
	    SendCloseSession();
	    }

    return 0;
  }
    
  /**
   * Returns 0 and adds nothing to v_aut.
   */
  public int GetCurrentBilling(Vector v_aut)
  {
    return 0;
  }
  
  /**
   * Returns 0 after adding one d_multim record, -1 for vers 1 or 2 or a failed readout, -2 when
   * the handshake fails and -3 on any exception.
   */
  public int GetMultim(Vector v_m)
  {
	  try {
		  
		  if (vers==1 || vers==2) return -1;
		  
		  if (!HandShake(Rcount)) {return -2;}
		  
		  char[] buf = new char[1024];
		  int len[] = new int[1];
		  
		  byte[] idparam = new byte[]{21,41,61, 29,49,69, 31,51,71, 32,52,72, 14,40,51,62, 10,20};
		  
		  float values[]=new float[idparam.length];
		  
		  if(SendCommand(""+ACK+"057", "", buf, len))
	    {
		    	String strBuf = new String(buf, 0, len[0]);

		    	// Entries 0 to 12 are read as "<id>.25" and the rest as "81.7.<id>"; each position
		    	// i maps to a fixed d_multim field below.
		    	for (int i=0; i<idparam.length; i++)
		    	{
		    		String tmp="";
		    		if (i<=12)
		    		    tmp = GetValByNameS(strBuf, idparam[i]+".25");
		    		else
				{
				    tmp = GetValByNameS(strBuf, "81.7."+idparam[i]);
				    if (tmp.compareTo("")==0)
					{
					// When an "81.7" value is missing, entries 13 to 15 fall back to another
					// register, and that value is passed through Utils.Acos and scaled by 180/π.
					switch (i) {	
					case 13:tmp = GetValByNameS(strBuf, "33.25");break;
					case 14:tmp = GetValByNameS(strBuf, "53.25");break;
					case 15:tmp = GetValByNameS(strBuf, "73.25");break;
					default:tmp = "";
					}
					if(tmp.compareTo("") != 0)
					tmp = Double.toString(Utils.Acos(Double.parseDouble(tmp)) / Math.PI * 180);
					}
				}
		    		// Missing values stay 0 in values; text that Float.parseFloat rejects throws
		    		// and ends the call with -3.
		    		if (tmp!="")
		    			values[i] = Float.parseFloat(tmp);
				}
		    				
			  // Time-stamped with the local clock at parse time, not a meter time.
			  d_multim mu = new d_multim();
			  mu.dt=(int)(Utils.Now()/1000);
			  mu.wa=values[0];
			  mu.wb=values[1];
			  mu.wc=values[2];
			  mu.vaa=values[3];
			  mu.vab=values[4];
			  mu.vac=values[5];
			  mu.ia=values[6];
			  mu.ib=values[7];
			  mu.ic=values[8];
			  mu.ua=values[9];
			  mu.ub=values[10];
			  mu.uc=values[11];
			  mu.freq=values[12];
			  mu.angle_iaua=values[13];
			  mu.angle_ibub=values[14];
			  mu.angle_icuc=values[15];
			  mu.angle_uaub=values[16];
			  mu.angle_uauc=values[17];
			  
			  v_m.addElement(mu);
	
	   }
		  else {
			  SendCloseSession();
			  return -1;
		  }
		  SendCloseSession();
		  return 0;
	  } catch (Exception exObj)
	  {
		  exObj.printStackTrace();
          logger.ToLog("Multim error - " + exObj.toString(), LogLevel.ERROR);
          return -3; 
      }
  }

  /**
   * Returns 0 and adds nothing to v_ju.
   */
  public int GetJurnal(Vector v_ju, long startDt)
  {
	  return 0;
  }
  
  /**
   * Sends the session end frame regardless of state and ignores any exception from sending or
   * logging.
   */
  public void Close(){
  	try {
  	    SendCloseSession();
  	    getLogger().ToLog("Connection closed", LogLevel.MSG);
  	    }
  	catch(Exception e)
  	{
  	}
  	
  }

    
}
