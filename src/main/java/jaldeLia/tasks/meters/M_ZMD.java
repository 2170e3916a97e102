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

//Support ZMD Meter
public class M_ZMD extends MeterRequest {
	private final static char SOH = 0x01;
	private final static char STX = 0x02;
	private final static char ETX = 0x03;
	private final static char ACK = 0x06;
	private final static char NAK = 0x15;

	private final static char CR = 0x0D;
	private final static char LF = 0x0A;	
	int vers = -1;
	char isSummerDate = '0';
	

	public M_ZMD() {
		super();	
		setCapt("ZMD (" + meterSN + ")");
	}

	public M_ZMD(int SN) {
		super();	
		meterSN = SN;
		setCapt("ZMD (" + meterSN + ")");
	}

	private static byte[] Convert7to8(byte[] buf) {
	    byte[] table = {1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1};
	    byte[] outbuf = new byte[buf.length];
	    
	    for(int i=0; i<buf.length; i++) 
	    {
	        if((table[buf[i]&0x0F]^table[buf[i]>>4]) == 1)
	            outbuf[i] = (byte)(buf[i] | 0x80) ;
	        else {
	            outbuf[i] = buf[i];
	        }
	    }
	    return outbuf;
	}
	private static String Convert8to7(byte[] buf) {
	    StringBuffer outbuf = new StringBuffer();
	    for(int i=0; i<buf.length; i++) 
	    {
	        if(buf[i] == 0) break;
	        outbuf.append((char) (buf[i]&0x7F)) ;
	    }
	    return outbuf.toString();		
	}

	private static void ConvertChar8to7(char[] buf) 
	{
	    for(int i=0; i<buf.length; i++) 
	    {
	        buf[i] &= 0x7F;
	    }
	}

	private static byte BCC(String s) {
	    byte[] buf = s.getBytes();
	    int i;
	    byte k = 0;;
	    for(i=1; i<buf.length; i++) {
	        k ^= buf[i];
	        k &= 0x7F;
	    }
	    return k;
	}

