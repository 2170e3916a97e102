/*
 * Polls a serial-connected meter with 14-byte request frames that carry the meter serial number in
 * BCD and end with a table-driven CRC-16. Every exchange runs SendCommand and then ReadData, which
 * removes an optional echo of the request, reads a length-prefixed answer and checks its CRC.
 * GetTime is called by HandShake and GetGr. It reads the meter clock once, caches the offset to
 * local time and derives the multiplier meterKoef, which later scales load-profile values.
 * GetAutoread builds four register records from the current-readings and energy answers, and GetGr
 * turns the per-day answers into interval records.
 */
package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Date;
import java.util.Vector;

public class M_LZQM extends MeterRequest
{
  /**
   * Request frame that SendCommand rebuilds for every command; isEcho reads it back to recognise
   * an echoed request.
   */
  byte[] SendStr;
  /**
   * Lookup table for the reflected CRC-16 with polynomial 0xA001. gen fills it once in the
   * constructor, and GetCRC16 depends on it.
   */
  int[] fcstab;
  /**
   * Sentinel that DecodeIntToDateTime returns on failure; GetTime tests for this exact instance
   * with ==.
   */
  Date nullDate;
  
  /**
   * ReadData sets this when an answer begins with a copy of the request; from then on SendCommand
   * reads and discards that many bytes right after writing.
   */
  private boolean useEcho = false;
  
  private double meterKoef = 1;
  /**
   * Meter clock lag in seconds. Integer.MIN_VALUE means the clock has not been read yet, so
   * GetTime still queries the meter.
   */
  private int timeDiff = Integer.MIN_VALUE;
  
  
  
  public M_LZQM(int serialNum)
  {
    meterSN = serialNum;
    setCapt(new StringBuffer("LZQM(").append(meterSN).append(")").toString());
    SendStr = new byte[14];
    fcstab = new int[256];
    nullDate = new Date(0);
    gen();
  }
  
  /**
   * Fills fcstab by shifting each byte value right eight times and XORing 0xA001 whenever the bit
   * dropped is 1.
   */
  private void gen()
    {
      int P = 0xA001;    
      for(int b=0; b<=255; b++)
       {
          int v = b;
          for(int i=8; i>=1; i--) 
           {
             if((v&1) == 1)  
               v=(v>>1)^P;
             else 
               v=(v>>1);
           }
           fcstab[b]=(v & 0xFFFF);
       }
    }
    
  /**
   * Returns the meter time in milliseconds, 0 if the request could not be sent, -1 on a read
   * failure and -2 on an undecodable date. After one success it answers from the cached offset
   * without using the port, so meterKoef is derived only on that first call.
   */
  public long GetTime()
  {
    if (timeDiff != Integer.MIN_VALUE)
      return Utils.Now() - timeDiff*1000; 
    ClearPort();
    if(SendCommand((byte)0x90, (byte)0x00))
    {
      byte Buf[] = new byte[70];
      // Cleared so that ReadData detects again whether the meter echoes requests.
      useEcho = false;
      int len = ReadData(ReadTimeout, Buf, true);
      if(len <= 0)
      {
        getLogger().ToLog("Read time error", LogLevel.ERROR);
        return -1;
      }
      int t_dt = Utils.byteArrayToInt(Buf, 8);
      Date dt = DecodeIntToDateTime(t_dt);
      if(dt == nullDate)
      {
        getLogger().ToLog("Translate time error", LogLevel.ERROR);
        return -2;
      }
      
      try
      {
        
        // Ku and Ki are two-byte BCD fields at offsets 17 and 19, and a positive byte 21 adds a
        // further factor times 10. For example Ku 100, Ki 5 and byte 21 = 2 give 100*5*2*10 =
        // 10000. A zero product, or BCD that is not decimal, falls back to 1.
        int Ku = ShortFromBCD(Buf, 17);
        int Ki = ShortFromBCD(Buf, 19);
        if (Buf[21]>0)
          meterKoef = Ku*Ki*(int)Buf[21]*10;
        else
          meterKoef = Ku*Ki;
        if (meterKoef==0)
          meterKoef =1;
      } catch (Exception e)
      {
        meterKoef =1;
      }
      // Stored in seconds; the cast applies to the millisecond difference before the division.
      timeDiff = (int)(Utils.Now() - dt.getTime())/1000; 
      return dt.getTime();
    }else
      return 0;
  }
  
