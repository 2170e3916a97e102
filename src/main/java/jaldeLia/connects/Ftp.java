/*
 * Uploads the text given as smBody to an FTP server through the modem's internet service commands,
 * and all the work happens in Send. setParam must first supply the server, user, password, APN and
 * body, and optionally a location; Open does nothing and Close releases the AT channel. Send
 * configures connection profile 0 and FTP service profile 9, then opens the service with retries.
 * It writes the body in chunks, ends the upload, and judges success from the service state the
 * modem reports.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;

import jaldeLia.Utils;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.OutputStream;

public class Ftp extends Connect
{
    /**
     * These fields are set only through setParam and stay null until their key is given; a null
     * user, password or server appears in the URL as the text null.
     */
    private String user ; 

    private String pass ; 

    private String server ;  

    private String location ;
    
    private String apn;
    
    /**
     * Send needs body to be non-null; otherwise body.length() throws, and Send returns -1 through
     * its catch.
     */
    private String body;
    
    /**
     * If the ATCommand cannot be created, AT stays null and every Send fails into its catch and
     * returns -1.
     */
    public Ftp(Logger _logger){
        super();

        logger = _logger;
        
        try 
        {
    		AT = new ATCommand(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    public int Send()
    {
        long yesterday = 0;
        // Cuts the time of day off the current time with Utils.trimTime, steps back one day and
        // divides by 1000 to get the int that Utils.DateToStr takes, so the file name carries the
        // previous day's date.
        yesterday  = Utils.trimTime(Utils.Now() );
        yesterday = Utils.addDays( yesterday, -1);
        yesterday= yesterday / 1000L ;
        
        // The path is server/location/date.maket; when location is null, the next lines replace it
        // with server/date.maket.
        String fullPath = new StringBuffer( String.valueOf(server) ).append("/").append(location).append("/").append( Utils.DateToStr((int)yesterday,"ddmmyyyy_HHMMSS")).append(".maket").toString() ;
    	if(location==null){
    		fullPath = new StringBuffer( String.valueOf(server) ).append("/").append( Utils.DateToStr((int)yesterday,"ddmmyyyy_HHMMSS")).append(".maket").toString() ;
    	}
        logger.ToLog( new StringBuffer("Try to sending file " ).append( fullPath ).append( "...").toString() , LogLevel.MSG );
   
    	// The user, password and path go into the URL that is set as the service address, followed
    	// by the fixed type and mode options.
    	String conStr = new StringBuffer("ftpput://")
    		.append( user ).append(":").append( pass ).append("@")
    		.append(fullPath)
    		.append(";type=a;mode=a").toString(); 
       
    		   
    	// Connection profile 0 holds the GPRS settings and service profile 9 the FTP service; the
    	// service points at the profile through conId.
    	int m_conIndex = 0;
    	int m_servId   = 9;
    	String sOK = "OK";
    	
    	try
    	{
    		// The reply to echo-off is not checked. Each ATsend after it throws when OK is
    		// missing, which sends control to the catch below.
    		AT.send( "ATE0V1\r");
    		ATsend( "at^scfg=tcp/withurcs,off"  ,sOK );
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",conType,GPRS0"                       ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",user,\"\""        ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",passwd,\"\""  ).toString(),sOK);
   			ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",apn,\""   ).append( apn ).append("\"").toString(),sOK);
                ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",authMode,\"none\"" ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",alphabet,\"1\""  ).toString(),sOK);
    		// The DNS servers are fixed here; of the connection settings, only the APN comes from
    		// setParam.
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",dns1,\"8.8.8.8\""  ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",dns2,\"\""  ).toString(),sOK);
//             Set up the FTP service profile
    		ATsend( new StringBuffer("at^siss=").append( m_servId ).append( ",srvType,ftp").toString(),sOK);
    		ATsend( new StringBuffer("at^siss=").append( m_servId ).append( ",conId,").append( m_conIndex ).toString(),sOK);
   			ATsend( new StringBuffer("AT^siss=").append( m_servId ).append( ",alphabet,\"1\"").toString(),sOK);
    		ATsend( new StringBuffer("at^siss=").append( m_servId ).append( ",address,\"").append( conStr ).append( "\"").toString(),sOK);
    		
    		// tryOpen-- < 0 first holds when tryOpen is already -1, so AT^SISO gets five attempts
    		// with 10 s pauses between them before the last error is rethrown.
    		int tryOpen = 3;
    		
    		while(true){
                        try{	
		    		// Open the FTP connection 
		    		ATsend( new StringBuffer( "AT^SISO=").append( m_servId ).toString(),sOK);
                        }catch(Exception e){
                         if (tryOpen-- < 0) throw e;
                         Thread.sleep(10000);
                         continue;
                        }
                        break;
                    }
		   			
		    		OutputStream outStream = null;
		    		
		//            Write the data to be sent toward the FTP server  
		    		boolean eof = false;
		    		int beginIndex = 0;
		    		int endIndex = 0;
		    		// The body goes out in pieces of at most 1492 characters. Example: 3000
		    		// characters are sent as 1492, 1492 and 16; an empty body sends one
		    		// zero-length piece.
		    		int maxPackLen = 1492; 
		    		String tmp;
		    		int iteration = 1;
		            
		    		
		        	while ( ! eof ){
		                          endIndex = beginIndex+maxPackLen;
		                          if (endIndex > body.length() ){
		                                  endIndex = body.length();
		                          }
		                          tmp = body.substring( beginIndex,endIndex );
		
		                          int trySend =3;
		                          
		                          while ( true){
                                                      try{
		                	          	// Each piece is announced with AT^SISW, and the reply must
		                	          	// echo the same service id and length before the bytes
		                	          	// follow. This step has the same five-attempt rule, with 5
		                	          	// s pauses.
		                	          	ATsend( new StringBuffer( "AT^SISW=").append( m_servId ).append( ", ").append(  tmp.length() ).toString(),
		                	              	   new StringBuffer( "^SISW: ").append( m_servId ).append( ", ").append( tmp.length() ).toString());
		                              }catch(Exception e){
		                            	  if (trySend -- < 0) throw e;
		                            	  Thread.sleep(5*1000);
		                            	  continue;
		                              }
		                              break;
		                          }
		                          // The data stream is fetched once, after the first announcement,
		                          // and reused for every later piece.
		                          if(outStream==null){
		                        	  outStream = AT.getDataOutputStream();
		                          }
		                          logger.ToLog( new StringBuffer("Write data part ")
		                				  .append( iteration++ )
		                				  .append( " :")
		                				  .append( tmp ).toString(),LogLevel.DEBUG);
		                          outStream.write(  tmp.getBytes() );
		                          if ( endIndex  < body.length() )
		                          {
		                                  beginIndex = endIndex ;
		                          }
		                          else
		                          {
	                                  break;
		                          }
		        	}
		        	// Tell the modem that there isno more data to send towards the FTP server 
		    		ATsend( new StringBuffer("AT^SISW=").append( m_servId ).append(",0,1").toString(),sOK);
		    		Thread.sleep(5*1000);
		       		
		    		 // AT.send is called directly, so any reply is accepted; the reply is kept for
		    		 // the success check made after the session is closed.
		    		 String state = AT.send( new StringBuffer("AT^SISI=").append( m_servId ).append( "\r\n" ).toString() );
		            
		    		 if (logger!=null) logger.ToLog( new StringBuffer("Message state = ").append( state ).toString(),LogLevel.MSG);
		                           
		    		 // The session is closed before the result is logged. Success is judged by the
		    		 // service state 6 in the AT^SISI reply, as for email.
		    		 ATsend( new StringBuffer( "AT^SISC=").append( m_servId ).toString(),sOK);
		    		 // With service id 9, the check looks for ^SISI: 9,6, in the reply.
		    		 boolean sent = state.indexOf("^SISI: " + m_servId + ",6,") >= 0;
		    		 
		    	    if (logger!=null){
		    	        if (sent)
		    	        {
		    	            logger.ToLog("File has been sent.", LogLevel.MSG);
		    	        }
		    	        else
		    	        {
		    	        	logger.ToLog("ERROR while sending ftp file."	, LogLevel.MSG);
		    	        }
		    	    }
    		// Returns 0 on success and -1 on any other state.
    		return sent ? 0 : -1;
    	}catch (Exception e){
	        // Every failed step ends here. The session is closed with an unchecked AT^SISC and a 1
	        // s pause, errors while closing are only printed, and the result is -1.
	        if (logger!=null){
    		    logger.ToLog( new StringBuffer("Error send file: ")
    		    		      .append(e.getMessage() ).toString(),LogLevel.MSG);
	        }
		    e.printStackTrace();
		    try{
		        if (logger!=null) logger.ToLog( "\rClose session ..." , LogLevel.MSG);
		        AT.send( new StringBuffer("AT^SISC=").append( m_servId ).append( "\r").toString());
		        Thread.sleep(1000);
		    }catch(Exception e2){
		     e2.printStackTrace();
		    }
		    return -1;
    	}
    
    }   
    
    /**
     * Only clears isConnected and releases the AT channel; it sends no close command for the
     * service profile, and AT keeps its reference.
     */
    public void Close()
    {
        try
        {
            isConnected = false;
            if (AT != null) AT.release();
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Keys are matched case-sensitively, with apn accepted in either case, and a repeated key
     * overwrites the earlier value. Unknown keys are ignored, including the dns1, dns2 and address
     * keys set by selectSIM_SetDefParam.
     */
    public void setParam(String ParamName, String Val)
    {
        if (ParamName.compareTo("FTP_LOC") == 0)
        {
            location  = Val;
        }
        else
        if (ParamName.compareTo("FTP_USER") == 0)
        {
            user  = Val;
        }
        else
        if (ParamName.compareTo("FTP_PAS") == 0)
        {
            pass  = Val;
        }
        else
            if (ParamName.compareTo("FTP_SERV") == 0)
            {
            	server  = Val;
            }
        	else
        if (ParamName.compareTo("APN") == 0 || ParamName.compareTo("apn") == 0)
        {
        	apn  = Val;
        }else
        if (ParamName.compareTo("smBody") == 0)
        {
        	body  = Val;
        }
        
    }    
    
    

    /**
     * Returns 0 without touching the modem, since all link setup happens inside Send.
     */
    public int Open()
    {
        return 0;
    }

}