	private static boolean isCorrectBCC(char[] Buf, int len, byte CRC) {
	    String s = "";
	    for(int i=0; i<len-1; i++) {
	    	s += Buf[i];
	    }
	    int test_CRC = BCC(s);
		if (test_CRC == CRC) return true;
		return false;
	}
	private long BufToDateTime(char[] buf, int start) 
	{ 
		if (buf.length > start+15) 
			isSummerDate = buf[start+15] == '1' ? '1' : '0';
		int y = Integer.parseInt(""+buf[start]+buf[start+1])+2000; 
		int m = Integer.parseInt(""+buf[start+2]+buf[start+3]); 
		int d = Integer.parseInt(""+buf[start+4]+buf[start+5]); 
		int hou = Integer.parseInt(""+buf[start+6]+buf[start+7]); 
		int min = Integer.parseInt(""+buf[start+8]+buf[start+9]); 
		int sec = Integer.parseInt(""+buf[start+10]+buf[start+11]); 
		return Utils.CreateDate(y, m, d, hou, min, sec); 
	}
	private long BufToDateTime(String buf, int start) 
	{ 
		int y = Integer.parseInt(""+buf.charAt(start+1)+buf.charAt(start+2))+2000; 
		int m = Integer.parseInt(""+buf.charAt(start+3)+buf.charAt(start+4)); 
		int d = Integer.parseInt(""+buf.charAt(start+5)+buf.charAt(start+6)); 
		int hou = Integer.parseInt(""+buf.charAt(start+7)+buf.charAt(start+8)); 
		int min = Integer.parseInt(""+buf.charAt(start+9)+buf.charAt(start+10)); 
		int sec = Integer.parseInt(""+buf.charAt(start+11)+buf.charAt(start+12)); 	
		if (y == 2000 && m == 0 && d == 0) return (0);
		long dt = Utils.CreateDate(y, m, d, hou, min, sec);
		if (buf.charAt(start) == '2') {
	        dt += Utils.GetUTCOffset(dt);
		}
		return dt; 
	}	
	static long BufToDateTimeAR(String str, int start) 
	{ 
		char[] buf = str.toCharArray();	
		if (str.indexOf("-") > 0)
		{
			int y = Integer.parseInt(""+buf[start]+buf[start+1])+2000; 
			int m = Integer.parseInt(""+buf[start+3]+buf[start+4]); 
			int d = Integer.parseInt(""+buf[start+6]+buf[start+7]); 
			int hou = Integer.parseInt(""+buf[start+9]+buf[start+10]); 
			int min = Integer.parseInt(""+buf[start+12]+buf[start+13]); 
			int sec=0;
			if ( buf.length > start+14 ) 
				sec = Integer.parseInt(""+buf[start+15]+buf[start+16]); 
			if (y == 2000 && m == 0 && d == 0) return (0);
			return Utils.CreateDate(y, m, d, hou, min, sec);			
		}
		else
		if (str.indexOf(".") > 0)
		{
			int y = Integer.parseInt(""+buf[start+6]+buf[start+7]+buf[start+8]+buf[start+9]); 
			int m = Integer.parseInt(""+buf[start+3]+buf[start+4]); 
			int d = Integer.parseInt(""+buf[start]+buf[start+1]); 
			int hou = Integer.parseInt(""+buf[start+11]+buf[start+12]); 
			int min = Integer.parseInt(""+buf[start+14]+buf[start+15]); 
			int sec=0;
			if ( buf.length > start+16 ) 
				sec = Integer.parseInt(""+buf[start+17]+buf[start+18]); 
			if (y == 0 && m == 0 && d == 0) return (0);
			return Utils.CreateDate(y, m, d, hou, min, sec);				
		}
		else
		if (buf.length > start+10)
		{
			int y = Integer.parseInt(""+buf[start+4]+buf[start+5]+buf[start+6]+buf[start+7]); 
			int m = Integer.parseInt(""+buf[start+2]+buf[start+3]); 
			int d = Integer.parseInt(""+buf[start]+buf[start+1]); 
			int hou = Integer.parseInt(""+buf[start+8]+buf[start+9]); 
			int min = Integer.parseInt(""+buf[start+10]+buf[start+11]); 
			int sec=0;
			if ( buf.length > start+12 ) 
				sec = Integer.parseInt(""+buf[start+12]+buf[start+13]); 
			if (y == 0 && m == 0 && d == 0) return (0);
			return Utils.CreateDate(y, m, d, hou, min, sec);			
		}
		else
		{
			int y = Integer.parseInt("20"+buf[start+0]+buf[start+1]); 
			int m = Integer.parseInt(""+buf[start+2]+buf[start+3]); 
			int d = Integer.parseInt(""+buf[start+4]+buf[start+5]); 
			int hou = Integer.parseInt(""+buf[start+6]+buf[start+7]); 
			int min = Integer.parseInt(""+buf[start+8]+buf[start+9]); 
			int sec=0;
			if (y == 0 && m == 0 && d == 0) return (0);
			return Utils.CreateDate(y, m, d, hou, min, sec);
		}
	}
	private String DateTimeToHexStr(long dt, boolean tm) { 
		Calendar c = Calendar.getInstance(); 
		c.setTime(new Date(dt)); 
		String y = Utils.Number2Str(c.get(Calendar.YEAR)-2000, 2, 10); 
		String m = Utils.Number2Str(c.get(Calendar.MONTH)+1, 2, 10); 
		String d =  Utils.Number2Str(c.get(Calendar.DAY_OF_MONTH), 2, 10); 
		if (tm){
			String h =  Utils.Number2Str(c.get(Calendar.HOUR_OF_DAY), 2, 10); 
			String mi =  Utils.Number2Str(c.get(Calendar.MINUTE), 2, 10); 
			return (isSummerDate+y+m+d+h+mi);
		} else {
			return (isSummerDate+y+m+d+"0000");
		}
	}
	private static String GetLineByNum(char[] buf, int buflen, int n) {
	    StringBuffer rez = new StringBuffer();   
	    int i,j;
	    int count=0;
	    int start_pos=1;
	    
	    for(i=start_pos; i<buflen; i++) {
	        if (i+1 >= buflen) return rez.toString();
	        if ((buf[i] == CR) && (buf[i+1] == LF)) {
		    	if (++count < n) start_pos = i;
		    }	    
	        if (count == n) {  		
	        	if (buf[start_pos] == CR) start_pos+=2;	        	
	            for(j=start_pos; j<i; j++)
	            {
	            	rez.append(buf[j]);
	            }
	            return rez.toString();  
	        }
	    }
	    return rez.toString();
	}

	private static int BufToInt(String sBuf, int num) {
		try{
		    String tmpStr;
		    int x = 0;
		    int y, i;
		    for(i=0; i<num; i++) {
		        x = sBuf.indexOf('(', x+1);
		        if (x<0) return 0;
		    }
		    y = sBuf.indexOf(')',x+1);
		    tmpStr = sBuf.substring(x+1,y);
		    return Integer.parseInt(tmpStr);
		} catch(Exception e) {
	    	return 0;
		}
	}