  /**
   * Prints both bytes as two hex digits each and reads the four digits as decimal, so 0x01 0x50
   * gives "0150" = 150. A nibble above 9 makes parseInt throw.
   */
  static int ShortFromBCD(byte[] buf, int start)
  {
    String x = new StringBuffer(Integer.toHexString(0x100|0xFF&buf[start]).substring(1)).append(Integer.toHexString(0x100|0xFF&(buf[start+1])).substring(1)).toString();
    return Integer.parseInt(x, 10);
  }
  
  /**
   * Bit layout: seconds/2 in bits 0-4, minutes in 5-10, hours in 11-15, day in 16-20, month in
   * 21-24 and years since 2000 in 25-31. A zero or negative word, or any exception, yields
   * nullDate.
   */
  Date DecodeIntToDateTime(int dt)
  {
    try
    {
      if (dt > 0)
      {
        int Day = ((dt>>16)&0x001F);
        int Month = ((dt>>21)&0x000F);
        int Year = ((dt>>25)&0x007F);
        int Hour = ((dt>>11)&0x001F);
        int Min = ((dt>>5)&0x003F);
        int Sec = ((dt &0x001F))<<1;
        Year += 2000;
        return new Date(Utils.CreateDate(Year, Month, Day, Hour, Min, Sec));
     }else
       return nullDate;
    }catch (Exception e)
    {
      return nullDate;
    }
  }
  
  /**
   * Drains stale bytes before a request by reading one byte at a time, with a fifth of
   * ReadTimeout, until a read returns nothing or throws.
   */
  private void ClearPort()
  {
    byte[] b = new byte[1];
    int tim = ReadTimeout/5;
    int cnt = 0;
    try
    {
      do
      {
        cnt = getComPort().Read(tim,b,1);
      }while(cnt>0);
    }catch(Exception e){}
  }
  
  /**
   * Frame layout: byte 0 is the length 14, the serial BCD starts at byte 1, bytes 7 and 8 are
   * fixed, 9 is the command, 10 the index, 11 is zero, and 12-13 hold the CRC over bytes 0-11.
   * Returns false only if building or writing the frame throws.
   */
  boolean   SendCommand(byte prm, byte index0)
  {
    
    try
    {
      String meterSNstr = String.valueOf(meterSN);
      StrToBCD(meterSNstr, (meterSNstr.length()+1)/2, SendStr);
      SendStr[0] = 14;  //Длина
      SendStr[7] = 17;
      SendStr[8] = 1;
      SendStr[9] = prm;
      SendStr[10] = index0;
      SendStr[11] = 0;
      int fcs = GetCRC16(SendStr, 0, 0, 12);
      SendStr[12]= Utils.intToByteArray(fcs)[0];
      SendStr[13]= Utils.intToByteArray(fcs)[1];
      getComPort().Write(WriteTimeout, DelayHD, SendStr);
      Utils.BufToLog(getLogger(), SendStr, SendStr.length, true); 
    }
    catch(Exception e)
    {
      getLogger().ToLog("SendCommand error - " + e.toString(), LogLevel.ERROR);
      return false;
    }
    if(useEcho)
      ReadEcho(SendStr.length);
    return true;
  }
  

/**
 * Left-pads the digits with zeros to 2*CountBCD characters, then writes digit pairs from the right
 * end, starting at outStr[1]. Each pair is parsed as hex so its digits become nibbles; for example
 * "12345" gives 0x45, 0x23, 0x01.
 */
void StrToBCD(String Value, int CountBCD, byte[] outStr)
{
  int k;
  String a = Value;
  String c = null;
  for(int i = a.length(); i<(CountBCD*2); i++)
  {
    a = ('0') + a;
  }
  k = 1;
  for(int i = a.length();i>=2; i--, i--)
  {
    c = a.substring(i-2,i);
    outStr[k] = (byte)Integer.parseInt(c,16);
    k++;
  }
}  

/**
 * Computes the table-driven reflected CRC over len bytes from start, seeded with fcs; the callers
 * pass 0.
 */
int GetCRC16(byte[] buf, int fcs, int start, int len) 
 {
   int i = start;
   byte a = 0;
   while(len > 0)
   {
     a = buf[i];
     fcs = ((fcs & 0xFF00)>>8) ^ fcstab[(fcs ^ a) & 0xFF];
     len--;
     i++;
   }
   return fcs;
 }
  
