/*
 * Sets up a modem data call and exposes its data streams through the base read and write methods.
 * In passive mode, ModemThread sets the modem to answer and waits for an incoming connection,
 * either on a background thread or on the caller's thread. In active mode, Connect relays bytes
 * from another Connect to the modem as AT commands and writes the replies back until the modem
 * reports a connection. In both modes isWaiting marks the wait and Close clears it, and a
 * connection points is and os at the modem's data streams.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.util.Date;

public class Modem extends Connect {

    public int NumSIM=0;
    
    private ModemThread modem;
    /**
     * The source of AT traffic in active mode: its bytes go to the modem, and the modem's replies
     * go back to it.
     */
    private Connect Input;
    public Date StopTime;

    
    /**
     * Writes the owner's fields directly, so the owner's state is shared with whichever thread
     * runs this code.
     */
    private static class ModemThread extends Thread {

        /**
         * When true, a failing ATS0=1 is logged and setup continues.
         */
        private boolean w_ignore = false;
        final Modem owner;
    	public ModemThread(Modem modem,boolean w_ign){
            owner = modem;  
            w_ignore = w_ign;
    	}
    	
   		public void run(){
   		    try{
                owner.isWaiting = true;
                owner.isConnected = false;
                
                // выполнить настройку модема
                owner.AT = new ATCommand(false);
                owner.logger.ToLog("Try to open gsm...",LogLevel.MSG);
                ATUtils.ATsend("ATE0V1","OK",owner.AT,owner.logger);
                // AT&D2 and ATS0=1 are standard Hayes settings: hang up when DTR drops, and answer
                // automatically on the first ring.
                ATUtils.ATsend("AT&D2","OK",owner.AT,owner.logger);
                
                try{
                ATUtils.ATsend("ATS0=1","OK",owner.AT,owner.logger);
                }catch(Exception e){
                  if (w_ignore) owner.logger.ToLog("Ignore ATS0=1 Error ...",LogLevel.MSG);
                  else throw e;
                }
                owner.logger.ToLog("Waiting gsm client...",LogLevel.MSG);
                // Polls the modem every 300 ms; when Close clears isWaiting from another thread,
                // the wait ends without a connection.
                while (!owner.isConnected && owner.isWaiting){
                        owner.isConnected = owner.AT.getCONN();
                        if (!owner.isConnected) Thread.sleep(300);
                    };
                                     
                if (owner.isConnected){
                    owner.logger.ToLog("GSM connect! Start bridge session ...",LogLevel.MSG);
                    owner.os = owner.AT.getDataOutputStream();
                    owner.is = owner.AT.getDataInputStream();
                }
   		    }catch(Exception e){
   		      owner.logger.ToLog("Modem error! " + e.getMessage(),LogLevel.ERROR);
   		      e.printStackTrace();
   		    }
            // Runs after both success and error, so isWaiting false with isConnected false means
            // setup failed or was stopped.
            owner.isWaiting = false;
   		}
    }
    
    
    /**
     * Passive mode; the thread is created here, but only Open starts it or runs it.
     */
    public Modem(Logger logger,boolean w_ign){
    	super();
    	this.logger = logger;
    	modem = new ModemThread(this, w_ign);
    }

    
    /**
     * Active mode; no ModemThread is created, so Open must take the Active branch, which it checks
     * first.
     */
    public Modem(Logger logger, Connect input){
        super();
        this.logger   = logger;
        this.Active   = true;
        this.Input    = input;
    } 
  
    /**
     * Clears both flags first to end any wait loop, turns auto-answer off and ignores a failure
     * there, hangs up if a call is up, then releases and drops AT so that isConnected stops
     * querying it.
     */
    public void Close(){
        try
        {
        	isWaiting = false;
        	isConnected = false;
            if (AT != null)
            {
                try
                {
                	ATUtils.ATsend("ATS0=0" , "OK", AT,logger);
                }catch(Exception e){};
                if( AT.getCONN() ){
                    logger.ToLog( new StringBuffer( "Breaking modem connection... " ).append( AT.breakConnection() ).toString(), LogLevel.DEBUG) ;
                }
                AT.release();
                AT = null;
            }
        } catch (Exception e)
        {
            logger.ToLog( "Close modem connection error - " + e.getMessage() , LogLevel.ERROR );
        	
        }
    }    
    
    
    private void Connect()
    {
        try{
        	
            isConnected  = false;
            isWaiting    = true;
            AT = new ATCommand(false);

            // Input is gathered into a buffer of up to 10000 bytes, and a full buffer is forwarded
            // as it stands.
            byte[] arr = new byte[10000];
            int idx = 0;
            
            int datacnt = 0;
            
            while (!isConnected && isWaiting){
                
                datacnt = Input.HasData();
	            while ( datacnt > 0 && idx < arr.length ){
	                if (Input.getInputStream().read(arr, idx, 1) > 0){
	                  idx++;
	                }
	                
	                datacnt = Input.HasData();
	            }
	            
	            if (idx > 0 ){
	                String inputStr = new String(arr, 0, idx);
	                logger.ToLog( new StringBuffer( "Send command to modem -> ").append(inputStr ).toString(), LogLevel.TRACE );

	                // The gathered text is forwarded unchanged with no CR added, so the input side
	                // supplies the line end. For example, the 3 bytes A T CR go as one command,
	                // and the reply is written back to Input.
	                String answerStr = AT.send(inputStr);
	                logger.ToLog( new StringBuffer( "Answer from modem -> ") .append( answerStr ).toString(), LogLevel.TRACE );
	                Input.Write(answerStr);
	                idx = 0;
	            }

	            // -1 means Input's stream threw in HasData, which ends the relay without a
	            // connection.
	            if (datacnt == -1) break;
	            
                isConnected = AT.getCONN();
                if (!isConnected){
                    Thread.sleep(300);
                }
                
                
            }
            
            if (isConnected){
                logger.ToLog("GSM connect! Start bridge session ...",LogLevel.MSG);
                os = AT.getDataOutputStream();
                is = AT.getDataInputStream();
            }
            
        }catch(Exception e){
          logger.ToLog( new StringBuffer( "Modem error! ").append( e.toString() ).toString(), LogLevel.ERROR );
          
        }
        isWaiting = false;
    }    
    
    
    /**
     * Active mode relays on the caller's thread, and the plain passive mode blocks the caller
     * inside run(). Background mode starts the thread and returns at once, so its result reflects
     * isConnected only at that moment. A Thread can be started only once, so a second background
     * Open throws IllegalThreadStateException.
     */
    public int Open()
    {
        if (Active){
        	Connect();
        } else if (Background){
        	modem.start();
        } else {
    	    modem.run();
        }
        // Returns 0 when connected and 1 otherwise.
        return (isConnected ? 0 : 1) ;
    } 
    
    /**
     * Queries the modem only while the flag is still true, so once a loss is seen the flag stays
     * false, with no further AT traffic, until the next Open.
     */
    public boolean isConnected(){
    	try{
	        if (AT != null && isConnected ){ 
	        	isConnected = AT.getCONN();
	            if (!isConnected) logger.ToLog("Broken modem connection!",LogLevel.ERROR);
	        }
	    }catch(Exception e){}
        return isConnected;
    }
    
    /**
     * All parameters are ignored.
     */
    public void setParam(String ParamName, String Val)
    {
    }
}