	private static String GetChannelName(String Str, int valNum) {
	    StringBuffer buf = new StringBuffer();   
	    int i=0;
		int count = 0;
		try
		{
	    	do {		    	
	    		if (Str.charAt(i) == '(') count ++;
	    		i++;
	    		if (count == valNum)
	    		{    		
	    	    	while (Str.charAt(i) != ')') {
	    	        	buf.append(Str.charAt(i));
		    			i++;
		    			if (i >= Str.length()) return "";		
		    			if (Str.charAt(i) == ')') break;
	    	    	}    
	    	        return buf.toString();  
	    		}	    		
	    	} while(i<Str.length());
			return buf.toString();
	    } catch(Exception e) {
	    	return buf.toString();
		}
	}
	
	private static double GetVal(String Str, int valNum) {
	    StringBuffer buf = new StringBuffer();   
	    double rez=0.0;
	    int i=0;
		int count = 0;
		try
		{
	    	do {		    	
	    		if (Str.charAt(i) == '(') count ++;
	    		i++;
	    		if (count == valNum)
	    		{    		
	    	    	while (Str.charAt(i) != ')') {
	    	        	buf.append(Str.charAt(i));
		    			i++;
		    			if (i >= Str.length()) return 0;		
		    			if (Str.charAt(i) == ')') break;
	    	    	}    
	    	        rez = Double.parseDouble(buf.toString());  
	    	        return rez;
	    		}	    		
	    	} while(i<Str.length());
			return rez;
	    } catch(Exception e) {
	    	return rez;
		}	
		
	}
	private static String GetValByNameS(String Str, String name) {
	    StringBuffer buf = new StringBuffer();   
	    int i;
	    if (name.length() == 0) return "";
	    name += '(';
	    int idx = Str.indexOf(name);
	    if (idx > 0) {
	        i = idx + name.length();
		while(Str.charAt(i) != ')') {
		    if (Str.charAt(i) == '*') break;
	            buf.append(Str.charAt(i));
		    i++;
		    if (i >= Str.length()) return "";		
		    if (Str.charAt(i) == ')') break;
		    if (Str.charAt(i) == '*') break;
		}		
	        return buf.toString();  
	    }
	    else {
	        return "";
	    }	
	}

	private static String GetName(String Str) {
	    StringBuffer buf = new StringBuffer();   
	    for(int i=0; i<Str.length(); i++) {	     
		    if (Str.charAt(i) == '(') {	     
	            return buf.toString();  
		    } 
		    else if (Str.charAt(i) == '*') {	    
	            return buf.toString();  
		    }  
		    else {	      
	            buf.append(Str.charAt(i));
		    }
		}		
	    return buf.toString();  
	}

	private static String PrepareBufToAutoread(char[] buf, int len) {
	    StringBuffer StrBuf = new StringBuffer();
	    StrBuf.append(buf);
	    String[] strArr = Utils.StringSplit("\r\n",StrBuf.toString());    
	    int perNum = 1;
	    String per;
	    String prevName="";    
	    String ParName;
	    int i;
	    for(i=0; i<strArr.length; i++) {
		    ParName = GetName(strArr[i]);
		    if (strArr[i].indexOf('*') >= 0)  {
			    if (strArr[i].indexOf('*') <= strArr[i].indexOf('(')) {
				    if (ParName.compareTo(prevName) != 0) perNum = 1;
				    per = Integer.toString(perNum);
				    if (perNum<10) per = "0" + per;
				    strArr[i] = strArr[i].substring(0,strArr[i].indexOf('*')+1) + per + strArr[i].substring(strArr[i].indexOf('('));		
				    perNum++;
				    prevName = ParName;
				}
			}
		}
	    StrBuf.setLength(0);
	    for(i=0; i<strArr.length; i++) {
		    StrBuf.append(strArr[i]).append("\r\n");
		}
	    return StrBuf.toString(); 
	}

	private static String PrepareBufToLog(char[] buf, int len) {
	    StringBuffer outStr = new StringBuffer();   
	    int i;
	    for(i=0; (i<len)&&(buf[i] != 0); i++) {    	    
		    switch(buf[i]) {
			    case SOH:
				    outStr.append("<SOH>");
				    break;
				case STX:
				    outStr.append("<STX>");
				    break;
				case ETX:
				    outStr.append("<ETX>");
				    break;
				case ACK:
				    outStr.append("<ACK>");
				    break;
				case NAK:
				    outStr.append("<NAK>");
				    break;
				case '{':
				case '}':
				    outStr.append(buf[i]).append(buf[i]);
				    break;
				default:
					outStr.append(buf[i]);
			}
		}
	    return outStr.toString();  
	}

