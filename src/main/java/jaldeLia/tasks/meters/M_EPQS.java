/*
 * Talks to a device over the inherited serial port using 14-byte command packets addressed by the
 * BCD-coded meterSN and closed by a table-driven CRC16. Replies start with a length byte and are
 * read by ReadData. Each reader parses the reply at fixed byte offsets: a packed date-time, scale
 * factors and raw words, turned into numbers by MakeVal and MakeValueFromBCD_6. The results go
 * into the caller's Vector as d_gr, d_autoread, d_multim or d_jurnal records. The CRC table is
 * filled by the constructor and must exist before any packet is sent; SendStr is one buffer reused
 * by every command.
 */
package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Built from the serial number that SendCommand writes into every outgoing packet, so one instance
 * addresses one device.
 */
public class M_EPQS extends MeterRequest 
{
//------------------------------------------------------------
  private int [] fcstab = new int[256];
  
  void gen()
  { // CRC16
     // 40961 is 0xA001; because bits are shifted out to the right, this builds the table for an
     // LSB-first CRC16.
     int polynomial=40961; 
     for(int p=0;p<=255;p++)
     {
        int value=p;
        // Eight rounds, one per bit of the index byte, each XORing in the polynomial when the bit
        // shifted out was 1.
        for(int i=8;i>=1;i--)
        {
          if ((value&1)==1) 
            value=(value>>1)^polynomial; 
          else   
            value=value>>1;
        }  
        fcstab[p]=value&0xFFFF;   
     }    
  }
//------------------------------------------------------------
  /**get fcs */
  int GetCRC16(byte [] buf, int fcs, int start, int len)
  {
    int i = start; 
    while(len>0)
    {
      byte value = buf[i];
        // The & 0xff drops the sign extension of the byte, so the index stays in 0..255; the high
        // part of fcs moves down by eight bits.
        fcs = (fcs>>8) ^ fcstab[(fcs ^value) & 0xff]; 
      len--;  
      i++;
    }  
    return fcs;
  } 
//------------------------------------------------------------
  int ReadData(int tim, byte [] buffer) 
  {   
    // The new array is local to this call, so a caller passing null learns only the length, not
    // the data.
    if(buffer==null) 
      buffer = new byte[5000];
    int len = 0;
    byte [] Byte = new byte[1];
    try
    {
      // first byte holds the packet length
      getComPort().Read(tim, Byte, 1);       
      if (Byte[0]==0) 
        return 0;
    
      // The length byte counts itself: a first byte of 14 makes the loop store 13 more bytes in
      // buffer[0..12], so buffer offsets are one less than packet offsets. The length is also
      // capped at buffer.length-1.
      int need_len = Byte[0];
    
      do 
      {
        if (len>=need_len-1)
          break;
        // Only the first byte waits up to tim; each later byte gets 500 ms.
        getComPort().Read(500, Byte, 1);
        buffer[len++] = Byte[0];   
      }
      while(len<buffer.length-1);
    }
    catch (Exception e)
    {
      // Any read failure is reported as length 0, which every caller treats as no reply.
      len = 0;
    }
    Utils.BufToLog(logger, buffer, len, false);
    return len;
  }

//------------------------------------------------------------ 
//************************************************************  
//------------------------------------------------------------
  byte[] SendStr = new byte[14];

//------------------------------------------------------------
  public M_EPQS(int sn)
  {
    // HandShake only returns true, so the link counts as ready from construction.
    handshake = true; 
    meterSN = sn;
    // Must run before any SendCommand, because until then fcstab is all zeros and every CRC would
    // come out as 0.
    gen();
    setCapt("EPQS("+meterSN+")");
  }
//------------------------------------------------------------
  public boolean HandShake(int repeat)
  {  
    return true;
  }
  
//------------------------------------------------------------ 
//------------------------------------------------------------
  public long GetTime() 
  {   
    // The reply to command 0x90 carries its packed time at buffer offset 8; a failed send or empty
    // reply gives 0.
    if (SendCommand(0x90,0,0))
    {  
      byte [] Buf = new byte[70];
      int len = ReadData(5000,Buf);
      if(len>0)
      {
         int t_dt = Utils.byteArrayToInt(Buf,8);              
         return DecodeIntToDateTime(t_dt);
      }
    }    
    return 0;
  }
  
