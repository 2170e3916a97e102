/*
 * Boots a MIDlet that schedules tasks read from the device database and runs them in a loop. The
 * constructor loads the task list and the idTask=0 parameters into the static tasks and config,
 * writes any missing defaults, and pushes settings to the modem through AT commands. startApp then
 * runs init, which loops until the license and clock are accepted, and then alternates a
 * serial-port menu prompt with MainCycle. MainCycle hands each due task to TaskRunner. The shared
 * statics (config, logger, CirleDelay, DefaultPort) must be filled by the constructor before
 * startApp reads them.
 */
package jaldeLia;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.connects.NTP;
import jaldeLia.connects.SerialPort;
import jaldeLia.db.DBTable;
import jaldeLia.db.DBUtils;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;
import jaldeLia.tasks.Task;
import jaldeLia.tasks.TaskRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class EnergoProTC65 extends MIDlet   
{
	/**
	 * Set when the menu asks to quit or the main loop throws; once set, the loop in startApp ends
	 * and destroyApp runs.
	 */
	boolean terminated = false;
	
	/**
	 * Milliseconds the menu prompt waits on every cycle after the first. It starts at 120000 (2
	 * min), is written as the MENU_WAIT default, and SetConfig overwrites it from config.
	 */
	private static long CirleDelay = 120000;
	public static Logger logger = new Logger();
	public static Vector tasks;
	public static Hashtable config;
	
	public static String VERS;
	public static String NAME;
	
	public static int LicenseType = 0;
	public static int LicenseMCount = 5;
	
	/**
	 * Serial interface number, used both to open SerialPort and to build the "ASC" name sent in
	 * the Userware/Stdout AT command.
	 */
	public static int DefaultPort = 0;
	
    public EnergoProTC65() 
    {
    	setVers(getAppProperty("MIDlet-Version"));
    	setName(getAppProperty("MIDlet-Name"));
    	
    	//заполняем 
    	tasks = DBTable.ReadToVector(new t_task(), null, null);
    	// Config holds only rows with idTask=0, which are the global settings rather than per-task
    	// parameters.
    	config = t_taskParam.VectorToHt(DBTable.ReadToVector(new t_taskParam(), "idTask=0", null));
    	// CheckConfig writes missing defaults to the database but not to the in-memory table, so
    	// config is read again so that SetConfig sees them.
    	if (!CheckConfig())
    		config = t_taskParam.VectorToHt(DBTable.ReadToVector(new t_taskParam(), "idTask=0", null));
    	SetConfig();
    	
    	//Convert metering points from old format to new                         
    	DBUtils.ConvertOldMeters();
    	    	
    	//Start
    	logger.ToLog("------------------------------", LogLevel.MSG);
    	logger.ToLog(NAME + " vers " + VERS, LogLevel.MSG);
    	logger.ToLog("------------------------------", LogLevel.MSG);
    }

    private static void setVers(String v)
    {
    	VERS = v;
    }

    private static void setName(String v)
    {
    	NAME = v;
    }

    /**
     * Adds a database row for each missing key and returns false if any was added. TASK_LIFE is
     * applied to Task.lifeTime only when already present; a freshly added default leaves lifeTime
     * unchanged until the next start.
     */
    public static boolean CheckConfig()
    {
    	//Defaults
    	boolean result = true;
    	if (config.get("CONF_PASWD") == null)
    	{
    		AddParam("CONF_PASWD", "111111");
    		result = false;
    	}
    	if (config.get("MENU_WAIT") == null)
    	{
    		AddParam("MENU_WAIT", String.valueOf(CirleDelay));
    		result = false;
    	}
    	if (config.get("ROOT_PASWD") == null)
    	{
    		AddParam("ROOT_PASWD", "1111");
    		result = false;
    	}
    	if (config.get("USER_PASWD") == null)
    	{
    		AddParam("USER_PASWD", "11");
    		result = false;
    	}
    	if (config.get("REBOOT_TM") == null)
    	{
    		AddParam("REBOOT_TM", "86340");
    		result = false;
    	}
		if (config.get("LOG_LEVEL") == null)
    	{
    		AddParam("LOG_LEVEL", "3");
    		result = false;
    	}
		if (config.get("USE_SYNC") == null)
    	{
    		AddParam("USE_SYNC", "0");
    		result = false;
    	}
		if (config.get("SYNC_APN") == null)
    	{
    		AddParam("SYNC_APN", "www.umc.ua");
    		result = false;
    	}
		if (config.get("SYNC_IP") == null)
    	{
    		AddParam("SYNC_IP", "62.149.0.30");
    		result = false;
    	}
		if (config.get("METER_SYNC") == null)
    	{
    		AddParam("METER_SYNC", "0");
    		result = false;
    	}
		if (config.get("TASK_LIFE") == null)
    	{
    		AddParam("TASK_LIFE", "0");
    		result = false;
    	}
    	else
    		Task.lifeTime = Integer.parseInt(config.get("TASK_LIFE").toString());
    	return result;
    }

    //t_taskParam set
    public static void AddParam(String name, String value)
    {
		// The leading "0" in the fields puts the row under idTask=0, the same filter the
		// constructor uses to read config.
		t_taskParam tp = new t_taskParam();
		tp.SetFields(new String[]{"0",name, value});
		DBTable.openTable(tp.toString());
		try {
			DBTable.addRecord(tp.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		DBTable.closeTable();
    }
    
    /**
     * Returns true when the clock can be trusted. With USE_SYNC=1 and a successful NTP Open
     * (return 0), the modem time is set and logs are cleaned. Otherwise it returns true only if
     * METER_SYNC=1. A failed SetTime returns false even when METER_SYNC is on.
     */
    private boolean TrySync()
    {
    	if (config.get("USE_SYNC").toString().compareTo("1") == 0)
    	{
			 NTP ntp = new NTP(config.get("SYNC_IP").toString(), 
			 						config.get("SYNC_APN").toString(), logger);
			 if (ntp.Open() == 0)
			 {
				 logger.ToLog("New date time:" + Utils.DateToStr(ntp.CorrectDate), LogLevel.MSG);
				 
				if (!ATUtils.SetTime(new Date(ntp.CorrectDate), logger)) 
					return false;
				 
				logger.ToLog("System time changed to " + 
								Utils.DateToStr(Utils.Now(), "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
				
				logger.CleanLogs();
				return true;
			 }
    	}
    	if (config.get("METER_SYNC").toString().compareTo("1")== 0)
    		return true;
    	return false;
    }

    private boolean init()
    {
    	try
    	{
    		logger.ToLog("Init", LogLevel.DEBUG);
    		ATUtils.GetSimIds(logger);

    		Crypt coder = new Crypt();
    		
    		//Checking the date / time
    		do
    		{
   			    // The calendar is taken before checking the license, so a time entered below
   			    // affects the year test only on the next pass of the loop.
   			    Calendar c = Calendar.getInstance();
  		        c.setTime(new Date(Utils.Now()));
   
    			{
                    int rez = coder.checkLicense();
             			        
                    switch(rez)
                    {
                     case 0:
                    	 // Code 0 accepts the license, but a clock whose year is below the
                    	 // threshold must be rescued by TrySync or by LicenseType; if neither
                    	 // helps, init fails.
                    	 if (c.get(Calendar.YEAR) >= 2011 || TrySync() || LicenseType <= 17)
                    		 return true;
                    	   logger.ToLog("ERROR: Incorrect Date on device!",  LogLevel.ERROR);
                    	 return false;
                       
                     case 1:
           	             logger.ToLog("ERROR: License file not exists",  LogLevel.ERROR);
                         break;
                         
                     case 2:
          	             logger.ToLog("ERROR: License file is corrupted", LogLevel.ERROR);
                         break;
                         
                     case 3:
         	             logger.ToLog("ERROR: Term license has expired ...", LogLevel.ERROR);
                         break;
                         
                     case 4:
        	             logger.ToLog("ERROR: Meter limit exceeded", LogLevel.ERROR);
                         break;
                         
                     default:
                    	 logger.ToLog("ERROR: License file error", LogLevel.ERROR);
                         break;
                    }				
 		        
			        // Only a clock below the threshold year asks for manual time entry; if parsing
			        // or the AT command fails, continue restarts the loop and checks the license
			        // again.
			        if( c.get(Calendar.YEAR) < 2011)
			        try
			        {    
	   		            logger.ToLog("Enter correct time (dd/mm/yyyy HH:MM:SS):", LogLevel.MSG);

	   		            SerialPort rs232 = new SerialPort((byte)DefaultPort, 115200);
	    			    
	    				String dateStr = rs232.ReadWithEcho(300000);
	    				rs232.WriteLn("");
	    				
	    				rs232.Close();
	    					
	    				Date dt = Utils.StrToDate(dateStr);
	    					
	    				if (!ATUtils.SetTime(dt, logger)) 
	    					throw new Exception("AT-command error");
						
	  				    logger.ToLog("System time changed to " + 
								Utils.DateToStr(Utils.Now(), "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
			        }
			        catch (Exception e)
			        {
			        	logger.ToLog("Set time error - " + e, LogLevel.ERROR);
			        	continue;
			        }

	    			{
		   				// A second port session, opened after any time prompt has closed its own,
		   				// shows the client key in hex and reads a license key, waiting up to
		   				// 300000 ms.
		   				SerialPort rs232 = new SerialPort((byte)DefaultPort, 115200);
	
	    				rs232.WriteLn("Client key : " + (new String(coder.bytesToHex(coder.getKey().getBytes()))));
	    				rs232.WriteLn("Enter license key:");
	    				
	    				String key = rs232.ReadWithEcho(300000);
	    				
	    				rs232.WriteLn("");
	    				rs232.Close();
	    			
	    				// An accepted key does not return here; the do-while repeats and
	    				// checkLicense decides again. A rejected key ends init with false.
	    				if (!coder.setLicense(key))
	    				{
	    					logger.ToLog("ERROR: Entered the wrong key", LogLevel.ERROR);
	    					return false;
	    				}
	    			}
    			}
    		} while (true);
    	}
    	catch (Exception e) 
		{
			e.printStackTrace();
			logger.ToLog("ERROR: Check license file error",  LogLevel.ERROR);
			return false;
		}
    }
    
   /**
    * Errors in the first block keep the earlier CirleDelay and log level. Errors in the second
    * block stop the remaining AT commands, but release the ATCommand so the channel is not left
    * held.
    */
   private void SetConfig()
   {
	   try
	   {
		   long delay = Long.parseLong(config.get("MENU_WAIT").toString());
		   logger.ToLog("Parameter 'MENU_WAIT' = " + delay, LogLevel.DEBUG);
		   CirleDelay = delay;
		   
		   byte logLevel = Byte.parseByte(config.get("LOG_LEVEL").toString());
		   logger.ToLog("Parameter 'LOG_LEVEL' = " + logLevel, LogLevel.DEBUG);
		   logger.setMaxLevel(logLevel);
	   }
	   catch (Exception e)
	   {
		   logger.ToLog("Get config from db files error - " + e, LogLevel.ERROR);
	   }
	   
	   ATCommand atCommand = null;
	   try
	   {
       atCommand = new ATCommand(false);

		 String sPeriod = config.get("REBOOT_TM").toString();
		 int iPeriod = Integer.parseInt(sPeriod);
		 String sfPeriod = Utils.DateToStr(iPeriod, "HHH:MM:SS");
  					 
				 // AT+IPR fixes the modem baud rate to the 115200 that every SerialPort here opens
				 // with, and ATE1V1 turns on echo and verbose result codes.
				 logger.ToLog(atCommand.send("AT+IPR=115200\r"), LogLevel.DEBUG);
				 logger.ToLog(atCommand.send("ATE1V1\r"),  LogLevel.DEBUG);
						  
				 //Set rs232 as out debug
        logger.ToLog(atCommand.send("AT^SCFG=\"Userware/Stdout\",\"ASC" + DefaultPort + "\"\r"), LogLevel.DEBUG);
				 
				 //Reboot
				 logger.ToLog("Parameter 'REBOOT_TM' = " + sfPeriod, LogLevel.DEBUG);
				 // The existing comment says this reboots; REBOOT_TM is formatted by
				 // Utils.DateToStr and passed as the AutoExec period for the AT+CFUN=0,1 command.
				 logger.ToLog(atCommand.send("AT^SCFG=\"AutoExec\",1,1,2,5,\"AT+CFUN=0,1\",\"" + sfPeriod + "\"\r"),LogLevel.DEBUG);

				 //Disabling TCP URCs
				 logger.ToLog(atCommand.send("at^scfg=tcp/withurcs,off\r"),LogLevel.DEBUG);

		 logger.ToLog(atCommand.send("at\\q1\r"),LogLevel.DEBUG);
					 
         atCommand.release();
			  atCommand = null;
	   }
	   catch (Exception e)
	   {
		   logger.ToLog("Set config error - " + e, LogLevel.ERROR);
		   if (atCommand != null) atCommand.release();
	   }
   }
  
  public void startApp() throws MIDletStateChangeException
  {
	  if (!init())
	  {
		  destroyApp(true);
		  return;
	  }

	  logger.ToLog("Starting task manager", LogLevel.MSG);
    	
	  // The first menu prompt waits 60000 ms; later cycles wait CirleDelay.
	  int readtm = 60000;
	  while (!terminated) 
	  {
		  try
		  {
			  if (readtm > 0)
			  {
				  System.out.println("If you want to enter menu, press \"m\" key...");
				  SerialPort port = null;
				  try
				  {
					  port = new SerialPort((byte)DefaultPort, 115200);
					  String s = port.ReadStr(readtm, 1);
					  // Only input whose first character is 'm' opens the menu, and only a
					  // MainMenu result of 1 ends the program; any other result falls through to
					  // MainCycle.
					  if ((s != null) && (s.length() > 0) && (s.charAt(0) == 'm') &&
						  (Menu.MainMenu(port, true, config, logger) == 1))
					  {
						  terminated = true;
						  break;
					  }
				  }
				  catch (Exception ex)
				  {
					  logger.ToLog("Menu error - " + ex, LogLevel.ERROR);
				  }
				  finally
				  {
					  // The port is closed before MainCycle, so the tasks run with the serial port
					  // released.
					  if (port != null)
						  port.Close();
				  }
			  }
			  
			  MainCycle();
		  	
			  readtm = (int)CirleDelay;
			  if (!terminated)
				  Thread.sleep(3000);
		  }
		  catch(Exception eee)
		  {
			  eee.printStackTrace();
			  logger.ToLog("Main cycle exception!\r\n" + eee, LogLevel.ERROR);
			  terminated = true;
		  }
	  }
	  destroyApp(true);
  }

  void MainCycle() throws InterruptedException
  {
	  if (tasks == null || tasks.size() == 0)
		  return;
    	    	        	
	  // The size is read again on each pass, and the loop also stops if tasks turns null.
	  for (int i = 0; tasks != null && i < tasks.size(); i++)
	  {
		  final t_task db_t = (t_task) tasks.elementAt(i);
		  // Period is in milliseconds here; for example 3600000/1000/60 logs as 60 min.
		  logger.ToLog(	"Checking task id_" + db_t.idTask +  ". "+
				  		"Last exec = [" + db_t.lastExec + "], " +
				  		"Period = " + db_t.period/1000/60 + " min", 
					  	LogLevel.DEBUG);
		  // TimeToRun gets the whole list as well as the task, so whether a task is due can depend
		  // on the others.
		  if (Task.TimeToRun(db_t, tasks))
		  {
			  logger.ToLog(	"Executing task id_" + db_t.idTask +  ". ", LogLevel.MSG);
			  logger.ToLog(	"Last exec = [" + db_t.lastExec + "], " +
			  				"Period = " + db_t.period/1000/60 + " min, " + 
			  				"stopTime = " + db_t.stopTime + ", " + 
			  				"startTime = " + db_t.startTime, LogLevel.DEBUG);
			  
			  //Run task
			  TaskRunner.RunTask(db_t, logger);
		  }
	  }
  }

  public void pauseApp() 
  {
  }

  /**
   * Reached both from a failed init and from the end of the main loop; notifyDestroyed tells the
   * platform that the MIDlet has ended.
   */
  public void destroyApp(boolean cond) 
  {
	  logger.ToLog("Program close", LogLevel.MSG);
	  notifyDestroyed();
  }

}