	private int ReadData(char[] buffer) {	
		logger.ToLog(getCapt() + " Start read data...", LogLevel.DEBUG);
		int len = 0;
		byte[] b = new byte[1];
		try {
			if (!getComPort().ReadByte(b, ReadTimeout)) 
				return 0;
		    buffer[0] = (char)b[0];
		    len = 1;
			if ((buffer[0] == ACK) || (buffer[0] == NAK))
				return 1;
		
		    while(b[0] != ETX) {    	
	        	if (!getComPort().ReadByte(b, ReadTimeout/2)) 
	        		return 0;
				buffer[len] = (char) b[0];
				len++;
				if (len >= buffer.length-1) {
					break;
				}
			}
			
		    if (b[0] == ETX) {
	        	if (!getComPort().ReadByte(b, ReadTimeout/2)) return 0;
				buffer[len] = (char) b[0];
				len++;
			}
		} catch (Exception e) {
			return 0;
		}	
		if (len > 0) ConvertChar8to7(buffer);	
		logger.ToLog(getCapt() + " End read data, len=" + len, LogLevel.DEBUG);
		return len;
	}

	// Sends a command to the meter and reads the reply into buf
	private boolean SendCommand(String command, String index, char[] buf, int[] len) throws Exception {
	    String send_str;
	    if (index.length() == 0) {
	    	send_str = command + CR + LF;
	    } else {
	    	send_str = "" + SOH + command + STX + index + ETX;
		    send_str += (char) BCC(send_str);
	    }
	    byte[] sbuf = Convert7to8(send_str.getBytes());      
	    
		getComPort().Write(1, 0, sbuf);
	    
	    Utils.StrToLog(logger, PrepareBufToLog(send_str.toCharArray(), send_str.length()), true);
		len[0] = ReadData(buf);
	    if (len[0] > 0) {	    	
			String str = PrepareBufToLog(buf, len[0]);
	    	logger.ToLog(getCapt() + ": SendCommand, str.length=" + str.length(), LogLevel.DEBUG);			
	    	Utils.StrToLog(logger, str, false);    	
			if ((len[0] == 1) && (buf[0] == ACK)) return true;		
			if ((len[0] == 1) && (buf[0] == NAK)) throw new Exception("Error|, command " + command + " " + index + " not supported");
		
		    if ((len[0] == 5) && (buf[1] == 'B') && (buf[2] == '0')) 
				throw new Exception("Error|, command  " + command + " " + index + " - получена команда разрыва связи");
		
		    if (!isCorrectBCC(buf, len[0], (byte) buf[len[0]-1])) {
				if ((byte) buf[len[0]-1] == ETX) {
				    len[0]++;
				    return true;
				}    
		    	logger.ToLog(getCapt() + ": CRC-error", LogLevel.ERROR);
				return false;
		    } 
		} 
	    else {
	    	handshake = false;
	    	throw new Exception("Error|, no data (command " + command + " " + index + ")");
	    }
		return true;
	}

	public boolean HandShake(int repeat) {
		try {
			ReadTimeout = 60000;
			if (handshake) return true;
		    int count = 0;
		    String SStr = "";
		    if (vers == 0) {
				Thread.sleep(2000);
		    }
		    while (count < repeat) {
				byte[] buf = new byte[23];
			    SStr = "/?" + callNum + "!" + CR + LF;
			    byte[] sbuf = Convert7to8(SStr.getBytes());      
				Utils.StrToLog(logger, PrepareBufToLog(SStr.toCharArray(), SStr.length()), true);
				getComPort().Write(1, 0, sbuf);

				try {                      

				    getComPort().Read(1000, buf, 23);
				    SStr = Convert8to7(buf);
				    
					if (SStr.length() > 0)
						Utils.StrToLog(logger, PrepareBufToLog(SStr.toCharArray(), SStr.length()), false);
				    if (SStr.length() < 15) {
						throw new Exception("Error|, No answering ");
				    }
				    else
				    if ((SStr.indexOf("ZMD") > 0) || (SStr.indexOf("ZMG") > 0)) {
				    	vers = 0;
				    	break;     
				    }
				    else {
						vers = -1;
						throw new Exception("Error|, Unknown meter type ");
				    }
				} catch (Exception e) {
				    count++;
				    continue;
				}
			}
		    if (count == repeat) {
				throw new Exception("Error|, meter is not answer " + SStr);
		    }	    
			return handshake = true;
		} catch (Exception exObj) {
    		String error = getCapt() + ": Connection error " + exObj.getMessage();
    		logger.ToLog(error, LogLevel.ERROR);
    		return false;
		}
	}

