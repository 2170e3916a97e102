/*
 * Opens a GPRS connection on the modem's connection profile 0, using settings kept in a string
 * table. The constructor fills in defaults and creates the AT channel. selectSIM_SetDefParam can
 * replace the defaults by operator, and setParam can override any key before Open turns the table
 * into profile commands and activates the profile. isConnected then asks the modem for the live
 * state, and Close sends a service close and releases the channel.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.util.Hashtable;

public class GPRS extends Connect {
	/**
	 * Open reads user, passwd, apn, authMode, dns1 and dns2 from this table; other keys, such as
	 * address, are stored but not read there.
	 */
	private Hashtable m_pars = null;
	/**
	 * The service profile that Close shuts down; Open works only on connection profile 0.
	 */
	private int m_servId = 9;
	private String sOK = "OK";
	
	/**
	 * The defaults are stored before AT exists. If ATCommand creation fails, AT stays null and
	 * Open fails into its catch and returns -1.
	 */
	public GPRS(Logger _logger){
		super();

		logger = _logger;
		m_pars = new Hashtable(); 
		setParam("conType" ,"GPRS0");
		setParam("apn" ,"www.umc.ua");
		setParam("user"    ,""); 
		setParam("passwd" ,"");
		setParam("authMode" ,"none");
		setParam("alphabet"  ,"1");
		setParam("dns1" ,"8.8.8.8");
		setParam("dns2" ,"8.8.4.4");
		
		try 
		{
    		AT = new ATCommand(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Unlike the base method, no SIM is selected first; the operator code alone picks the values,
	 * and an unknown code leaves the table as it is.
	 */
	public void selectSIM_SetDefParam(byte sim) throws Exception {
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
        	setParam("address","relay.kyivstar.net");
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
	/**
	 * Hashtable.put rejects null keys and values, so a null Val throws NullPointerException.
	 */
	public void setParam(String ParamName, String Val) {
		m_pars.put(ParamName,Val);
	}

	/**
	 * AT is released even when the close command fails, because the catch releases it too; AT is
	 * not set to null.
	 */
	public void Close() {
		try
        {
	    	isConnected = false;
	    	ATsend( new StringBuffer("AT^SISC=").append( m_servId ).toString(),sOK);
	    	if (AT != null) AT.release();
	    	
        } catch (Exception e){
        	e.printStackTrace();
        	if (AT != null) AT.release();
        }
	}

	/**
	 * Sets isConnected and returns 0 only after AT^SICO succeeds; any failure logs the error,
	 * returns -1 and leaves isConnected false.
	 */
	public int Open() {
    	int m_conIndex = 0;
    	isConnected = false;
		try
    	{
    	    AT.send( "ATE0V1\r");
    		ATsend( "at^scfg=tcp/withurcs,off"  ,sOK );
    		// conType and alphabet are fixed here whatever the table holds for them, and a missing
    		// key is written as null inside the quotes.
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",conType,GPRS0"                       ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",user,\"").append(m_pars.get("user" )).append("\"").toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",passwd,\"").append(m_pars.get( "passwd")).append( "\"").toString(),sOK);
   			ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",apn,\"").append( m_pars.get("apn")).append("\"").toString(),sOK);
            ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",authMode,\"").append( m_pars.get("authMode")).append("\"").toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",alphabet,\"1\""  ).toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",dns1,\"").append( m_pars.get("dns1")).append( "\"").toString(),sOK);
    		ATsend( new StringBuffer("AT^SICS=").append( m_conIndex ).append( ",dns2,\"").append(m_pars.get( "dns2")).append( "\"").toString(),sOK);
    		
    		int tryOpen = 3;
   		
    		while(true){
    		    try{	    		
                    // Open the GPRS connection 
    		        ATsend( new StringBuffer( "AT^SICO=").append( m_conIndex ).toString(),sOK);
    		        break;
    		    }catch(Exception e){
    		        // AT^SICO gets five attempts in all, 10 s apart, before the error is rethrown.
    		        if (tryOpen-- < 0) throw e;
    		        Thread.sleep(10000);
    		    }
    		}
    		
			logger.ToLog( "GPRS connection opened" , LogLevel.MSG);
			isConnected = true;
	    	return 0;   
    	}catch (Exception e){
		    logger.ToLog( new StringBuffer("Error open gprs connection: ").append(e.getMessage()).toString(),LogLevel.MSG);
		    e.printStackTrace();
		    return -1;
    	}
	}
	
    /**
     * Queries the modem on every call and logs an error each time the link is down; an exception
     * keeps the last known value.
     */
    public boolean isConnected(){
        try{
            if (AT != null) isConnected = AT.getCONN();
            if (!isConnected) logger.ToLog("Broken GPRS connection!", LogLevel.ERROR);
        }catch(Exception e){}
        return isConnected;
    }

}