  public static long DecodeIntToDateTime(int dt) 
  {
    try
    {          
       // Rejects 0 and every value with the top bit set, which covers year fields of 64 and more.
       if (dt<=0) return 0;

       // Bits 0-4 hold seconds/2, 5-10 minutes, 11-15 hours, 16-20 day, 21-24 month, 25-31 years
       // after 2000. Low bits 7 give 14 seconds; month bits 3 become Calendar index 2.
       int Day   = (dt>>16)&0x1F;
       int Month = (dt>>21)&0xF;
       int Year  = (dt>>25)&0x7F;
       int Hour  = (dt>>11)&0x1F;
       int Min   = (dt>>5)&0x3F;
       int Sec   = (dt&0x1F)<<1;       
       
       Year = Year + 2000;       
    
       // Uses the default time zone. Calendar is lenient by default, so month bits 0 give index
       // -1, which rolls into December of the year before instead of failing.
       Calendar c = Calendar.getInstance();
       c.set(Calendar.MONTH, Month-1);
       c.set(Calendar.DAY_OF_MONTH, Day);    
       c.set(Calendar.YEAR, Year);
       c.set(Calendar.HOUR_OF_DAY, Hour);    
       c.set(Calendar.MINUTE, Min);
       c.set(Calendar.SECOND, Sec);
       // getInstance starts from the current time, so milliseconds must be cleared for equal
       // inputs to give equal results.
       c.set(Calendar.MILLISECOND, 0);
       Date d = c.getTime();   
       return d.getTime();
    }
    catch (Exception e)
    {
    }
    return 0;
  }
//------------------------------------------------------------  
  /**Function for sending command to meter 
   * 
   * @param prm identificator command
   * @param index0 number
   * @param index1 number
   * @return boolean
   */
  boolean SendCommand(int prm, int index0, int index1)
  {          
    // Each int keeps only its low byte: 0x150 is sent as 0x50.
    return SendCommand((byte)prm,(byte)index0,(byte) index1);
  }