	private void SendCloseSession() {
		getComPort().Write(WriteTimeout, DelayHD, Convert7to8(new byte[] {SOH, 0x42, 0x30, ETX, 0x71})); //B0
		Utils.StrToLog(logger, PrepareBufToLog(("" + SOH + "B0" + ETX + "q").toCharArray(), 5), true);			
	    handshake = false;
	}	
	public long GetTime() {	
		try {
	        char[] buf = new char[10000];
	        int[] len = new int[1];					
			len[0] = 0;
			if (!SendCommand("\u0006051", "", buf, len)) throw new Exception("error send ACK 051");		
			if (!SendCommand("R2", "C003()", buf, len)) throw new Exception("error send R2 C003()");
			
			long dt = BufToDateTime(buf, 6); 	    
		    SendCloseSession();
		    return dt;
		} catch (Exception exObj) {
			exObj.printStackTrace();
    		String error = getCapt() + ": Error reading date and time "+ exObj.toString();
    		logger.ToLog(error, LogLevel.ERROR);
    		return 0;
		}
	}

	public int GetGr(Vector v_gr, long startDt) {
		try {
			long DTLPP = startDt;
			long dti;
			Calendar c = Calendar.getInstance();
			while (true) {
    			logger.ToLog(getCapt() + ": Request profile data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
    			dti = 0;
				String s_dt = DateTimeToHexStr(DTLPP, true);
				String s_dt2 = DateTimeToHexStr(Utils.addDays(DTLPP, 1), false);
				String nextStr;
            	String par_name;
				int status, DltT, ch_count;
				int lineNum = 1;
				int bufLen = 0;
				
		    	if (!HandShake(Rcount)) return(-1);
		    	
		        int[] Len = new int[1];	
		        char[] Buf = new char[10000];
		        
			    if (!SendCommand("\u0006051", "", Buf, Len)) {
	    			logger.ToLog(getCapt() + ": Error command 051", LogLevel.ERROR);
		    		return(-1);
			    }
			    Buf = null; Buf = new char[10000];
			    boolean read_ok = SendCommand("R5","P.01("+s_dt+";"+s_dt2+")", Buf, Len);
			    if (read_ok) {
		    		bufLen = Len[0];
			    	SendCloseSession();	
			    	status = 0; DltT = 30; ch_count = 0;
					Vector ch_num_arr = new Vector();
					boolean err = false; int dx = 1; int units=1;
					while(true) {
						nextStr = GetLineByNum(Buf, bufLen, lineNum);
		    	        logger.ToLog("lineNum=" + lineNum + " nextStr=" + nextStr + "nextStr.length=" + nextStr.length(), LogLevel.DEBUG);
						if (nextStr.length() == 0)  {
							if (lineNum == 1) {
		    	    			logger.ToLog(getCapt() + ": No data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
		    	    		}
		    	    		break;
		    	    	}
		    	    	lineNum++;
		    	    	if ((lineNum==2) && nextStr.startsWith("P.01(ERROR)")) {
		    	    		logger.ToLog(getCapt() + ": No data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
		    	    		break;
		    	    	}
		    	    	if (nextStr.startsWith("P.01(")) {
		    	    	    int LastCnt = 0;
 		    	    	    ch_num_arr.removeAllElements();
		    	    	    ch_count = 0;
		    	    	    dx = 1; status = 100;
		    	    	    DltT = BufToInt(nextStr, 3);
		    	    	    if (DltT <= 0) DltT = 30;
		    	    	    if ((nextStr.indexOf(".5.0)") > 0) || (nextStr.indexOf("Last") > 0)) {
		    	    			dx = (60 / DltT);
		    	    	    }
		    	    	    if ((nextStr.indexOf("(MW)") > 0) || (nextStr.indexOf("(MWh)") > 0)) {
		    	    			units = 1000;
		    	    	    }
		    	    	    int idx = 5;  
							while(true) {
								par_name = GetChannelName(nextStr, idx);
								if (par_name.length() == 0) break;
								idx++; ch_count++;
								int ch_num=0;
								if (!par_name.equals("Last")) {
									for(int i=1; i<=10; i++) {
										int pos = par_name.indexOf(""+i+".5.0");
										if (pos < 0) {
											if (dx == 1) pos = par_name.indexOf(""+i+".29");
										}
										if (pos >= 0) {
				    					    ch_num = i;
				    					    break;
				    					}
				    				}
								} 
								else {
				    			    LastCnt++;
					     			ch_num = LastCnt;
								}
								ch_num_arr.addElement(new Integer(ch_num));
	               		        par_name = GetChannelName(nextStr, idx);
				                if (par_name.length() == 0) break;
								idx++;
						    }
						    dti = BufToDateTime(nextStr, 5);
						    c.setTime(new Date(dti));
						    if ((status == 100) || (c.get(Calendar.MINUTE)%DltT == 0))
					    	{ 
						    	err = false;		    			
						    	dti = Utils.addMinutes(dti, -DltT);
						    }	
						    else
						    {
			    		    	err = true;
						    }
				    	    logger.ToLog("ch_count=" + ch_num_arr.size() +" ch_num_arr=" + ch_num_arr.toString(), LogLevel.DEBUG);
				    	    nextStr = GetLineByNum(Buf, bufLen, lineNum);
		    	            logger.ToLog("lineNum=" + lineNum  + " nextStr=" + nextStr + "nextStr.length=" + nextStr.length(), LogLevel.DEBUG);	            			
				    	    if (nextStr.length() == 0) break;
				    	    lineNum++;
				    	}
				    		    		
					    {
		            		//накопление показаний   
			            	double[] sumval = new double[ch_count];
							for(int k=0; k<ch_count; k++) sumval[k] = 0;
				    		c.setTime(new Date(dti));
							int ind = (c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE))/DltT+1;

							for(int ch=1; ch<=ch_count; ch++) {
							    if (((Integer)ch_num_arr.elementAt(ch-1)).intValue() == 0) continue;
		        				double val = GetVal(nextStr, ch) / dx * units + sumval[ch-1];
							    if (err) {
									sumval[ch-1] = val;
							    } 
							    else {
									byte channel = ((Integer)ch_num_arr.elementAt(ch-1)).byteValue();
            						if ((DTLPP <= dti) && (channel != 0)) {
					    		     	d_gr recGr = new d_gr();
									    recGr.dt = (int)(dti/1000);
									    recGr.ind = (short) ind;
									    recGr.dr = channel;
									    recGr.val = val;
									    recGr.rcode = 100;
    									v_gr.addElement(recGr);
	            					}	
									sumval[ch-1] = 0;
							    }
						    }
   	        			}
   	        			dti = Utils.addMinutes(dti, DltT);
           			}	
           			DTLPP = Utils.trimTime(Utils.addDays(DTLPP, 1));
           			if (DTLPP > Utils.Now()) return 0;
           			continue;
			    } 
			    SendCloseSession();			    
				throw new Exception("Error reading profile data!");
   			}
		} catch (Exception exObj) {
    		String error = getCapt() + ": Read error - " + exObj.toString();
    		logger.ToLog(error, LogLevel.ERROR);
			return -1;
		} finally {
			SendCloseSession();
		}
	}

	public int GetAutoread(Vector v_aut, long startDt) {
		try {
    		double[] val1 = new double[4];
	    	double[] val2 = new double[4];
	    	double[] val3 = new double[4];
    		double[] val4 = new double[4];		
			long dtArc = startDt-86400*1000; //строго больше
			int nnnn = (int) ( (Utils.Now()-dtArc)/86400/1000 );
			if (nnnn < 0) nnnn = -1;
            long dti = Utils.Now();
            long prevDti = Utils.addDays(Utils.Now(), 1);
            long dtNow = dti;
            String d_num="";
            int kk=4;
            
	    	if (!HandShake(Rcount)) return(-1);
	    	char[] Buf = new char[15000];
	        int[] Len = new int[1];	           
		    boolean read_ok = SendCommand("\u0006050", "", Buf, Len);
            int bufLen = Len[0];
            if (read_ok) 
		    {
			    String strBuf = PrepareBufToAutoread(Buf, bufLen);  
		        String valstr[] = new String[kk];
		        int units = 1;
		        if (strBuf.indexOf("*MWh)") > 0) units = 1000;
		        int col_sbros = Utils.StringSplit("0.1.0",strBuf).length - 2;
		        if (col_sbros <= 0) col_sbros = 0;
		        if (nnnn > col_sbros) nnnn=col_sbros;
				for(int DayNum=nnnn; DayNum>=0; DayNum--) {
		        	val4[0] = 0; val3[0] = 0; val2[0] = 0; val1[0] = 0;
		        	val4[1] = 0; val3[1] = 0; val2[1] = 0; val1[1] = 0;
		        	val4[2] = 0; val3[2] = 0; val2[2] = 0; val1[2] = 0;
		        	val4[3] = 0; val3[3] = 0; val2[3] = 0; val1[3] = 0;
		        	if (DayNum == 0) {
		    			logger.ToLog(getCapt() + ": Current autoread request", LogLevel.DEBUG);
		        		d_num="";
		        		dti = dtNow;
		           	}
		        	else {
		        	    if (DayNum<10) { d_num = "*0" + DayNum; } else d_num = "*" + DayNum;
		        	    String tmp = GetValByNameS(strBuf,"0.1.0"+d_num);
		    	        if ((tmp.length() == 0) || tmp.equals("0000000000000")) continue;
		    	        dti = BufToDateTimeAR(tmp, 0);  
    					dti = Utils.trimTime(dti);
		    	        if ((dtArc >= dti) || (Utils.trimTime(dti) == Utils.trimTime(prevDti))) continue;
		    	        prevDti = dti;
    	    			logger.ToLog(getCapt() + ": Request autoread data for " + Utils.DateToStr(dti, "dd/mm/yyyy"), LogLevel.DEBUG);
	        		}
			        for(int j=1; j<=kk; j++) {
				        valstr[0] = GetValByNameS(strBuf,""+j+".8.0"+d_num);
				        if (valstr[0].length() == 0) {
				        	if (j > 4) continue;
					        else
					    	{
    	        			    logger.ToLog(getCapt() + ": The value of the total tariff " + j+".8.0" + d_num + " is not found!", LogLevel.DEBUG);
    	        			}
				        } 
		        	    else
				        {
					    	val1[j-1] = Double.parseDouble(valstr[0])*units;
					    }
				        if (j > 4) {
				        	double vv = Double.parseDouble(valstr[0])*units;
			    		    d_autoread rec = new d_autoread();
						    rec.dt = (int)(dti/1000);
			        		rec.zn1 = vv;
			        		rec.zn2 = 0;
				        	rec.zn3 = 0;
				        	rec.zn4 = 0;
				       		rec.tp = (byte) (DayNum != 0 ? 0 : 1);
				       		rec.dr = (byte) j;
				       		v_aut.addElement(rec);
				        } 
				        else
				        {
					        valstr[1] = GetValByNameS(strBuf,""+j+".8.1"+d_num);
					        if (valstr[1].length() != 0) val2[j-1] = Double.parseDouble(valstr[1])*units;
					        valstr[2] = GetValByNameS(strBuf,""+j+".8.2"+d_num);
					        if (valstr[2].length() != 0) val3[j-1] = Double.parseDouble(valstr[2])*units;
					        valstr[3] = GetValByNameS(strBuf,""+j+".8.3"+d_num);
					        if (valstr[3].length() != 0) {
					        	val4[j-1] = Double.parseDouble(valstr[3])*units;
				    	    }
					        else
					        if ((valstr[0].length() != 0) && (valstr[1].length() != 0) && (valstr[2].length() != 0)) val4[j-1] = val1[j-1]-(val2[j-1]+val3[j-1]);
					        if (valstr[0].length() == 0) val1[j-1] = val2[j-1]+val3[j-1]+val4[j-1];
			    		    d_autoread rec = new d_autoread();
						    rec.dt = (int)(dti/1000);
			        		rec.zn1 = val1[j-1];
			        		rec.zn2 = val2[j-1];
				        	rec.zn3 = val3[j-1];
				        	rec.zn4 = val4[j-1];
				       		rec.tp = (byte) (DayNum != 0 ? 0 : 1);
				       		rec.dr = (byte) j;
				       		v_aut.addElement(rec);
					    }
					}
				}				
				return(0);
		    }
		    else {
    			logger.ToLog(getCapt() + ": Error reading autoread data!", LogLevel.ERROR);
	    	}
 		} catch (Exception exObj) { 
			String error = getCapt() + ": Read error - " + exObj.toString();
			logger.ToLog(error, LogLevel.ERROR); 
 		} finally {
 			SendCloseSession();    			
 		}
	    return(-1);	
	}	

	public int GetCurrentBilling(Vector v_aut) {
	
		return 0;	
	}	

	public int GetMultim(Vector v_m) {
		try {
			if (!HandShake(Rcount)) return(-1);

	    	char[] Buf = new char[15000];
			int[] Len = new int[1];
			boolean read_ok = SendCommand("\u0006050", "", Buf, Len);
		    int bufLen = Len[0];
		    if (read_ok)
		    {
		    	String[] nameParam;
		    	String strBuf = PrepareBufToAutoread(Buf, bufLen);	
		    	if (GetValByNameS(strBuf,"u.A").length() != 0)
		    		nameParam = new String[] {"21.7","41.7","61.7","29.7","49.7","69.7","I.A","I.B","I.C","u.A","u.B","u.C","f", "I.a.u.a", "I.b.u.a", "I.c.u.a", "u.b.u.a", "u.c.u.a"};
		    	else
		    	if (GetValByNameS(strBuf,"uA").length() != 0)
		    		nameParam = new String[] {"21.7","41.7","61.7","29.7","49.7","69.7","IA","IB","IC","uA","uB","uC","f", "I.a.u.a", "I.b.u.a", "I.c.u.a", "u.b.u.b", "u.c.u.c"};
		    	else
			    	nameParam = new String[] {"21.7","41.7","61.7","29.7","49.7","69.7","31.7","51.7","71.7","32.7","52.7","72.7","14.7","81.7.4","81.7.5","81.7.6","81.7.1","81.7.2"};
			    float []Val = new float[18];
			    for(int i=0; i<nameParam.length; i++) {
			        Val[i] = 0;
			        String tmp = GetValByNameS(strBuf,nameParam[i]);
	    			logger.ToLog(nameParam[i] + " = " + tmp, LogLevel.DEBUG);
			        try {
			        	Val[i] = Float.parseFloat(tmp);
			        } catch (Exception e) {
			        }
			    }
			    Val[14] -= Val[16]; Val[15] -= Val[17];
				Val[0] = Val[6]*Val[9]*(float)Math.cos(Val[13]*3.141592653589793/180);
				Val[1] = Val[7]*Val[10]*(float)Math.cos(Val[14]*3.141592653589793/180);
				Val[2] = Val[8]*Val[11]*(float)Math.cos(Val[15]*3.141592653589793/180);
				Val[3] = +Val[6]*Val[9];
				Val[4] = +Val[7]*Val[10];
				Val[5] = +Val[8]*Val[11];
	            d_multim mu = new d_multim();
				mu.dt = (int)(Utils.Now()/1000);
	    		mu.wa = Val[0];
	    		mu.wb = Val[1];
	    		mu.wc = Val[2];
	    		mu.vaa = Val[3];
	    		mu.vab = Val[4];
	    		mu.vac = Val[5];
	    		mu.ia = Val[6];
	    		mu.ib = Val[7];
	    		mu.ic = Val[8];
	    		mu.ua = Val[9];
	    		mu.ub = Val[10];
	    		mu.uc = Val[11];
				mu.freq = Val[12];
				mu.angle_iaua = Val[13];
				mu.angle_ibub = Val[14];
				mu.angle_icuc = Val[15];
				mu.angle_uaub = Val[16];
				mu.angle_uauc = Val[17];		
			    v_m.addElement(mu);
			}
		} catch (Exception exObj) { 
			String error = getCapt() + ": Read error - " + exObj.toString();
			logger.ToLog(error, LogLevel.ERROR); 
			return(-1);	
		} finally {
			SendCloseSession();    			
		}
	    return 0;	
	}	
	
	public int GetJurnal(Vector v_gr, long startDt) {
		try {	
			if (!HandShake(Rcount)) return(-1);
			int[] Len = new int[1];
			char[] Buf = new char[10000];
		    if (!SendCommand("\u0006051", "", Buf, Len)) {
    			logger.ToLog(getCapt() + ": Error command 051", LogLevel.ERROR);
	    		return(-1);
		    }

			String s_dt = DateTimeToHexStr(startDt, true);
			String e_dt = DateTimeToHexStr(Utils.addDays(Utils.trimTime(Utils.Now()), 1), false);
			Buf = null; Buf = new char[10000];
			boolean read_ok = SendCommand("R5","P.98("+s_dt+";"+e_dt+")", Buf, Len);
	        if (read_ok)
	        {
				Vector v_jur = new Vector();
	            int bufLen = Len[0];
	            String sLog;
	            int dt = 0;
	            int LineNum = 1;
				while(true) {
	            	sLog = GetLineByNum(Buf, bufLen, LineNum);
				    if ((sLog.length() == 0) || sLog.equals("!")) break;
					dt = (int) (BufToDateTime(sLog, 5)/1000);
					if (dt > startDt / 1000L) {
					    int sob = BufToInt(sLog, 11);
					    if (sob == 0) sob = BufToInt(sLog, 9);
					    byte code = -1;
					    switch(sob) {
						    case 8: code=100; break;
						    case 9: code=0x16; break;
						    case 10: code=0x13; break;
						    case 11: code=0x14; break;
						    case 3: code=0x7B; break;
						    case 17: code=0x6D; break;
						    case 18: code=0x6E; break;
						    case 19: code=0x6F; break;
						    case 20: code=0x70; break;
						    case 21: code=0x71; break;
						    case 22: code=0x72; break;
						    case 23: code=0x78; break;
						    case 24: code=0x79; break;
						}
	    	    		logger.ToLog("LogDate = " + Utils.DateToStr(dt * 1000L, "dd/mm/yyyy HH:MM:SS") + "  sob = " + sob + "  code = " + code, LogLevel.DEBUG);
	    	    		d_jurnal jur = new d_jurnal();
	    	    		jur.dt = dt;
	    	    		jur.code = code;
	    	    		v_jur.addElement(jur);
		    	    }	
	    			LineNum ++;
				}
				for (int i = v_jur.size()-1; i>=0; i--)
					v_gr.addElement(v_jur.elementAt(i));
	    	}
		} catch (Exception exObj) { 
			String error = getCapt() + ": Read error - " + exObj.toString();
			logger.ToLog(error, LogLevel.ERROR); 
			return(-1);	
		} finally {
		    SendCloseSession();
		}		
	    return 0;	
	}	

	public void Close() {
		try {
			SendCloseSession();
	        getLogger().ToLog("Connection closed", LogLevel.MSG);
		} catch (Exception e) {
		}
	}

}
