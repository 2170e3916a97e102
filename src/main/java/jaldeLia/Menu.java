/*
 * Implements the device's text-menu console over a SerialPort, plus a line-based protocol for
 * exchanging database table files. MainMenu first calls Login, which maps the typed password to a
 * role code: 2 for root, 1 for user, 3 for config, or -1 after three failures. Role 3 is routed to
 * RemoteConfig; the other roles get the numbered menu, and CheckAdmin hides and refuses the
 * admin-only items. Table edits and uploaded tables end in CommitChanges, which reloads the shared
 * EnergoProTC65.config, EnergoProTC65.tasks and the logger level from the database, so edits take
 * effect without a restart.
 */
package jaldeLia;

import zalleRia.ATCommand;
import zalleRia.ATUtils;
import zalleRia.CommonFileConnection;

import jaldeLia.connects.SerialPort;
import jaldeLia.db.DBTable;
import jaldeLia.db.TableRecord;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;
import jaldeLia.tasks.MeterRequest;
import jaldeLia.tasks.TaskRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Menu {

	/**
	 * Only role code 2 (the root password in Login) passes; user (1) is refused. With msg false it
	 * is used just to decide whether to print an admin-only menu line.
	 */
	private static boolean CheckAdmin(SerialPort port, boolean msg, int userId) {
		boolean result = false;
		if ( userId == 2 ) result = true;
		else {
			if (msg) port.WriteLn("Access denied!");
			result = false;
		}
		return result;
	}

	// Синхронизация изменений в БД с глобальными параметрами
	private static void CommitChanges(String table){
		byte logLevel;
		// For t_taskParam, the global config is rebuilt from the idTask=0 rows; when CheckConfig
		// returns false those rows are read a second time.
		if (table.compareTo("t_taskParam")==0){
			EnergoProTC65.config = t_taskParam.VectorToHt( DBTable.ReadToVector(new t_taskParam(), "idTask=0", null) );
			if (! EnergoProTC65.CheckConfig()){
				EnergoProTC65.config = t_taskParam.VectorToHt( DBTable.ReadToVector(new t_taskParam(), "idTask=0", null) );
			}
		}
		// Any other table name, including the per-meter data tables, only reapplies the log level
		// below.
		if (table.compareTo("t_task")==0){
			EnergoProTC65.tasks = DBTable.ReadToVector(new t_task(), null, null);
		}
		// Runs for every table name; if LOG_LEVEL is absent from config, toString on the null
		// value throws.
		logLevel = Byte.parseByte(EnergoProTC65.config.get("LOG_LEVEL").toString());
		EnergoProTC65.logger.setMaxLevel(logLevel);
	}

	/**
	 * The outer loop lists the logs and picks one; the inner loop pages through it until '0'. A
	 * non-numeric entry makes parseInt throw, which the catch at the end turns into leaving the
	 * method.
	 */
	public static void ViewLogs(SerialPort port, int tm, Logger logger) {
		String numstr;
		String recs;
		int[] currentPage;
		byte[] page; // buffer for a log page
		int curLogNum = 0; // Current log number in list
		int realLenth; // Received bytes count, if 0 - end of pages;
		Vector logs; // Array of names of log-files

		try {
			logs = logger.LogsList();
			for (;;){
				port.WriteLn("");
				port.WriteLn("Existing logs list:");
				for (int i=0; i< logs.size(); i++){
					port.WriteLn( (i+1)+" - "+ logs.elementAt(i).toString() );
				}
				port.WriteLn("0 - exit");
				port.WriteLn("clean - delete all log files");
				port.WriteLn("Enter log number to preview or 0 for exit:");
				// "clean" passes -1 to CleanLogs and goes straight back to the caller without
				// listing again.
				numstr = port.ReadWithEcho(tm);
				if (numstr.compareTo("clean") == 0){
					logger.CleanLogs(-1);
					return; // выходим на пред. уровень меню
				}
				else
					curLogNum = Integer.parseInt(numstr);
				port.WriteLn("");
				// Any number outside 1..logs.size(), including 0, leaves the viewer; entry 3
				// selects logs.elementAt(2).
				if ( curLogNum <= 0 || curLogNum > logs.size()){
					return; // выходим на пред. уровень меню
				}
				String selected = logs.elementAt(curLogNum-1).toString(); // Selected log name
				// The page index is passed as a one-element array so GetLog can change it, and the
				// header printed afterwards reads it back from the array. Setting it to -1 is the
				// request for the last page.
				currentPage = new int[1];
				currentPage[0] = 0;
				page = new byte[6000];
				realLenth = 0;
				port.WriteLn("");
				port.WriteLn("Preview log menu ["+selected+"]");
				port.WriteLn("1 - First page");
				port.WriteLn("2 - Last page");
				port.WriteLn("g - Page num");
				port.WriteLn("space - Next page");
				port.WriteLn("backspace - Previos page");
				port.WriteLn("0 - Exit menu");
				port.WriteLn("");
				for (;;) {
					recs = port.ReadStr(tm, 1);
					if (recs == null || recs.length() == 0)	continue;
					if (recs.charAt(0) == '0') break;
					switch (recs.charAt(0)) {
					case '1': // go to the first page
						currentPage[0] = 0;
						break;
					case '2': // go to the last page
						currentPage[0] = -1;
						break;
					case '\b': // go to the previos page
						if (currentPage[0] > 0) currentPage[0]--;
						break;
					case ' ': // go to the next page
						// realLenth starts at 0 for each selected log, so space does nothing until
						// a page has returned bytes; it also stops advancing once a read comes
						// back empty.
						if (realLenth > 0) currentPage[0]++;
						break;
					case 'g': // go to the defined page
						port.WriteLn("Enter page number:");
						numstr = port.ReadWithEcho(tm);
						// Pages are shown 1-based but stored 0-based: entering 5 sets index 4.
						currentPage[0] = Integer.parseInt(numstr)-1;
						break;
					default:
						continue;
					}
					// Reached only for the recognised keys; unknown keys hit "continue" and are
					// ignored without redrawing.
					realLenth = logger.GetLog(selected, page, currentPage);
					port.WriteLn("===Page #"+(currentPage[0]+1)+"===================================");
					if (realLenth > 0) port.Write(page, 0, realLenth);
					port.WriteLn("");
				}
			}
		}
		catch ( Exception e ){
			e.printStackTrace();
		}
	}

	/**
	 * Loops on an action menu for the table named by tr.Name until '0'. Leaving through '0' always
	 * ends in CommitChanges, so globals see the edits. Delete actions run at once with no
	 * confirmation prompt.
	 */
	private static void EditData(SerialPort port, TableRecord tr) {
		boolean timeToExit = false;
		String[] caps, fields;
		int recId;
		String recs, s;
		while ( !timeToExit ){
			port.WriteLn("");
			port.WriteLn("Select action:");
			port.WriteLn("1 - new record");
			port.WriteLn("2 - edit record");
			port.WriteLn("3 - delete record");
			port.WriteLn("a - delete all records");
			port.WriteLn("0 - go back");
			port.WriteLn("");
			recs = port.ReadStr(100000, 1);
			if (recs.length() > 0) {
				switch ( recs.charAt(0) ){
				case '0':
					timeToExit = true;
					break;
				case '1':
					// new record
					caps = tr.GetFieldsCaptions();
					fields = new String[caps.length];
					// Caption 0 is not prompted. The value for caption i is stored at fields[i-1],
					// so the last slot of fields stays null when SetFields is called.
					for (int i=1; i < caps.length; i++){
						port.Write(caps[i]+":");
						s = port.ReadWithEcho(60000);
						port.WriteLn("");
						fields[i-1] = s;
					}
					// The table is opened by tr.toString(), not tr.Name, and closed after the
					// attempt whether or not addRecord threw.
					if (tr.SetFields(fields)){
						DBTable.openTable(tr.toString());
						try {
							DBTable.addRecord( tr.toArray() );
							port.WriteLn("Record added");
						}
						catch (Exception e) {
							e.printStackTrace();
							port.WriteLn("Error adding record - "+e);
						}
						DBTable.closeTable();
					}
					else
						port.WriteLn("Error parsing fields values, try again");
					break;
				case '2':
					// edit record
					port.WriteLn("Enter record number:");
					s = port.ReadWithEcho(60000);
					port.WriteLn("");
					recId = 0;
					try {
						recId = Integer.parseInt(s.trim());
					}
					catch (Exception e){
						port.WriteLn("Error parsing record number");
						break;
					}
					// The record is loaded first, then overwritten field by field. The table is
					// closed in finally only when FillRecord succeeded.
					DBTable.readRecord(recId, tr, tr.Name);
					if (FillRecord(port, tr)){
						try {
							DBTable.setRecord(tr.Name, recId, tr);
						}
						catch (Exception e){
							e.printStackTrace();
						}
						finally {
							DBTable.closeTable();
						}
					}
					else
						port.WriteLn("Error parsing fields values, try again!");
					break;
				case '3':
					// delete one record
					port.WriteLn("Enter record number:");
					s = port.ReadWithEcho(60000);
					port.WriteLn("");
					recId = 0;
					try {
						recId = Integer.parseInt(s.trim());
					}
					catch (Exception e){
						port.WriteLn("Error parsing record number");
						break;
					}
					DBTable.deleteRecord(tr.Name, recId, tr);
					break;
				case 'a':
					// delete records table
					DBTable.deleteTable(tr.Name);
					break;
				}
			}
		}
		// Reached only through '0'. An exception escaping a case would skip the commit.
		CommitChanges(tr.Name);
	}

	// Get fields from user interface and fill TableRecord object
	// return true if fields parsing was successful
	private static boolean FillRecord(SerialPort port, TableRecord tr) {
		boolean end;
		StringBuffer buf;
		char c;
		String[] caps = tr.GetFieldsCaptions();
		String[] fields = new String[caps.length];
		for (int i=1; i < caps.length; i++){
			port.Write(caps[i]+":");
			end = false;
			buf = new StringBuffer();
			// Reads one character at a time until carriage return, echoing each one, the CR
			// included. Every other character, backspace included, is appended to the value as
			// received.
			while( !end ){
				c = port.ReadStr(60000, 1).charAt(0);
				if (c == '\r') end = true;
				else buf.append(c);
				port.Write(c); // echo!
			}
			port.WriteLn("");
			fields[i-1] = buf.toString();
		}
		return tr.SetFields(fields);
	}

	/**
	 * The four per-meter data tables; RunTableEditor shows them through the filtered view instead
	 * of the full dump.
	 */
	public static boolean IsDataTable(TableRecord tr) {
		if (tr instanceof d_autoread || tr instanceof d_gr || tr instanceof d_jurnal || tr instanceof d_multim) return true;
		return false;
	}

	/**
	 * Wraps raw streams in a SerialPort and delegates, so both entry points share the same login
	 * and menu.
	 */
	public static int MainMenu(InputStream is, OutputStream os, boolean mainCycle, Hashtable params, Logger logger){
		SerialPort port = new SerialPort(is, os);
		return MainMenu(port, mainCycle, params, logger);
	}

	/**
	 * Returns 2 for root, 3 for config, 1 for user, or -1 when three attempts fail or Crypt cannot
	 * be created.
	 */
	private static int Login(SerialPort port, int tm, Hashtable params){
		byte[] b;
		byte tryes = 3;
		Crypt coder;
		String inStr;
		String pass;
		Object rP, uP, cP;
		rP = params.get("ROOT_PASWD");
		uP = params.get("USER_PASWD");
		cP = params.get("CONF_PASWD");
		// A role whose password is not stored has none, so no typed text opens it. The start
		// stores the default passwords in t_taskParam.
		String confPasswd;
		String rootPasswd;
		String userPasswd;
		int ret = -1;
		// Post-decrement allows exactly three attempts. The counter shown after a miss is already
		// decremented, so the first miss reports 2 attempts left.
		while (tryes-- > 0 && ret<0) {
			port.WriteLn("");
			port.WriteLn("Enter password:");
			inStr = pass = port.ReadWithEchoStart(tm);
			while (inStr.length() < 10 ) inStr += ' ';
			try {
				coder = new Crypt();
			}
			catch (Exception e){
				e.printStackTrace();
				return ret;
			}
			coder.setPwd1();
			// The padded text is encrypted with the key set by setPwd1 and hex-encoded. That hex
			// string is what the stored parameters are compared against.
			b = coder.encrypt(inStr.getBytes());
			pass = new String(coder.bytesToHex(b));
    		if (rP == null || rP.toString().length() == 0){
    			rootPasswd = "";
    		}
    		else{
    			rootPasswd = rP.toString();
    		}
    		if (uP == null || uP.toString().length() == 0){
    			userPasswd = "";
    		}
    		else{
    			userPasswd = uP.toString();
    		}
    		if (cP == null || cP.toString().length() == 0){
    			confPasswd = "";
    		}
    		else{
    			confPasswd = cP.toString();
    		}
			port.WriteLn("");
			// Checked in order root, config, user, so if two stored values are equal the higher
			// role wins.
			if (pass.compareTo(rootPasswd)==0){
				ret = 2;
			}
			else if (pass.compareTo(confPasswd)==0){
				ret = 3;
			}
			else if (pass.compareTo(userPasswd)==0){
				ret = 1;
			}
			else{
				port.WriteLn("Wrong password! Try again. "+tryes+" attempts left");
			}
		}
		return ret;
	}

	/**
	 * Returns 1 only when 'q' is chosen, the RemoteConfig exit code for the config role, and 0
	 * otherwise; a failed login also returns 0.
	 */
	public static int MainMenu(SerialPort port, boolean mainCycle, Hashtable params, Logger logger){
		String recs;
		boolean timeToExit = false;
		int out = 0;
		int tm = 120000;
		int login = Login(port, tm, params);
		// Setting timeToExit skips the menu loop entirely, so the method falls through to return
		// 0.
		if (login < 0) {
			port.WriteLn("Menu is not available!");
			timeToExit = true;
		}
		// The config role never sees the interactive menu; its result is the exit code of the
		// remote protocol.
		if (login == 3){
			return RemoteConfig(port, mainCycle, logger);
		}
		ATCommand command;
		while ( !timeToExit ){
			port.WriteLn("-------------------------");
			port.WriteLn("EnergoProTC65 vers "+EnergoProTC65.VERS+". Main menu");
			port.WriteLn("-------------------------");
			port.WriteLn("Choose action...");
			port.WriteLn(" 1 - edit tables");
			// Admin items are hidden for the user role, and each one is checked again when chosen,
			// so typing its key still gets "Access denied!".
			if (CheckAdmin(port, false, login))	port.WriteLn(" 2 - send AT command");
			port.WriteLn(" 3 - test meter");
			port.WriteLn(" 4 - get TC65 time");
			if (CheckAdmin(port, false, login)) port.WriteLn(" 5 - set TC65 time");
			if (CheckAdmin(port, false, login)) port.WriteLn(" 6 - preview log files");
			port.WriteLn(" 7 - run task");
			port.WriteLn(" 8 - change licence");
			port.WriteLn(" 0 - exit menu");
			if (mainCycle) port.WriteLn(" q - exit program");
			port.WriteLn("-------------------------");
			recs = port.ReadStr(tm, 1);
			// An empty read, such as a timeout, leaves a nested menu (mainCycle false) but just
			// redraws the top-level one.
			if (recs.length() > 0){
				switch ( recs.charAt(0) ){
				case '0':
					timeToExit = true;
					break;
				case '1':
					// Edit tables
					RunEditor(port, login);
					break;
				case '2':
					// AT command send to modem
					if (!CheckAdmin(port, true, login)) break;
					command = null;
					try{
						port.WriteLn("Enter command:");
						command = new ATCommand(false);
						String comStr = port.ReadWithEcho(tm);
						// A carriage return is appended to the typed command, and the modem's
						// reply is written back unchanged. The ATCommand is released in finally
						// even when send throws.
						port.Write(command.send(comStr+'\r'));
					}
					catch (Exception e){
						port.WriteLn("Error executing command - "+e);
					}
					finally{
						if (command != null){
							try{
								command.release();
								command = null;
							}
							catch (Exception e){}
						}
					}
					break;
				case '3':
					// Tesing meter
					TestMeter(port, logger);
					break;
				case '4':
					// Current time
					port.WriteLn("System time is "+new Date(Utils.Now()));
					break;
				case '5':
					// Set time
					if( !CheckAdmin(port, true, login) ) break;
					try {
						port.WriteLn("Enter new time (dd/mm/yyyy HH:MM:SS):");
						String time = port.ReadWithEcho(tm);
						port.WriteLn("");
						ATUtils.SetTime(Utils.StrToDate(time), new Logger());
						port.WriteLn("");
					}
					catch (Exception e){
						port.WriteLn("Error setting time - "+e);
					}
					break;
				case '6':
					// Logs viewer
					if( !CheckAdmin(port, true, login) ) break;
					ViewLogs(port, tm, logger);
					break;
				case '7':
					// Run task
					boolean enableOutput = Logger.SysoutPrintEnable;
					try{
						port.WriteLn("Enter task id:");
						String id_str = port.ReadWithEcho(tm);
						// The id is narrowed to byte before comparison with idTask, so 257 matches
						// task 1. Only the first matching task in EnergoProTC65.tasks runs.
						int id_int = Integer.parseInt(id_str.trim());
						port.WriteLn("");
						boolean taskExecuted = false;
						if (EnergoProTC65.tasks != null){
							for (int i = 0; i < EnergoProTC65.tasks.size(); i++){
								t_task db_t = (t_task)EnergoProTC65.tasks.elementAt(i);
								if ( db_t.idTask == (byte)id_int ) {
									// Console printing is forced on while the task runs and
									// restored to its previous value in finally, even on error.
									Logger.SysoutPrintEnable = true;
									TaskRunner.RunTask(db_t, logger);
									port.WriteLn("Task executed");
									taskExecuted = true;
									break;
								}
							}
						}
						if (!taskExecuted){
							port.WriteLn("Task not found!");
						}
					}
					catch (Exception e){
						port.WriteLn("Error executing task - "+e);
					}
					finally {
						Logger.SysoutPrintEnable = enableOutput;
					}
					break;
				case '8':
					// Licence key change
					Crypt coder = new Crypt();
					// Shows the client key in hex so a license key can be issued for it. The
					// entered key is accepted only if setLicense returns true.
					port.WriteLn("Client key : "+new String(coder.bytesToHex(coder.getKey().getBytes())));
					port.WriteLn("Enter license key:");
					String key = port.ReadWithEcho(300000);
					port.WriteLn("");
					if (!coder.setLicense(key)){
						port.WriteLn("ERROR: Entered the wrong key");
					}
					else{
						port.WriteLn("Licence changed");
					}
					break;

				// Offered only when mainCycle is true, but the key is honoured either way and
				// makes MainMenu return 1.
				case 'q':
					// exit program
					timeToExit = true;
					out = 1;
					break;
				}
			}
			else if (!mainCycle){
				// if menu is runed in sub-code - then exit
				timeToExit = true;
			}
		}
		return out;
	}

	// Run Editor menu - select table to edit
	public static void RunEditor(SerialPort port, int userId) {
		String recs;
		TableRecord tr = null;
		String sn_gr, sn_au, sn_mu, sn_ju;
		boolean timeToExit = false;
		// Each pass picks a table and opens its editor. Any other key, including '4', exits. An
		// empty read keeps tr from the previous pass, so that table's editor reopens; on the first
		// pass tr is still null and nothing opens.
		while ( !timeToExit ){
			port.WriteLn("");
			port.WriteLn("Choose table to edit...");
			port.WriteLn("1 - t_task");
			port.WriteLn("2 - t_taskParam");
			port.WriteLn("3 - t_meter");
			port.WriteLn("5 - d_gr");
			port.WriteLn("6 - d_autoread");
			port.WriteLn("7 - d_jurnal");
			port.WriteLn("8 - d_multim");
			port.WriteLn("0 - exit editor");
			port.WriteLn("");
			recs = port.ReadStr(60000, 1);
			if (recs.length() > 0){
				switch ( recs.charAt(0) ){
				case '1':
					// t_task
					tr = new t_task();
					tr.Name = tr.toString();
					break;
				case '2':
					// t_taskParam
					tr = new t_taskParam();
					tr.Name = tr.toString();
					break;
				case '3':
					// t_meter
					tr = new t_meter();
					tr.Name = tr.toString();
					break;
				case '5':
					// d_gr_XXX
					tr = new d_gr();
					port.WriteLn("Enter meter sn:");
					sn_gr = port.ReadWithEcho(60000);
					// Per-meter tables are named by the record's toString, an underscore and the
					// typed serial number; serial 123 gives d_gr plus "_123".
					tr.Name = tr+"_"+sn_gr;
					port.WriteLn("");
					break;
				case '6':
					// d_autoread_XXX
					tr = new d_autoread();
					port.WriteLn("Enter meter sn:");
					sn_au = port.ReadWithEcho(60000);
					tr.Name = tr+"_"+sn_au;
					port.WriteLn("");
					break;
				case '7':
					// d_jurnal_XXX
					tr = new d_jurnal();
					port.WriteLn("Enter meter sn:");
					sn_ju = port.ReadWithEcho(60000);
					tr.Name = tr+"_"+sn_ju;
					port.WriteLn("");
					break;
				case '8':
					// d_multim_XXX
					tr = new d_multim();
					port.WriteLn("Enter meter sn:");
					sn_mu = port.ReadWithEcho(60000);
					tr.Name = tr+"_"+sn_mu;
					port.WriteLn("");
					break;
				default:
					tr = null;
					timeToExit = true;
				}
			}
			if (tr != null) RunTableEditor(port, tr, userId);
		}
	}

	// Run Table Editor menu - real editor menu - view or edit records in table
	public static void RunTableEditor(SerialPort port, TableRecord tr, int userId){
		String recs;
		boolean timeToExit = false;
		while ( !timeToExit ){
			port.WriteLn("");
			port.WriteLn("Table editor ["+tr.toString()+"]");
			port.WriteLn("1 - view table data");
			// The edit entry is shown only to root, and case '2' checks again with a message.
			if( CheckAdmin(port, false, userId) )	port.WriteLn("2 - edit table");
			port.WriteLn("0 - exit");
			port.WriteLn("");
			recs = port.ReadStr(100000, 1);
			if (recs.length() > 0){
				switch ( recs.charAt(0) ){
				case '0':
					timeToExit = true;
					break;
				case '1':
					// View
					if (IsDataTable(tr)){
						ViewDataWithFilter(port, tr);
					}
					else{
						ViewData(port, tr);
					}
					break;
				case '2':
					// Edit
					if ( CheckAdmin(port, true, userId) ) {
						// Data and configuration tables go through the same EditData; only viewing
						// differs by table kind.
						if (IsDataTable(tr)){
							EditData(port, tr);
						}
						else{
							EditData(port, tr);
						}
					}
					break;
				default:
					port.WriteLn("Unknown command");
				}
			}
		}
	}

	/**
	 * The typed text, trimmed, is passed as the filter to ReadToVector against the per-meter table
	 * tr.Name.
	 */
	private static void ViewDataWithFilter(SerialPort port, TableRecord tr){
		Vector v;
		String filter;
		port.WriteLn("Enter filter str:");
		filter = port.ReadWithEcho(60000);
		port.WriteLn("");
		try {
			v = DBTable.ReadToVector(tr, filter.trim(), tr.Name);
			VectorToPort(v, tr, port);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads with null filter and table arguments, so every record is listed.
	 */
	private static void ViewData(SerialPort port, TableRecord tr){
		Vector v;
		try {
			v = DBTable.ReadToVector(tr, null, null);
			VectorToPort(v, tr, port);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Prints a fixed-width grid: each cell is padded with spaces to 11 characters and followed by
	 * " | ", and the separator has 15 dashes per caption. Longer values are printed whole and push
	 * later columns right.
	 */
	private static void VectorToPort(Vector v, TableRecord tr, SerialPort port){
		Enumeration e = v.elements();
		String[] caps = tr.GetFieldsCaptions();
		// Its length of 11 sets the column width; changing it changes both the padding and the
		// separator width.
		char[] emptyStr = "           ".toCharArray();
		StringBuffer buf;
		StringBuffer separator = new StringBuffer();
		for (int i = 0; i < caps.length; i++){
			for (int j = 0; j < emptyStr.length+4; j++){
				separator.append('-');
			}
		}
		port.WriteLn(separator.toString());
		for (int i = 0; i < caps.length; i++){
			buf = new StringBuffer(caps[i]);
			// Appends only the missing spaces: a 3-character value gets 8, giving 11.
			if (buf.length() < emptyStr.length) buf.append(emptyStr, 0, emptyStr.length-buf.length());
			port.Write(buf+" | ");
		}
		port.WriteLn("");
		port.WriteLn(separator.toString());
		while (e.hasMoreElements()){
			TableRecord next = (TableRecord)e.nextElement();
			String[] fields = next.GetFields();
			for (int i = 0; i < fields.length; i++){
				buf = new StringBuffer(fields[i]);
				if (buf.length() < emptyStr.length) buf.append(emptyStr, 0, emptyStr.length-buf.length());
				port.Write(buf+" | ");
			}
			port.WriteLn("");
		}
		port.WriteLn(separator.toString());
	}

	/**
	 * Runs the config-role protocol: one command line per read, with "#GETTAB#name" sending a
	 * table file and "#SETTAB#name" receiving one. An empty or timed-out line, or "#EXIT#",
	 * returns 0. "#CLOSE#" returns 1, which MainMenu hands to its caller as the same code as 'q'.
	 * Lines matching none of these are ignored.
	 */
	private static int RemoteConfig(SerialPort port, boolean mainCycle, Logger logger) {
		int exitcode = 0;
		int tm = 20000;
		String getstr = "#GETTAB#";
		String setstr = "#SETTAB#";
		String exitstr = "#EXIT#";
		String closestr = "#CLOSE#";
		String command = null;
		String gettab;
		String settab;
		port.WriteLn(EnergoProTC65.VERS+">>");
		// Logger console printing is off for the whole session. At the end it is set to true
		// rather than restored to its earlier value.
		Logger.SysoutPrintEnable = false;
		while (true){
			logger.ToLog("Reading command...", LogLevel.DEBUG);
			command = port.ReadLine(tm);
			if (command == null || command.length() == 0 || command.compareTo(exitstr) == 0) {
				break;
			}
			else if (command.compareTo(closestr) == 0) {
				exitcode = 1;
				break;
			}
			logger.ToLog("Command=" + command, LogLevel.DEBUG);
			if (command.startsWith(getstr) == true) {
				/*
				 #GETTAB#t_CFG
				 */
				gettab = command.substring(getstr.length());
				logger.ToLog("getting table - "+gettab, LogLevel.DEBUG);
				WriteTable(gettab, port, logger, tm);
				logger.ToLog("Done", LogLevel.DEBUG);
			}
			else if (command.startsWith(setstr) == true) {
				/*
				 #SETTAB#
				 #
				 + size
				 + data
				 + crc
				 */
				settab = command.substring(getstr.length());
				// The table name is whatever follows the 8-character prefix, used directly as a
				// file name under the db folder.
				logger.ToLog("Setting table - "+settab, LogLevel.DEBUG);
				ReadTable(settab, port, logger, tm);
				logger.ToLog("Done", LogLevel.DEBUG);
			}
		}
		Logger.SysoutPrintEnable = true;
		return exitcode;
	}

	/**
	 * Sends a frame of a 4-byte length, the file bytes, then 2 more bytes from crc. On a missing
	 * file or open error the length is 0 and only the 4 plus 2 bytes go out, so the reader can
	 * always parse the frame.
	 */
	private static void WriteTable(String gettab, SerialPort port, Logger logger, int tm) {
		CommonFileConnection table = null;
		int size = 0;
		int crc = 0;
		byte[] buffer = null;
		String path = "file:///a:/db/"+gettab;
		try {
			table = new CommonFileConnection(path);
			if ( !table.exists() ){
				throw new Exception("Table '"+gettab+"' don't exist");
			}
			// The file size is narrowed to int and sizes the buffer and the length field.
			size = (int) table.fileSize();
		}
		catch (Exception e) {
			logger.ToLog("Error reading table - "+e, LogLevel.ERROR);
			size = 0;
			table = null;
		}
		// The length is sent before the data is read, so a later read error still sends size bytes
		// from the zero-filled buffer.
		port.Write(Utils.intToByteArray(size), 0, 4);
		if (table != null){
			buffer = new byte[size];
			try {
				InputStream input = table.openInputStream();
				input.read(buffer, 0, size);
				input.close(); 
				table.close();
			}
			catch (Exception e) {
				logger.ToLog("Error writing table - "+e, LogLevel.ERROR);
			}
			port.Write(buffer, 0, size);
		}
		port.Write(Utils.shortToByteArray(crc), 0, 2);
	}

	/**
	 * Receives the frame that WriteTable produces: a 4-byte length, then length plus 2 bytes. Only
	 * the first length bytes are stored, replacing the file, and the reply is a single line.
	 */
	private static void ReadTable(String settab, SerialPort port, Logger logger, int tm) {
		CommonFileConnection table = null;
		int size = 0;
		byte[] buffer = new byte[4];
		String path = "file:///a:/db/"+settab;
		logger.ToLog("Reading size...", LogLevel.DEBUG);
		int i = port.Read(tm, buffer, 4);
		for (int j = 0; j < i; j++){
			logger.ToLog(String.valueOf(buffer[j]), LogLevel.DEBUG);
		}
		// With length 100 the method then expects 102 bytes: 100 of data and 2 trailing ones.
		size = Utils.byteArrayToInt(buffer, 0);
		logger.ToLog("Size = "+(size+2), LogLevel.DEBUG);
		logger.ToLog("Reading table", LogLevel.DEBUG);
		buffer = new byte[size+2];
		int received = port.Read(tm, buffer, size+2);
		String result = "#OK#";
		try {
			// A short read stops before the file is touched, so the existing table stays intact
			// and the reply is "#ERROR#" followed by the message.
			if (received < size+2) throw new Exception("Table not received, "+received+" of "+(size+2)+" bytes");
			logger.ToLog("Writing table", LogLevel.DEBUG);
			table = new CommonFileConnection(path);
			// The old file is deleted and a new one created before writing, so the result holds
			// only the received bytes. A length of 0 leaves an empty file.
			if ( table.exists() ){
				table.delete();
			}
			table.create();
			OutputStream output = table.openOutputStream();
			if (size > 0)	output.write(buffer, 0, size);
			output.close();
			table.close();
			logger.ToLog("Commit changes", LogLevel.DEBUG);
			// Reloads the globals so an uploaded t_taskParam or t_task takes effect immediately.
			CommitChanges(settab);
		}
		catch (Exception e) {
			result = "#ERROR#"+e;
			logger.ToLog("Error setting table -"+e, LogLevel.ERROR);
		}
		logger.ToLog("Writing result", LogLevel.DEBUG);
		// The reply is "#OK#" or "#ERROR#" followed by the exception text, sent after the file is
		// closed.
		port.WriteLn(result);
	}

	/**
	 * Lists t_meter, reads the chosen record, and queries that meter once for its time and current
	 * billing values. The console port is shared with the meter when both use the same COM number.
	 */
	public static void TestMeter(SerialPort port, Logger logger) {
		t_meter 		meter = new t_meter();
		MeterRequest 	mr = null;
		ViewData(port, meter);
		port.WriteLn("Enter <Rec ID> of the meter to request:");
		int rnum;
		try {
			rnum = Integer.parseInt(port.ReadWithEcho(60000).trim());
		}
		catch (Exception e){
			port.WriteLn("Error parsing record number");
			return;
		}
		DBTable.readRecord(rnum, meter);
		// When the meter sits on the console's own COM port, the console is closed so the meter
		// request can use it. It is reopened once the meter port is closed, before any results are
		// printed.
		if (port.getComnum() == meter.port){
			port.Close();
		}
		// A null result, for example an unusable record, is reported as "Create meter error" by
		// the catch below.
		mr = MeterRequest.CreateMeterFromDbRecord(meter, logger);
		try{
			if (mr == null){
				throw new Exception("Create meter error");
			}
			mr.HandShake(10);
			if ( !mr.isHandshake() ){
				throw new Exception("No handshake");
			}
			long mTime = mr.GetTime();
			Vector v_aut = new Vector();
			mr.GetCurrentBilling(v_aut);
			mr.Close();
			mr.getComPort().Close();
			// Results are printed only after the console is reopened, so nothing is written while
			// the meter holds the port.
			if ( !port.isConnected() ) port.Open();
			port.WriteLn("Meter time is "+Utils.DateToStr(mTime, "dd/mm/yyyy HH:MM:SS"));
			for (int i = 0; i < v_aut.size(); i++){
				d_autoread d_a = (d_autoread) v_aut.elementAt(i);
				port.WriteLn(
					"DR="+d_a.dr+": "+
					"zn1="+d_a.zn1+", "+
					"zn2="+d_a.zn2+", "+
					"zn3="+d_a.zn3+", "+
					"zn4="+d_a.zn4
				);
			}
		}
		catch (Exception e){
			port.WriteLn("Error! "+e.toString());
		}
		finally{
			// Runs on both success and error, so the meter port is released and the console
			// reopened whichever way the try ended.
			if (mr != null){
				mr.Close();
				mr.getComPort().Close();
			}
			if (!port.isConnected()) port.Open();
		}
	}

}