  /**
   * Reads need_len echoed bytes, logs them and discards them; a read error just stops early.
   */
  private void ReadEcho(int need_len)
  {
    byte buf[] = new byte[need_len];
    
    try
    {
      byte[] b = new byte[1];
      for (int i=0; i<need_len; i++)
      {
        getComPort().Read(ReadTimeout/2, b, 1);
        buf[i] = b[0];
      }
    }catch (Exception e){}
    Utils.BufToLog(getLogger(),buf, need_len, false);
  }
  
  /**
   * Fills buf byte by byte and returns how many reads completed before an exception, so a short
   * count means the bytes were not an echo.
   */
  private int ReadEcho(byte[] buf)
  {
    int len = 0;
    try
    {
      byte[] b = new byte[1];
      for (int i=0; i<buf.length; i++)
      {
        getComPort().Read(ReadTimeout/2, b, 1);
        buf[i] = b[0];
        len ++;
      }
      return len;
    }catch (Exception e){}
    return len;
  }
  
  /**
   * Compares tmp[0..n-2] with SendStr[1..n-1], which is the request without its length byte;
   * ReadData has already consumed that byte.
   */
  private boolean isEcho(byte[] tmp)
  {
    for (int i=1; i<tmp.length; i++)
    {
        if (tmp[i-1] != SendStr[i])
          return false;
    }
    return true;
  }
  
  /**
   * fb is the length byte that ReadData consumed separately, and it is put back in front so the
   * CRC covers the whole packet. With need_len 20 and 19 bytes read, the CRC is computed over
   * b[0..17] and compared with the word at b[18..19].
   */
  boolean CheckCRC(byte[] buf, int len, int fb) 
   {
     if(len<=2) 
       return false;
     byte b[] = new byte[len+1];
     b[0] = (byte)(fb & 0xFF);
     for (int i=1; i<=len; i++)
       b[i] = buf[i-1];
     
     int x = GetCRC16(b, 0, 0, len-1);
     int y = Utils.byteArrayToShortReverse(b, len-1);
     if (x==y)
       return true;
     else
       return false;
 }
  
/**
 * Returns the number of bytes read after the length byte, 0 on a zero length byte or a read
 * exception, and -2 on a CRC mismatch. A null buffer is replaced by a local 5000-byte array, so
 * the caller never sees the data.
 */
int ReadData(int tim, byte[] buffer, boolean checkEcho)
 {
  if (buffer == null)
    buffer = new byte[5000];
	 
  int len = 0; 
  int need_len = 0;
  byte[] b = new byte[1];
  
  try
  {
    // first byte of the answer is the packet length
    getComPort().Read(tim, b, 1);
    if (b[0]==0) return 0;
    need_len = b[0];

    if(checkEcho)
     {
      // The echo without its first byte is 13 bytes, which matches the bytes still pending after
      // the length byte was read.
      byte tmp[] = new byte[SendStr.length-1];
      int tmp_len = ReadEcho(tmp);
      if ((tmp_len==(SendStr.length-1))&&isEcho(tmp))
       {
        useEcho = true;
        getComPort().Read(tim, b, 1);
        if (b[0]==0) return 0;
        need_len = b[0];
       }else
         for (int i=0; i<tmp_len; i++)
          {  
           buffer[i] = tmp[i];
           len ++;
          } 
     }
    
    while(true) 
     {
       // need_len counts the length byte itself, so need_len-1 bytes remain to be read. The check
       // against buffer.length stops an oversized length from running past the array.
       if (len>=(need_len-1))
        break;
       getComPort().Read(tim/2, b, 1);
       buffer[len] = b[0];
       len++;
       
       if(len>=(buffer.length-1))
        break;
     }
    
  }catch (Exception e){
    Utils.BufToLog(getLogger(),buffer, len, false);
    return 0;
  }
  Utils.BufToLog(getLogger(),buffer, len, false);
  if(!CheckCRC(buffer, len, need_len))
  {
    getLogger().ToLog("CRC Error", LogLevel.ERROR);
    return -2;
  }
  return len;
 }
  
  public boolean  HandShake(int repeat)
  {
    if(GetTime() > 0)
      return handshake = true;
    else
      return false;
  }
  