  boolean SendCommand(byte prm, byte index0, byte index1)
  {  
    try
    {
       /* Out- maket meter standart data packet*/
       String meterSNstr = Integer.toString(meterSN);
       // CountBCD equals the digit count, so StrToBCD pads to twice that many digits; it fills
       // bytes from index 1 upward, and bytes 0 and 7-13 are then set below.
       StrToBCD(meterSNstr, meterSNstr.length(), SendStr);
       // Layout: 0 length (14), 1-6 serial, 7 and 8 fixed, 9 command, 10-11 indexes, 12-13 CRC.
       SendStr[0] = (byte)0x0e;
       SendStr[7] = (byte)0x11;
       SendStr[8] = (byte)0x01;
       SendStr[9] = prm;
       SendStr[10] = index0;
       SendStr[11] = index1;
       // CRC starts at 0 and covers bytes 0-11; bytes 12 and 13 take the first two bytes that
       // intToByteArray returns.
       int fcs = GetCRC16(SendStr, 0, 0, 12);
       byte [] fcsB = Utils.intToByteArray(fcs);
       SendStr[12] = fcsB[0];
       SendStr[13] = fcsB[1];
       // send data
       getComPort().Write(WriteTimeout, DelayHD, SendStr);
       Utils.BufToLog(logger, SendStr, SendStr.length, true);
       return true;
    }
    catch (Exception e)
    {
      // For example a negative serial puts '-' into a digit pair, parseShort throws, and the
      // caller gets false.
      e.printStackTrace();
    }
    return false;
  }
//------------------------------------------------------------  
  // Pads the value with zeros and writes digit pairs from the end into outStr starting at index 1
  void StrToBCD(String Value, int CountBCD, byte [] outStr)
  {
     String s = Value; 
     int j,k = s.length();
     // Serial "12345" (CountBCD 5) is padded to "0000012345"; pairs taken from the right give
     // outStr[1]=0x45, [2]=0x23, [3]=0x01, [4]=0x00, and the leftmost pair is never written.
     for(j = k;j<CountBCD*2;j++)
     {
        s = '0' + s;     
     }   
     final int l = s.length();
     k=1;
     for(j=l;j>2;j-=2)
     {
        String cc = s.substring(j-2,j);
        // Reading a pair of decimal digits as hex gives packed BCD: "45" becomes 0x45.
        outStr[k++] = (byte)Short.parseShort(cc,16); 
     } 
  } 

//------------------------------------------------------------   
//********************************************************* 
//Profil canal
//------------------------------------------------------------   
  /**Get grafics info (profile data).
   * 
   * @param v_gr Vector for data
   * @return 0 if ok, <0 if error
   */   
  public int GetGr(Vector v_gr, long startDt) 
  {
    try 
    {     
      long onedayticks = Utils.MS_in_DAY;     
      // Time of the last stored profile point; slots starting before it are skipped, and the gap
      // to now sets how many days are requested.
      long DTLPP=GetLastPointProfil();

      // Five seconds before now, so a slot that is just ending is not taken as complete.
      long dtNow = Utils.Now()-5000;
      // Whole days since the last point, minus one. A last point 3.5 days ago gives 3-1 = 2, so
      // DayNum counts down 2, 1, 0, -1.
      short GlubOpr = (short)((dtNow-DTLPP)/onedayticks-1);
      
      // A gap under one day gives -1, but if the last point lies on an earlier calendar day,
      // yesterday (DayNum 0) must still be requested.
      if ((GlubOpr==-1)&&(Utils.trimTime(dtNow)>Utils.trimTime(DTLPP)))
        GlubOpr=0;
       
      short DayNum = GlubOpr;
      // DayNum d stands for the day d+1 days before today; -1 is today.
      while (DayNum >= -1)
      {
         if (DayNum == -1)
           logger.ToLog("Request profile data for "+Utils.DateToStr(dtNow, "dd/mm/yyyy"), LogLevel.DEBUG);
         else
           logger.ToLog("Request profile data for "+Utils.DateToStr(Utils.addDays(dtNow,-(DayNum+1)), "dd/mm/yyyy"), LogLevel.DEBUG);
         double[] tmp = null;

         for (byte Dr = 1; Dr <= 6; Dr++)
         {
            byte Index1;
            // For k = DayNum+1 days back, Index0 is k/2 and Index1 is 0x80 when k is odd: k=1
            // gives (0, 0x80), k=2 gives (1, 0), k=3 gives (1, 0x80). For DayNum -1, -1 % 2 is -1
            // in Java, so Index1 stays 0.
            byte Index0 = (byte)((DayNum+1)>>1);
            if (DayNum == -1)
               Index0 = 0;

            Index1 = 0;
            if ((DayNum % 2) == 0)
              Index1 = (byte)0x80;

            // The switch maps directions 1..6 to commands 24..29, that is 23+Dr.
            byte Prm = 24;
            switch (Dr)
            {
              case 1: Prm = 24; break;
              case 2: Prm = 25; break;
              case 3: Prm = 26; break;
              case 4: Prm = 27; break;
              case 5: Prm = 28; break;
              case 6: Prm = 29; break;
              default: Prm = 24; break;
            }   
              if(SendCommand(Prm, Index0, Index1))
              {
                byte[] Buf = new byte[250];
                int len = ReadData(4000, Buf);
                // Any throw ends the whole read with -1; records added for earlier days stay in
                // v_gr.
                if (len <= 0)
                  throw new Exception("Error|, No data ");
                else
                {
                  //Get Date
                   int t_dt = Utils.byteArrayToInt(Buf, 8);
                 
                   long dti=DecodeIntToDateTime(t_dt);
                   if (dti==0) 
                     throw new Exception("Error|, Wrong date ");                 
                   // The reply date is only checked for non-zero; the day used comes from DayNum.
                   dti = Utils.addDays(Utils.trimTime(dtNow),-(DayNum+1));
                   int t_word =0;
                   byte[] TmpBuf = new byte[2];
                   TmpBuf[1] = Buf[12];
                   TmpBuf[0] = Buf[13];
                   // Bytes 13 and 12 are swapped before conversion; the value divided by 60 is the
                   // slot length in minutes, so 1800 gives 30 and 24*(60/30) = 48 slots.
                   t_word = Utils.byteArrayToShort(TmpBuf, 0);
                   int Interval = t_word/60;          
                   
                   // Allocated once per day and shared by all six directions, so values kept for
                   // directions 3 and 5 survive until 4 and 6 are read.
                   if (tmp == null)
                     tmp = new double[24*(60/Interval)];
                   // Cleared for every direction except 4 and 6, which still need what 3 and 5
                   // left there.
                   if ((Dr!=4)&&(Dr!=6))
                     for (int z = 0; z <tmp.length; z++)
                           tmp[z]=0;
                     
                   // Scale factor from the six bytes at 18, decimal exponent at 24 and unit letter
                   // at 25, all fed to MakeVal for every slot.
                   double mn_koef=MakeValueFromBCD_6(Buf, 18);
                   byte mn_afpoint=Buf[24];
                   byte mn_ed=Buf[25];

                   double val=0;
                   for (int i = 1; i <= ((60/Interval)*24); i++)
                   {
                         // Slot i's word sits at 26+2*(i-1) with its two bytes swapped.
                         TmpBuf[1] = Buf[26+(2*(i-1))];
                         TmpBuf[0] = Buf[26+(2*(i-1)+1)];
                         t_word = Utils.byteArrayToShort(TmpBuf, 0);
                          
                         val=MakeVal(t_word, mn_koef, mn_afpoint, mn_ed);
                         if ((Dr==3)||(Dr==5))
                         {
                           tmp[i-1] = val;
                         }
                         else
                         {
                           if ((Dr==4)||(Dr==6))
                             val += tmp[i-1];
                       
                           // trimTime resets to midnight each time, so slot i starts (i-1)*Interval
                           // minutes after midnight and no offset accumulates.
                           dti = Utils.addMinutes(Utils.trimTime(dti),(i-1)*Interval);
                           // Stores only slots that have fully ended before dtNow and that start
                           // at or after the last stored point.
                           if ((Utils.addMinutes(dti, Interval)<dtNow)&&(dti>=DTLPP))
                           {
                             val = val/1000;    
                             // Stored direction numbers: 1 and 2 unchanged, 4 (holding 3+4) as 3,
                             // 6 (holding 5+6) as 4.
                             int _dr = Dr;
                             if (_dr==4) _dr = 3;
                             else if ((_dr==6)||(_dr==5)) _dr = 4;
                           
                             d_gr recGr = new d_gr();
                             recGr.dt = (int)(dti/1000);
                             // ind is the 1-based slot number in the day and dt is in seconds.
                             recGr.ind = (short)(i);
                             recGr.dr = (byte)_dr;
                             recGr.val = val;
                             recGr.rcode = 100;
                             v_gr.addElement(recGr);                       
                           }
                         }
                      }
                 }
              }                
            }                         
          DayNum--;      
       }
       return 0;
    } 
    catch(Exception exObj) 
    {
     exObj.printStackTrace();
     String error = getCapt()+": Read error - "+exObj.toString();
     logger.ToLog(error, LogLevel.ERROR);
     return -1;
    }
  }   
    
//------------------------------------------------------------   
//********************************************************* 
//------------------------------------------------------------
  //Request Current Billsing vals
  /**Get current billing data.
   * 
   * @param v_aut Vector for data
   * @return always 0
   */
  public int GetCurrentBilling(Vector v_aut) 
  {
    return 0;
  }    
    
    
//------------------------------------------------------------   
//********************************************************* 
//------------------------------------------------------------
  /**Get Autoreads.
  * 
  * @param v_aut Vector for data
  * @return 0 if ok, <0 if error
  */
  public int GetAutoread(Vector v_aut, long startDt) 
  {
    try 
    {    
    
      long dtNow = Utils.Now();
      long dtArc = startDt;
      // Months counted as whole 30-day blocks from startDt to now, then clamped below.
      int nnnn = getCountFirstDay(dtArc,dtNow);
      // Depth is limited to 0..31 months, so that DayNum*8 + (Dr-1) fits its byte.
      if (nnnn>31) nnnn=31;
      if (nnnn<0) nnnn=0;
      logger.ToLog("Autoread deep is "+nnnn+" month", LogLevel.DEBUG);
      long tmp_dt = 0;  
      // Request 0x20 reads month values, 0x31 one further set that is subtracted from the current
      // values.
      byte[] requests = {0x20, 0x31};
      // Indexed [Dr][tariff]; filled by request 0 at DayNum 0, which always runs, because nnnn is
      // at least 0, before request 1 reads it.
      double [][] current = new double [10][10]; 
    
      for (int request = 0; request < requests.length; request++)
      {
        int dayCnt = 0;
        if (request == 0)
          dayCnt = nnnn;
        else
        {
          // The second request runs once (DayNum 0) only when startDt lies before today's
          // midnight; -1 skips its loop.
          if (dtArc < Utils.trimTime(dtNow)) 
            dayCnt = 0;
          else
            dayCnt = -1;
        }
        for(int DayNum = dayCnt; DayNum >=0; DayNum--)
        {
          if (request == 0)
          {
            // DayNum 1 gives now, DayNum 2 one month back; DayNum 0 would give a month ahead, but
            // its records use dtNow below.
            tmp_dt = Utils.AddMonth(dtNow, -(DayNum-1));
            if (DayNum == 0)
              logger.ToLog("Current vals request",LogLevel.MSG);
            else
              logger.ToLog("Autoread request for date "+Utils.DateToStr(tmp_dt),LogLevel.MSG);
          }
          else
          {
            tmp_dt = Utils.trimTime(dtNow);
            logger.ToLog("Autoread request for date "+Utils.DateToStr(tmp_dt),LogLevel.MSG);
          }
          double[] t_tmp = new double[9];              
          for (int Dr=1;Dr<=6;Dr++) 
          {
            // Index1 packs month and direction as DayNum*8 + Dr-1: DayNum 2, Dr 4 gives 19.
            if (SendCommand(requests[request], (byte)0x00, (byte)((DayNum*8)+(Dr-1))))
            {
              // t_tmp is cleared for every direction except 4 and 6, which add what 3 and 5 left
              // in it.
              if ((Dr==1)||(Dr==2)||(Dr==3)||(Dr==5))
                for(int k=0;k<9;k++) t_tmp[k]=0;
  
              byte[] Buf = new byte[250];
              int len = ReadData(4000, Buf);
              if (len <= 0)
                 throw new Exception("Read data error (#1)");
              else
              {
                long t_dt = DecodeIntToDateTime(Utils.byteArrayToInt(Buf,8));
                if (t_dt==0) 
                   throw new Exception("Wrong date");                 
                // Tariff count; tariff t's four-byte value is at 23+4*(t-1), scaled by the factor
                // at 15, exponent at 21 and unit at 22.
                byte ColTr = Buf[12];
                double[] t_val = new double[ColTr+1];
                  
                byte[] TmpBuf = new byte[2];
                TmpBuf[0] = Buf[13];
                TmpBuf[1] = Buf[14];
               
                double mn_koef=MakeValueFromBCD_6(Buf,15);
                byte mn_afpoint=Buf[21];

                byte mn_ed=Buf[22];
  
                int mt=0;
                t_val[0]=0;
                if ((Dr==3)||(Dr==5)) t_tmp[0]=0;
                // Slot 0 sums the tariffs. For 4 and 6, each tariff adds the matching value kept
                // from 3 or 5, and the kept total is added once, at Tar 1.
                for (int Tar=1;Tar<=ColTr;Tar++) 
                {
                  long t_long =Utils.byteArrayToInt(Buf, 23+mt); 
                   
                  t_val[Tar] = MakeVal(t_long,mn_koef,mn_afpoint,mn_ed);      
                  t_val[Tar] = t_val[Tar]/1000;
                  if (Tar!=0) 
                  {
                    t_val[0]+=t_val[Tar];
                    if ((Dr==3)||(Dr==5)) t_tmp[0] = t_val[0];
                  }  
                  if ((Dr==3)||(Dr==5))
                     t_tmp[Tar]=t_val[Tar];
                  if ((Dr==4)||(Dr==6))
                  {
                    t_val[Tar]+=t_tmp[Tar];
                    if (Tar==1)
                       t_val[0]+=t_tmp[0];
                  }  
                  mt+=4;
                }
                   if((Dr!=3)&&(Dr!=5)) // directions 3 and 5 are only added to 4 and 6, not stored
                   {
                     long dti = tmp_dt;                  
                     // The current values (request 0, DayNum 0) are stamped with now, not with the
                     // month date.
                     if ((request == 0)&&(DayNum==0))
                       dti = dtNow;

                     for (int Tar=0;Tar<=ColTr;Tar++) 
                     {
                       if (request == 1) 
                       {
                          // У текущего значения надо отнести значение на предыдущий день
                          t_val[Tar] = current[Dr][Tar] -t_val[Tar];
                       }
                       if ((request == 0)&&(DayNum==0))
                         current[Dr][Tar] = t_val[Tar];
                     }
                     
                     d_autoread rec = new d_autoread();

                     rec.dt = (int)(dti/1000);
                     rec.zn1 = t_val[0];
                     // Tariffs beyond the reply's count are stored as 0; at most three tariffs are
                     // kept.
                     rec.zn2 = (ColTr > 0) ? t_val[1] : (short)0;
                     rec.zn3 = (ColTr > 1) ? t_val[2] : (short)0;
                     rec.zn4 = (ColTr > 2) ? t_val[3] : (short)0;
                     rec.tp = (byte)(((DayNum==0)&&(request == 0)) ? 1 : 0);
                     // 4/2+1 = 3 and 6/2+1 = 4, the same stored directions as in GetGr.
                     rec.dr = (Dr==4)||(Dr==6) ? (byte)(Dr/2+1) : (byte)Dr;
                     v_aut.addElement(rec);                       
                  }              
                }
              }               
            }        
          }
        }      
      return 0;
    }
    catch(Exception exObj) 
    {
      exObj.printStackTrace();
      String error = getCapt()+": Error read archive data. "+exObj.getMessage();
      logger.ToLog(error, LogLevel.ERROR);
      // -3 here, unlike the -1 of GetGr; records added before the failure stay in v_aut.
      return -3;
    }
  }

