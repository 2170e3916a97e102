/*
 * Base for links over the modem's AT channel. Subclasses open and close the link and take settings
 * through setParam. This class supplies AT command sending and the reads, line reads, echoed reads
 * and writes over the is and os streams, which a subclass sets once a link is up. Every byte-level
 * read goes through ReadByte, which polls HasData until a byte arrives or a timeout passes, so the
 * higher read methods share that timeout and return partial data when it expires. ATsend and
 * selectSIM_SetDefParam need AT to be set first.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.Utils;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Connect {

    protected int         wtm        = 0; // Time Write Connect
    protected int         rtm        = 5;

    protected Logger      logger     = null;
    protected boolean     isConnected= false;
    /**
     * isWaiting is true while a subclass waits for a link; clearing it ends those wait loops, as
     * Modem.Close does.
     */
    protected boolean     isWaiting  = false;    
    

    /**
     * Both streams stay null until a subclass assigns them, and every read, write and HasData call
     * here uses them directly.
     */
    protected OutputStream os;      // поток ввода-вывода
    protected InputStream is;      // поток ввода-вывода

    /**
     * Read by Modem.Open: when this is true and Active is false, the wait for a call runs on its
     * own thread.
     */
    public boolean        Background = false;
    
    protected ATCommand AT = null;
    /**
     * Set by the Modem constructor that takes an input Connect; Modem.Open then relays that input
     * to the modem.
     */
    public boolean        Active     = false;

    public abstract int Open();
    public abstract void Close();

    public abstract void setParam(String ParamName, String Val);

    /**
     * Appends CR to the command and treats the exchange as failed when NeedResp is not a substring
     * of the reply; a null NeedResp accepts any reply. A failure throws with both the command and
     * the reply, and only accepted exchanges are logged at DEBUG.
     */
    protected void ATsend( String ATCmd, String NeedResp )
        throws Exception{
    	if ( AT == null ) throw new Exception( "ATCommand is null!" );

    	String resp = AT.send(ATCmd + "\r");
    	
        if ( NeedResp != null && resp.indexOf(NeedResp) < 0 )
        {
            throw new Exception( "ATCommand ERROR: send->" + ATCmd  +
            		" receive<-" + resp );
        }

        if (logger != null) logger.ToLog("ATCommand Send->" + ATCmd  + " receive<-" + resp , LogLevel.DEBUG);
    }

    public boolean isConnected(){
        return isConnected;
    }

    public InputStream getInputStream() {
        return is;
    }
    public OutputStream getOutputStream() {
        return os;
    }

    public boolean isWaiting(){
        return isWaiting;
    }
    /**
     * Selects the SIM through ATUtils, then sets defaults by the operator code the modem reports.
     * Codes 3 and 4 set only apn, and any other code leaves the parameters as they were. Which
     * keys take effect depends on the subclass: Ftp keeps only apn, while GPRS stores all of them.
     */
    public void selectSIM_SetDefParam(byte sim) throws Exception {
    	ATUtils.SelectSIM(sim, AT, logger);
    	switch (ATUtils.getOperator(AT)){
        case 1:
        	setParam("apn","www.umc.ua");
        	// множественные dns-сервера передаем в пор€дке предпочтени€  
        	setParam("dns1","213.87.0.1");
        	setParam("dns2","213.87.1.1");
        	setParam("address", "80.255.64.25");
        	break;
		case 2:
			setParam("apn","www.ab.kyivstar.net");
        	setParam("dns1","193.41.60.55");
        	setParam("address", "193.41.60.30");
        	break;
		case 3:
			setParam("apn","www.life.ua");
			break;
		case 4:
			setParam("apn","www.beeline.ua");
			break;
		default: 			
    	}	
    }

    // есть ли данные на входе потока
    public int HasData(){
        // Returns the number of bytes readable without blocking, or -1 when the stream throws;
        // ReadByte treats -1 as no data, and Modem's relay stops on it.
        try {
			return is.available();
		} catch (IOException e) 
		{
			e.printStackTrace();
			return -1;
			
		}
    }

    // does nothing here; subclasses that send data override it
    public int Send() {
        return 0;
    }

    // прочитать в байт
    public boolean ReadByte(byte[] b, int readTm){
        try {
            long ts = Utils.Now();
            while(true){
                if  (Utils.Now() - ts >= readTm) return false;
                    if (this.HasData()>0) break;
            }
            b[0] = (byte)(is.read() & 0xFF);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Fills buf from offset with bytes that each arrive within 1000 Now() units of the previous
     * one, and stops at len bytes or at the first gap. One byte is read before len is checked, so
     * len 0 still consumes a byte.
     */
    public int Read(byte[] buf, int offset, int len){
        int size = 0;
        byte[] b = new byte[1];
        boolean isread = ReadByte(b, 1000);
        while (isread){
            buf[offset + size] = b[0];
            size++;
            if (size >= len) return size;
            isread = ReadByte(b, 1000);
        }
        return size;
    }
    
    /**
     * A single stream read with no timeout of its own; an exception gives 0, while end of stream
     * passes through as -1.
     */
    public int Read(byte[] buf){
      try {
        return is.read(buf);
	} catch (Exception e) {
	        return 0;
	}
    }

    /**
     * Like the offset version but stores from index 0 and uses readTm as the gap allowed between
     * bytes.
     */
    public int Read(int readTm, byte[] buf, int len){
        int size = 0;
        byte[] b = new byte[1];
        boolean isread = ReadByte(b, readTm);

        while (isread){
            buf[size] = b[0];
            size++;
            if (size >= len) return size;
            isread = ReadByte(b, readTm);
        }
        return size;
    }

    /**
     * Discards bytes until one equals first, then stores from that byte on, so buf[0] is first.
     * Example: for the stream 05 02 07 with first 02 and len 2, buf gets 02 07 and the call
     * returns 2. If first never arrives, it returns 0.
     */
    public int Read(int readTm, byte[] buf, byte first, int len){
        int size = 0;
        byte[] b = new byte[1];
        boolean isread = ReadByte(b, readTm);

        while (isread && (b[0] != first)){
            isread = ReadByte(b, readTm);
        }
        
        while (isread){
            buf[size] = b[0];
            size++;
            if (size >= len) return size;
            isread = ReadByte(b, readTm);
        }
        return size;
    }

    /**
     * Builds a string one byte at a time and skips zero bytes. It returns after an LF, which stays
     * in the result, or at maxlen characters, or with what it has on timeout, so an empty string
     * means nothing arrived within readTm.
     */
    public String ReadStr(int readTm, int maxlen){
        byte[] b = new byte[1];
        String s = "";

        boolean isread = ReadByte(b, readTm);

        while (isread){
            if (b[0]!=0) 
            {
            s = s + (char)b[0];
            // проверка конца приема и макс длины
            if (b[0] == 0x0A  || s.length()  >= maxlen) return s;
            }
            isread = ReadByte(b, readTm);
        }
        return s;
    }
    
    
    /**
     * Reads one character per ReadStr call so that a CR ends the line at once; the CR is left out
     * of the returned text.
     */
    public String ReadWithEcho(int tm){
    	StringBuffer buf = new StringBuffer();
    	
    	boolean end = false;
    	
    	while (!end){
    		// Stops on timeout and returns the partial text, as ReadLine does. Every
    		// character, including the closing CR, is echoed.
    		String s = ReadStr(tm, 1);
    		if (s.length() == 0) break;
    		char c = s.charAt(0);
    		if (c == 0x0D){
    			end = true;
    		}else{
    			buf.append(c);
    		}
    		this.Write(c);
    	}
    	
    	return buf.toString();
    }
    
    // метод, который раздел€ет вход€щие байты потока по маркеру
    // конец строки 0D - возврат каретки
 
    public String ReadLine(int tm){
    	// Only CR ends the line, and an LF is kept as a normal character. Example: for A B CR LF
    	// the call returns AB and leaves the LF, so the next call's result starts with it.
    	StringBuffer buf = new StringBuffer();
    	
    	boolean end = false;
    	
    	while (!end){
    		String s = ReadStr(tm, 1);
    		if (s==null || s.length() == 0) break;
    		char c = s.charAt(0); 
    		if (c == 0x0D){
    			end = true;
    		}else{
    			buf.append(c);
    		}
    	}
    	
    	return buf.toString();
    }
    
    /**
     * Works like ReadLine but writes an asterisk back for each character other than CR, so the
     * echo masks the input; the CR itself is not echoed.
     */
    public String ReadWithEchoStart(int tm){
    	StringBuffer buf = new StringBuffer();
    	
    	boolean end = false;
    	
    	while (!end){
    		// Stops on timeout and returns the partial text.
    		String s = ReadStr(tm, 1);
    		if (s.length() == 0) break;
    		char c = s.charAt(0);
    		if (c == 0x0D){
    			end = true;
    		}else{
    			buf.append(c);
    			this.Write('*');
    		}
    	}
    	
    	return buf.toString();
    }
    
    // записать в поток данных
    public int Write(String s){
        // Writes s in the platform default encoding and returns s.length(), the character count;
        // any exception gives -1.
        try {
        os.write(s.getBytes());
        return s.length();
	    } catch (Exception ex) {
	        return -1;
	    }
    }
    
    /**
     * Returns the array length, or -1 on any exception.
     */
    public int Write(byte[] bufer){
        try {
	        os.write(bufer);
	        return bufer.length;
	    } catch (Exception ex) {
	        return -1;
	    }
    }

    /**
     * Copies the slice into a new array and writes it in one call. It returns len as given
     * whatever the inner Write returns, and returns 0 at once when len is 0.
     */
    public int Write(byte[] bufer, int offset, int len){
        if (len == 0) return 0;
        byte[] tmp = new byte[len];
        for (int i=0; i<len; i++) tmp[i] = bufer[i + offset];
        Write(tmp);
        return len;
    }

    /**
     * Sleeps hdTimeout milliseconds before writing; an interrupted sleep is ignored and the write
     * still goes ahead.
     */
    public int Write(int wrTimeout, int hdTimeout, byte[] bufer){
        try {Thread.sleep(hdTimeout);}catch(Exception e){}
        Write(bufer);
        return bufer.length;
    }
    
    /**
     * OutputStream.write(int) sends only the low 8 bits, so a char above 0xFF loses its high byte;
     * a failure is printed, not returned.
     */
    public void Write(char c){
        try {
    	os.write((int)c);
        } catch (IOException ex) {
        	System.out.println(ex);
        }
    }
    /**
     * добавл€ет \r\n (перевод каретки) к входс€щей строке
     * @param s строка данных
     */
    public void WriteLn(String s){
    	// String.valueOf turns a null s into the text null before CR LF is appended.
    	Write(new StringBuffer(String.valueOf(s)).append("\r\n").toString().getBytes());
    }
}