  /**
   * Sends 0x08 for current readings and, only when startDt is before now, 0x06 for the energy
   * block; the loop body runs a single time. Returns -1 or -2 when the respective answer is
   * missing.
   */
  public int GetAutoread(Vector v_aut, long startDt)
  {
   long dtArc = startDt, dtNow = Utils.Now();
   for(int DayNum = 0;  DayNum >= 0; DayNum--)
   {
     getLogger().ToLog("Current readings request", LogLevel.MSG);
     if(SendCommand((byte)0x08 , (byte)0x00))
     { 
       byte Buf[] = new byte[250];
       int len = ReadData(ReadTimeout, Buf, false);
       if(len <= 0)
       {
         getLogger().ToLog("Current readings are not received", LogLevel.ERROR);
         return -1;
       }
       byte Buf_en[] = new byte[250];                      
       int len_en = 0;
       if(dtArc < dtNow)
       {
         if(SendCommand((byte)0x06, (byte)0x00))
         {
           len_en = ReadData(ReadTimeout, Buf_en, false);
           if(len_en <= 0)
           {
             getLogger().ToLog("Energy is not received", LogLevel.ERROR);
             return -2;
           }
         }
       }
      double cur_val[][] = new double[4][4];
       for(int Dr = 1; Dr <= 4; Dr++)
       {
        byte E = Buf[8];
        // Byte 8 is a decimal exponent applied to every value in the answer.
        double EA = Utils.pow(10,E); // Scale
        cur_val[Dr - 1][0] = 0; 
        for(int j = 1; j <= 3; j++)
        {
         // Reads six-byte BCD values; for example channel 2 with j 3 reads offset 9+6*(4+2) = 45.
         // Index 0 collects the sum of j 1 to 3.
         cur_val[Dr - 1][j] = MakeValueFromBCD_6(Buf, 9+6* ((4*(Dr - 1) + j - 1)))/1000* EA;
         cur_val[Dr - 1][0] += cur_val[Dr - 1][j];
        }
       } 
       MakeAutoreadRecord(v_aut,dtNow, cur_val, false);
       // the day's record needs the energy block; without it only the current values are kept
       if(dtArc < dtNow && len_en > 0)
       {
        double t_val[][] = new double[4][4];
        for(int Dr = 1; Dr <= 4; Dr++)
         {
          byte E = Buf_en[8];
          double EA = Utils.pow(10,E); // Scale
          t_val[Dr - 1][0] = 0; 
          for(int j = 1; j <= 3; j++)
           {
            byte[] t_tmp = new byte[4];
            // Three-byte values sit at 9+3*slot and get a zero fourth byte before conversion. The
            // result is subtracted from the current reading and clamped at zero.
            t_tmp[0] = Buf_en[9+3* ((4*(Dr - 1) + j - 1))];
            t_tmp[1] = Buf_en[9+3* ((4*(Dr - 1) + j - 1))+1];
            t_tmp[2] = Buf_en[9+3* ((4*(Dr - 1) + j - 1))+2];
            t_tmp[3] = 0;
            int val = Utils.byteArrayToInt(t_tmp, 0);
            t_val[Dr - 1][j] = cur_val[Dr - 1][j] - ((val/1000.0)* EA);
            if (t_val[Dr - 1][j] <0 ) t_val[Dr - 1][j] = 0; 
            t_val[Dr - 1][0] += t_val[Dr - 1][j];             
           }                                 
         }  
         // Dated today and flagged as history, unlike the current record, which is dated dtNow.
         MakeAutoreadRecord(v_aut,Utils.Today().getTime(), t_val, true);
       }   
     }  
   } 
   return 0;  
  }
 
  
  /**
   * Emits four records, dr 1-4, one per row, with the row total in zn1 and the three parts in
   * zn2-zn4. tp is 1 for current values and 0 for history.
   */
  private void MakeAutoreadRecord(Vector v, long dt, double[][] cur_val, boolean history)
  {       
    d_autoread rec = new d_autoread();
    rec.dt = (int)(dt / 1000);
    rec.dr = 1;
    rec.zn1 = cur_val[0][0];
    rec.zn2 = cur_val[0][1];
    rec.zn3 = cur_val[0][2];
    rec.zn4 = cur_val[0][3];
    rec.tp = (byte)(history?0:1);
    v.addElement(rec);

    rec = new d_autoread();
    rec.dt = (int)(dt / 1000);
    rec.dr = 2;
    rec.zn1 = cur_val[1][0];
    rec.zn2 = cur_val[1][1];
    rec.zn3 = cur_val[1][2];
    rec.zn4 = cur_val[1][3];
    rec.tp = (byte)(history?0:1);
    v.addElement(rec);

    rec = new d_autoread();
    rec.dt = (int)(dt / 1000);
    rec.dr = 3;
    rec.zn1 = cur_val[2][0];
    rec.zn2 = cur_val[2][1];
    rec.zn3 = cur_val[2][2];
    rec.zn4 = cur_val[2][3];
    rec.tp = (byte)(history?0:1);
    v.addElement(rec);

    rec = new d_autoread();
    rec.dt = (int)(dt / 1000);
    rec.dr = 4;
    rec.zn1 = cur_val[3][0];
    rec.zn2 = cur_val[3][1];
    rec.zn3 = cur_val[3][2];
    rec.zn4 = cur_val[3][3];
    rec.tp = (byte)(history?0:1);
    v.addElement(rec);
  } 
 