  /**
   * val 1234, koef 528, afpoint 3, ed 'k': 1234*528 = 651552, divided by 10^3 and times 1000 gives
   * 651552.
   */
  public static double MakeVal(double val,double koef,byte afpoint,byte ed) 
  {
    int cc=1;                         

    // ed is an ASCII letter; anything other than k, M or G leaves the factor at 1.
    if (ed=='k') cc=1000; else if (ed=='M') cc=1000000;
    else if (ed=='G') cc=1000000000;   

    return (val*koef)/pow(10,afpoint)*cc;
  }
  /**
   * Repeated multiplication or division: step 0 gives 1, pow(10,-2) gives 0.01, so a negative
   * afpoint scales up in MakeVal.
   */
  public static double pow(int value, int step) 
  {
    double rez = 1.0;
    if(step > 0)
    {
      for (int i = 1; i <= step; i++)
         rez *= value;
      return rez;
    }
    for (int i = 1; i <= -1*step; i++)
      rez /= value;
    return rez;
  }

  public static double MakeValueFromBCD_6(byte[] bcd,int start)
  {
    long result = bcd[0+start]&0xFF; 
   
    long part = bcd[1+start]&0xFF;
    result += part << 8;
    
    part = bcd[2+start]&0xFF;
    result += part << 16;
    
    part = bcd[3+start]&0xFF;
    result += part << 24;
    
    part = bcd[4+start]&0xFF;
    result += part << 32;
    
    part = bcd[5+start]&0xFF;
    result += part << 40;

    // The six bytes are read unsigned, low byte first. After the shift only the top two bytes
    // remain: 00 00 00 00 10 02 gives 0x0210 = 528.
    result >>= 32;    
    return (double)result;
  } 
  /**
   * 2592000000 ms is 30 days, so 65 days give 2; an end before the start gives 0.
   */
  private int getCountFirstDay(long bDate, long eDate) 
  {
    int month_count=0;
    if (eDate<bDate) return month_count;

    month_count = (int)((eDate-bDate)/2592000000l);       
    return month_count;
  }
//------------------------------------------------------------   
    
  public void Close()
  {
    try
    {
      // Only clears the flag and logs; the port is not touched here, and any exception is ignored.
      handshake = false;
      getLogger().ToLog("Connection closed",LogLevel.MSG);
      
    }
    catch(Exception e){} 
  }

//------------------------------------------------------------
  /**Get multim data.
   * 
   * @param v_m Vector for data
   * @return 0 if ok, <0 if error
   */
  public int GetMultim(Vector v_m) 
  {
     try
     {
        // zero entries are skipped
        final byte [] idparam = new byte[]{
                                   (byte)0x0e,(byte)0x20,(byte)0x34,(byte)0x48,(byte)0x1f,
                                   (byte)0x33,(byte)0x47,(byte)0x15,(byte)0x29,(byte)0x3d,
                                   (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x1d,(byte)0x31,
                                   (byte)0x45,(byte)0x51,(byte)0x51,(byte)0x51};
        float [] values = new float[idparam.length];
     
        // Command 0x70 with Index0 2 returns every instant value in one reply.
        if(SendCommand(0x70,0x02,0))
        {
           byte [] Buf = new byte[200];
           int len = ReadData(ReadTimeout,Buf);
          
           if (len <= 0)
              throw new Exception("No data");
          
           int t_dt = Utils.byteArrayToInt(Buf,8);
           long dt = DecodeIntToDateTime(t_dt);
           if (dt==0) 
             throw new Exception("Wrong data");
          
           // Six groups of 8 bytes start at 12 (six-byte factor, exponent, unit), so the words
           // start at ii = 60.
           int ii=12;   
           double [] koef = new double[6]; 
           byte [] afpoint = new byte[6];
           byte [] ed = new byte[6];
           for (byte k=0; k<6; k++)
           {
              koef[k]=MakeValueFromBCD_6(Buf,ii);
              afpoint[k]=Buf[ii+6];
              ed[k]=Buf[ii+7];
              ii+=8;
           }
           byte [] TmpBuf = new byte[2];
           byte x=0;
           for (byte k=0; k<19; k++)
           {
              // A skipped entry still consumes its two bytes, keeping later words at their
              // offsets.
              if(idparam[k]==(byte)0)
              {
                 ii+=2;
                 continue;
              }
              else
              {
                 TmpBuf[0] = Buf[ii];
                 TmpBuf[1] = Buf[ii+1];
                 //в обратном порядке
                 int t_word = Utils.byteArrayToShortReverse(TmpBuf, 0);
                 // x picks the scale group: k=0 keeps the initial 0, then 1 for k 1-3, 2 for 4-6,
                 // 3 for 7-15, 4 for 16-18.
                 if ((k>=1)&&(k<=3)) {x=1;}             //U
                 else if ((k>=4)&&(k<=6)) {x=2;}        //I
                 else if ((k>=7)&&(k<=15)) {x=3;}       //P,Q,S
                 else if ((k>=16)&&(k<=18)) {x=4;}      //PF

                 double val = MakeVal(t_word, koef[x], afpoint[x], ed[x]);
                 // Only P and S are divided by 1000; the other values keep MakeVal's scale.
                 if (((k>=7)&&(k<=9))|| //P
                     ((k>=13)&&(k<=15))) //S
                        val = val/1000;
                 ii+=2;
                 if (idparam[k]==(byte)0x51) //COSinus if 0..180
                 {
                   // The arccos result is in radians; dividing by pi/180 turns it into degrees.
                   val=Utils.Acos(val);
                   val = val/0.017453292519943295;
                 }
                 values[k] = (float)val;
              }
           }
          
           d_multim mu = new d_multim();
           // Stamped with the local clock, not with the reply's date.
           mu.dt = (int) (Utils.Now()/1000);
           mu.freq=values[0];
           int ind = 1;
           mu.ua=values[ind++];
           mu.ub=values[ind++];
           mu.uc=values[ind++];
           mu.ia=values[ind++];
           mu.ib=values[ind++];
           mu.ic=values[ind++];
           mu.wa=values[ind++];
           mu.wb=values[ind++];
           mu.wc=values[ind++];
           // ind is 10 here, so values 10-12, the skipped entries, are not used; vaa..vac take
           // 13-15 and the angles 16-18.
           mu.vaa=values[ind+3];
           mu.vab=values[ind+4];
           mu.vac=values[ind+5];
           mu.angle_iaua = values[ind+6];
           mu.angle_ibub = values[ind+7];
           mu.angle_icuc = values[ind+8];
           // These two angles are not in the reply and are stored as 0.
           mu.angle_uaub = 0;
           mu.angle_uauc= 0;
           v_m.addElement(mu);
           return 0;
        }
     }
     catch(Exception exObj)
     {
      exObj.printStackTrace();
      logger.ToLog("Multim error - "+exObj.toString(),LogLevel.ERROR);
      return -1;
     }
     // Reached when the send fails: 0 is returned and nothing is added.
     return 0;
  }   
  
//------------------------------------------------------------   
//*************************************************************************
//------------------------------------------------------------ 
  /**Get meter journal data.
   * 
   * @param v_ju Vector for data
   * @return 0 if ok, <0 if error
   */  
  public int GetJurnal(Vector v_ju, long startDt)
  {  
     try 
     {
       int ind = 0;
       long dt;
       int TotalItems;
       // Reads pages of 12 entries until a stop test below ends the loop or an exception leaves
       // it.
       while(true)
       {
         // Index1 is 12*(page+1): 12, 24, 36 and so on.
         if(SendCommand(0x50,0,12*(ind+1)))
         {
             byte [] Buf = new byte[250];
             int len = ReadData(ReadTimeout,Buf);
             if (len <= 0)
              throw new Exception("No data");
             else
             {
               //Get Current Date and Time
               int t_dt = Utils.byteArrayToInt(Buf,8);
               dt=DecodeIntToDateTime(t_dt);
               if (dt==0) 
                 throw new Exception("Wrong date");
               
               //Get amount of items            
               byte[] TmpBuf = new byte[4];
               // Total entry count from bytes 12 and 13, used to decide when paging stops.
               TmpBuf[0] = Buf[12];
               TmpBuf[1] = Buf[13];
               short t_word = Utils.byteArrayToShort(TmpBuf, 0);
               TotalItems = t_word;
               for(int j = 11; j>=0; j--)
               {
                 // Entry j takes 8 bytes from 14+8*j: a packed date, then a four-byte event code.
                 int t_long = Utils.byteArrayToInt(Buf, 14+(8*j));
                 dt = DecodeIntToDateTime(t_long);
                 if(dt==0)
                    continue;
                 if (dt>startDt)
                 {
                    TmpBuf[0] = Buf[14+4+(8*j)];
                    TmpBuf[1] = Buf[14+4+1+(8*j)];
                    TmpBuf[2] = Buf[14+4+2+(8*j)];
                    TmpBuf[3] = Buf[14+4+3+(8*j)];
                    int sob = Utils.byteArrayToInt(TmpBuf, 0);
                     
                    // Event codes not listed stay -1 and are dropped.
                    byte code = (byte)(-1); 
                    switch(sob)
                    {
                     case 0x00000000: code = (byte)1;  break;  //Включение питания
                     case 0x00000001: code = (byte)11; break;  //Изменение режима
                     case 0x00000002: code = (byte)12; break;  //Изменение режима с ошибкой
                     case 0x00000003: code = (byte)13; break;  //Изменение режима с аварией
                     case 0x00000004: code = (byte)14; break;  //Ошибка пароля
                     case 0x00000005: code = (byte)15; break;  //Изменение границ допустимых частот
                     case 0x00000006: code = (byte)16; break;  //Изменение кривой 
                     case 0x00000007: code = (byte)17; break;  //Выключение питания
                     case 0x00000087: code = (byte)17; break;  //Автоотключение питания = Выключение 
                     case 0x00008087: code = (byte)17; break;  //Автоотключение питания = Выключение 
                     case 0x00020007: code = (byte)19; break;  //Пришла команда на синхронизацию времени           
                     case 0x04000007: code = (byte)20; break;  //Нарушен порядок фаз
                    case 0x00008000: code = (byte)1;  break;  //Включение питания
                     case 0x00008007: code = (byte)22; break;  //Выключение питания после автоматического включения
                    }  
                    if(code>=0)
                    {
                      logger.ToLog("LogDate = " + Utils.DateToStr(dt, "dd/mm/yyyy HH:MM:SS")+"  sob = "+sob+"  code = "+code,LogLevel.DEBUG);
                      d_jurnal jur = new d_jurnal();
                      jur.dt = (int)(dt/1000);
                      jur.code = code;
                      // entries come newest first; the table keeps them oldest first
                      v_ju.insertElementAt(jur, 0);
                    }              
                  }
                  else 
                  {
                    // The first entry not newer than startDt ends paging: ind is set so the stop
                    // test after ind++ passes.
                    ind = TotalItems;   // last day parse
                    break;
                  }
               }
               ind++;
               // At most 31 pages. With 40 entries, ind reaches 4 after the fourth page and 48 >=
               // 40 stops it.
               if ((ind > 30) || (12*ind >= TotalItems))
                 break;
             }
          }
          else
            throw new Exception("Send error");
          
       }
     }//-------------------------------------------
     catch(Exception exObj)
     {
       String error = getCapt()+": "+"Read error - "+exObj.toString();
       logger.ToLog(error,LogLevel.ERROR);
      return -1;
     }      
    return 0;
  }//------------------------------------------------------------------------    
 
}