  /**
   * Little-endian BCD: the first byte holds the lowest two digits, and each later byte is worth
   * 100 times more. For example 0x34 0x12 0 0 0 0 gives 34+12*100 = 1234.
   */
  double MakeValueFromBCD_6(byte[] buf, int start)
  {
   long step = 1;
   double rez = 0;
   for(int i = 1; i<=6; i++)
   {
    int A = 0;
    byte bt = buf[start + i-1];
    A = (byte)(bt&0x0F); //младший разряд
    A = (byte)((((bt&0xf0)>>4))*10 + A);
    rez = rez + (A* step);
    step =step*100;
   }
   return rez;
  } 

 
  /**
   * Walks days from the one containing startDt up to today, sending commands 0x02-0x05 for
   * channels 1-4 with the day offset as index. The day count comes from GetTime, which also sets
   * the meterKoef that scales every value.
   */
  public int GetGr(Vector v_gr, long startDt)
  {
   long DTLPP = startDt;
   DTLPP = Utils.trimTime(DTLPP);
   long dtNow = GetTime();
   short GlubOpr = (short)((dtNow - DTLPP)/(3600*1000*24));
   long dti = 0;
   for(short DayNum  = GlubOpr; DayNum >= 0; DayNum--)
   {
     dti = Utils.addDays(Utils.Today().getTime(), -DayNum);              
     getLogger().ToLog(new StringBuffer("GR request for date ").append(Utils.DateToStr(dti)).toString(), LogLevel.MSG);
     for(byte Dr=(byte)0x01; Dr <= 4; Dr++)
     {
       byte Index0 = (byte)DayNum;
       byte Prm = (byte)0x02;
       switch(Dr)
       {
         case 1:
           Prm = (byte)0x02;
           break;
         case 2:
           Prm = (byte)0x03;
           break;
         case 3:
           Prm = (byte)0x04;
           break;
         case 4:
           Prm = (byte)0x05;
           break;
         default:
           Prm = (byte)0x02;
           break;
       }
       if(SendCommand(Prm, Index0))
       {
         byte Buf[] = new byte[250];
         int len = ReadData(ReadTimeout, Buf, false);
         if(len <= 0)
         {
           getLogger().ToLog("Read error!", LogLevel.ERROR);
           return -1;
         }
         // The answer carries 11 bytes besides its 2-byte values. So len 107 gives 48 values and a
         // 30-minute interval, and the loop reads (60/30)*24 = 48 slots.
         int col = (len-11)/2;
         if(col == 0)
           continue;
         int Interval = 1440/col;
       
         int t_word = 0;
         byte[] TmpBuf = new byte[2];                
         double val = 0;
         for(int i = 1; i<=(60/Interval)*24; i++)
         {
           TmpBuf[0] = Buf[9+2*(i-1)];
           TmpBuf[1] = Buf[9+2*(i-1)+1];
           t_word = Utils.byteArrayToShortReverse(TmpBuf, 0);
           val = (double)t_word;
           val /= 1000;    // scale
           val *= meterKoef;
           long dt = dti + (i-1)*Interval*60*1000;
            
           // Only intervals that have ended by the meter time and start at or after startDt become
           // records.
           if(!(dt + 60*1000*Interval < dtNow))
             continue;
           if(dt < startDt) continue;
           d_gr recGr = new d_gr();
           recGr.dt = (int)(dt / 1000);
           recGr.ind = (short)(i);
           recGr.dr = Dr;
           recGr.val = val;
           recGr.rcode = 100;
           v_gr.addElement(recGr);
         }
        }
     } 
   }
   return 0;
  }
  
}
