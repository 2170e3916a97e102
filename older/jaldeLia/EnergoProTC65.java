package jaldeLia;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.file.FileConnection;

import jaldeLia.connects.NTP;
import jaldeLia.connects.SerialPort;
import jaldeLia.db.DBTable;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;
import jaldeLia.tasks.Task;
import jaldeLia.tasks.TaskRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Главный класс программы. Содержит в себе инициализацию, главный цикл работы
 * и завершение работы. Проверяет готовность задач на запуск и, при необходимости,
 * запускает их.
 *
 */
public class EnergoProTC65 extends MIDlet {
	
	/**
	 * Флаг завершения главного цикла программы
	 */
	boolean terminated = false;
	private static long CirleDelay = 120000; // время ожидания входа в меню между циклами
	
	public static Logger logger = new Logger();	// объект для записи логов
	
	/**
	 * Вектор всех задач, которые хранятся в базе данных
	 */
	public static Vector tasks;
	
	/**
	 *	Хеш-таблица с общими настройками устройства (параметры с idTask=0).
	 */
	public static Hashtable config;
	public static String VERS;
	
	/**
	 * Переменная, одержащая значение типа лицензии.
	 */
	public static int LicenseType = 0;
	
	/**
	 * Переменная, одержащая значение максимального количества счетчиков,
	 * к которым может одновременного обратиться приложение.
	 */
	public static int LicenseMCount = 5;
	
	/**
	 * Порт по умолчанию.
	 */
	public static int DefaultPort = 0;
	
	/**
	 * Конструктор класса. Читает задачи и настройки, дополняя недостающие
	 * настройки значениями по умолчанию.
	 */
	public EnergoProTC65(){
		setVers(getAppProperty("MIDlet-Version"));
		
		tasks = DBTable.ReadToVector(new t_task(), null, null);		// читается БД с задачами
		config = t_taskParam.VectorToHt(DBTable.ReadToVector(new t_taskParam(), "idTask=0", null));
		
		// если каких-то параметров не хватало, они были добавлены - перечитываем
		if (!CheckConfig()) {
			// CheckConfig writes missing parameters only to the database, not to config, so config
			// is read again. Later code calls toString() on config values without null checks.
			config = t_taskParam.VectorToHt(DBTable.ReadToVector(new t_taskParam(), "idTask=0", null));
		}
		
		// Must run after config holds every parameter, so that CirleDelay and the log level are
		// set before the startup banner is logged.
		SetConfig();
		
		ConvertOldMeters();

		logger.ToLog("------------------------------", LogLevel.MSG);	// просто запись в логи о новом запуске программы
		logger.ToLog("TC65EnergoPro vers "+EnergoProTC65.VERS, LogLevel.MSG);
		logger.ToLog("------------------------------", LogLevel.MSG);
	}
	
	/**
	 * Установка версии программы
	 * @param v
	 */
	private static void setVers(String v){
		VERS = v;
	}

	/**
	 * Переносит записи старой таблицы счетчиков в новую, дополняя каждую запись
	 * пустым полем пароля, после чего удаляет старую таблицу.
	 */
	private void ConvertOldMeters() {
		 String oldpath = "file:///a:/db/t_meter";		// путь к старой БД со счетчиками
		 String newpath = "file:///a:/db/t_meters";		// путь к БД со счетчиками, которая сейчас используется
		 FileConnection oldTable = null, newTable = null;
		try {
			oldTable = (FileConnection)Connector.open(oldpath);
			newTable = (FileConnection)Connector.open(newpath);
			
			// Converts only when the old table exists and the new one does not. Once the old table
			// is deleted, later starts skip this.
			if (oldTable.exists() && !newTable.exists()) {
				newTable.create();
				DataInputStream in = new DataInputStream(oldTable.openInputStream());
				OutputStream out = newTable.openOutputStream();
				
				// Each 12-byte old record is written followed by 10 zero bytes for the password
				// field, so each new record is 22 bytes. A trailing part of a record is dropped.
				byte[] b = new byte[12];
				byte[] pass = new byte[10];
				long n = oldTable.fileSize() / 12;
				try {
					for (; n > 0; n--) {
						in.readFully(b);
						out.write(b);
						out.write(pass);
					}
				} finally {
					in.close();
					out.flush();
					out.close();
					// a copy that failed is removed, so the next start converts again
					if (n > 0) newTable.delete();
				}
				oldTable.delete();
			}
			
			oldTable.close();
			newTable.close();
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if (oldTable != null) oldTable.close();
				if (newTable != null) newTable.close();
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Проверка наличия в БД, параметров конфигурации (паметров устройства).
	 * Если некоторых не хватает - они добавляются на принятие по умолчанию.
	 * @return true, если все параметры уже были в БД
	 */
	public static boolean CheckConfig() {
		// Becomes false as soon as any parameter is added, which tells the constructor to re-read
		// config.
		boolean result = true;
		if (config.get("CONF_PASWD") == null) {
			AddParam("CONF_PASWD", "111111");
			result = false;
		}
		
		if (config.get("MENU_WAIT") == null) {
			AddParam("MENU_WAIT", String.valueOf(CirleDelay));
			result = false;
		}
		
		if (config.get("ROOT_PASWD") == null) {
			AddParam("ROOT_PASWD", "1111");
			result = false;
		}
		
		if (config.get("USER_PASWD") == null) {
			AddParam("USER_PASWD", "11");
			result = false;
		}
		
		if (config.get("REBOOT_TM") == null) {
			AddParam("REBOOT_TM", "86340");
			result = false;
		}
		
		if (config.get("LOG_LEVEL") == null) {
			AddParam("LOG_LEVEL", "3");
			result = false;
		}

		if (config.get("USE_SYNC") == null) {
			AddParam("USE_SYNC", "0");		// 0 - не синхронизировать
											// 1 - синхронизировать
			result = false;
		}
		
		if (config.get("SYNC_APN") == null) {
			AddParam("SYNC_APN", "www.umc.ua");
			result = false;
		}
		
		if (config.get("SYNC_IP") == null) {
			AddParam("SYNC_IP", "62.149.0.30");
			result = false;
		}
		
		if (config.get("METER_SYNC") == null){
			AddParam("METER_SYNC", "0");
			result = false;
		}
		
		if (config.get("TASK_LIFE") == null) {
			AddParam("TASK_LIFE", "0");
			result = false;
		}
		else {
			// Task.lifeTime is set only when TASK_LIFE already existed. On a run that adds the
			// default, CheckConfig is not called again, so lifeTime keeps whatever value Task
			// already had.
			Task.lifeTime = Integer.parseInt( config.get("TASK_LIFE").toString() );
		}
		return result;
	}
	
	/**
	 * Добавляет в БД пару имя-значение по классу {@link t_taskParam}
	 * @param name
	 * @param value
	 */
	public static void AddParam(String name, String value){
		t_taskParam tp = new t_taskParam();
		// The first field "0" is idTask, so the parameter joins the device-wide set that is read
		// with "idTask=0".
		tp.SetFields(new String[]{"0", name, value});
		DBTable.openTable(tp.toString());
		try {	
			DBTable.addRecord(tp.toArray());
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		DBTable.closeTable();
	}

/**
 * Синхронизирует системное время по NTP, если это разрешено настройками.
 * @return true, если время установлено или разрешена синхронизация от счетчика
 */
private boolean TrySync() {
	
	// Only the exact string "1" enables NTP. Any other value skips it.
	if (config.get("USE_SYNC").toString().compareTo("1") == 0) {
		NTP ntp = new NTP(config.get("SYNC_IP").toString(),					// задаётся IP адрес и
						  config.get("SYNC_APN").toString(), logger);		// APN для создания соединения
			if (ntp.Open() == 0) { 		// установка новых данных по времени
				logger.ToLog("New date time:"+Utils.DateToStr(ntp.CorrectDate), LogLevel.MSG);
				if (!ATUtils.SetTime(new Date(ntp.CorrectDate), logger)) {	// установка системного времени и даты
					return false;
				}
				logger.ToLog("System time changed to " + Utils.DateToStr(Utils.Now(),
						"dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
				// Logs are cleaned only after the system time was actually changed.
				logger.CleanLogs();
				return true;
			}
	}
	
	// METER_SYNC set to "1" counts as success even though no time was set here.
	if (config.get("METER_SYNC").toString().compareTo("1") == 0) {
		return true;
	}
	return false;
}

	
	/**
	 * Первоначальная инициализация приложения, проверка текущего времени, а так же наличия/корректности/устаревания лицензии
	 * @return
	 */
	private boolean init(){
		try{
			
			ATUtils.GetSimIds(logger);		// запрашиваются идентификаторы сим карты, вставленной в устройство на данный момент
			
			Crypt coder = new Crypt();
			// Exits only through return. After a time entry or an accepted key, the license is
			// checked again from the start.
			while(true){
				// текущее время работы приложения
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(Utils.Now()));
				int rez = coder.checkLicense();	// Проверка лицензии
				
				switch (rez) {
					case 0:
						// A year before 2011 is treated as an unset clock. With a valid license,
						// only license types above 17 refuse to start when syncing fails.
						if (c.get(Calendar.YEAR) < 2011) {				// время на устройстве явно неверное
							if (!TrySync()) {
								if (LicenseType > 17){
									logger.ToLog("ERROR: Incorrect Date on device!", LogLevel.ERROR);
									return false;
								}
							}
						}
						return true;
					case 1:
						logger.ToLog("ERROR: License file not exists", LogLevel.ERROR);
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
				
				// если время на устройстве неверное,
				// то пользователю даётся возможность ввести его самому
				if (c.get(Calendar.YEAR) < 2011) {
					try{	// ввод времени, записанного пользователем вручную (по RS232)

						logger.ToLog("Enter correct time (dd/mm/yyyy HH:MM:SS):", LogLevel.MSG);
						
						SerialPort rs232 = new SerialPort((byte)DefaultPort, 115200);	// подключение по RS-232
						String dateStr = rs232.ReadWithEcho(300000);		// Чтение данных с порта с эхом
						rs232.WriteLn("");
						rs232.Close();
						
						Date dt = Utils.StrToDate(dateStr);
						
						if( !ATUtils.SetTime(dt, logger) ) {
							throw new Exception("AT-command error");
						}
						
						logger.ToLog("System time changed to " + Utils.DateToStr(Utils.Now(), "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
						
					}catch(Exception e){
						logger.ToLog("Set time error - "+e, LogLevel.ERROR);
						// A failed time entry restarts the loop and prompts again, with no retry
						// limit.
						continue;
					}
				}
				
				// запрос нового лицензионного ключа у пользователя
				SerialPort rs232 = new SerialPort((byte)DefaultPort, 115200);	// подключение по RS-232
				rs232.WriteLn("Client key : "+new String(coder.bytesToHex(coder.getKey().getBytes())));
				rs232.WriteLn("Enter license key:");
				String key = rs232.ReadWithEcho(300000);			// Чтение данных с порта с эхом
				rs232.WriteLn("");
				rs232.Close();

				// An accepted key leads to a new license check. A rejected key ends startup.
				if(coder.setLicense(key)) {							// ключ принят, повторная проверка лицензии
					continue;
				}
				
				logger.ToLog("ERROR: Entered the wrong key", LogLevel.ERROR);
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.ToLog("ERROR: Check license file error", LogLevel.ERROR);
			return false;
		}
	}

	
	/**
	 * Применение конфигурации, полученной с помощью {@link EnergoProTC65#CheckConfig()},
	 * и настройка модуля AT-командами.
	 */
	private void SetConfig() {
		try
		{
			// Both values share one try block, so an unparsable MENU_WAIT also leaves the log
			// level unchanged.
			long delay = Long.parseLong( config.get("MENU_WAIT").toString() );
			logger.ToLog("Parameter 'MENU_WAIT' = " + delay, LogLevel.DEBUG);
			CirleDelay = delay;
			
			// LOG_LEVEL must fit in a byte (-128..127), or parsing throws.
			byte logLevel = Byte.parseByte( config.get("LOG_LEVEL").toString() );
			logger.ToLog("Parameter 'LOG_LEVEL' = " + logLevel, LogLevel.DEBUG);
			logger.setMaxLevel( logLevel );
		}
		catch (Exception e) {
			logger.ToLog("Get config from db files error - "+e, LogLevel.ERROR);
		}
		
		ATCommand atCommand = null;
		try {
			
			// The first failing command skips the remaining ones; the catch releases the channel.
			atCommand = new ATCommand(false);
			
			String sPeriod = config.get("REBOOT_TM").toString();
			int iPeriod = Integer.parseInt(sPeriod);
			String sfPeriod = Utils.DateToStr(iPeriod, "HHH:MM:SS");
			
			// Скорость порта
			logger.ToLog(atCommand.send("AT+IPR=115200\r"), LogLevel.DEBUG);
			
			logger.ToLog(atCommand.send("ATE1V1\r"), LogLevel.DEBUG);
	
			// Module stdout goes to the same ASC port that is used for the menu and the license
			// prompts.
			logger.ToLog(atCommand.send("AT^SCFG=\"Userware/Stdout\",\"ASC"+DefaultPort+"\"\r"), LogLevel.DEBUG);
			
			logger.ToLog("Parameter 'REBOOT_TM' = " + sfPeriod, LogLevel.DEBUG);
			// периодическая перезагрузка модуля
			logger.ToLog(atCommand.send("AT^SCFG=\"AutoExec\",1,1,2,5,\"AT+CFUN=0,1\",\""+sfPeriod+"\"\r"), LogLevel.DEBUG);
			
			logger.ToLog(atCommand.send("at^scfg=tcp/withurcs,off\r"), LogLevel.DEBUG);   
			logger.ToLog(atCommand.send("at\\q1\r"), LogLevel.DEBUG);
			
			atCommand.release();
			atCommand = null;
			
		} catch (Exception e) {
			logger.ToLog("Set config error - "+e, LogLevel.ERROR);
			if (atCommand != null) atCommand.release();
		}
	}
	
	public void startApp() throws MIDletStateChangeException{

		// If init fails, the app is destroyed without entering the task loop.
		if(!init()){
			destroyApp(true);
			return;
		}
		
		logger.ToLog("Starting task manager", LogLevel.MSG);
		// The first pass offers the menu for 60*1000 = 60000 ms. Later passes use the MENU_WAIT
		// value.
		int readtm = 60*1000;
		while(!terminated){
			try{
				// перед циклом задач ждем входа пользователя в меню
				if (readtm > 0){
					logger.ToLog("If you want to enter menu, press \"m\" key...", 
							LogLevel.MSG);

					SerialPort port = null;
							
						try{
							port = new SerialPort((byte)DefaultPort, 115200);
							String s = port.ReadStr(readtm, 1);
							if( s != null && s.length() > 0 && s.charAt(0) == 'm' ){
								// A menu result of 1 ends the program. The break leaves the while
								// loop, and the finally block still closes the port.
								if (Menu.MainMenu(port, true, config, logger) == 1){
									terminated = true;
									break;
								}
							}
						}catch (Exception ex) {
							logger.ToLog("Menu error - "+ex, LogLevel.ERROR);
						}finally{
							if (port != null){
								port.Close();
							}
						}
				}
	
				MainCycle();
				
				// CirleDelay is a long, and the cast keeps only its low 32 bits.
				readtm = (int)CirleDelay;
				
				if (!terminated){
					// 60*50 = 3000 ms pause between passes.
					Thread.sleep(60*50);
				}
				
		}catch(Exception eee){
			eee.printStackTrace();
			logger.ToLog("Main cycle exception!\r\n"+eee, LogLevel.ERROR);
			// Any exception in a pass stops the program rather than retrying.
			terminated = true;
		}
		}
		destroyApp(true);
	}
	
	/**
	 * Главный цикл программы
	 */
	void MainCycle() throws InterruptedException{
		if(tasks == null || tasks.size() == 0){
			return;
		}
		
		// проверка задач на готовность
		for (int i=0;tasks!=null && i<tasks.size();i++){
			t_task db_t = (t_task)tasks.elementAt(i);
			logger.ToLog("Checking task id_"+db_t.idTask+". " +
				"Last exec = ["+db_t.lastExec+"], " +
				"Period = "+db_t.period/1000/60+" min", LogLevel.DEBUG);
			// TimeToRun receives the whole task list, not only this task.
			if (Task.TimeToRun(db_t, tasks)){
				logger.ToLog("Executing task id_"+db_t.idTask+". ", LogLevel.MSG);
				logger.ToLog("Last exec = ["+db_t.lastExec+"], " +
						"Period = "+db_t.period/1000/60+" min, " +
						"stopTime = "+db_t.stopTime+", " +
						"startTime = "+db_t.startTime, LogLevel.DEBUG);
				TaskRunner.RunTask(db_t, logger);
			}
		}
	}


	public void pauseApp() {
	}

	public void destroyApp(boolean cond) {
		logger.ToLog("Program close", LogLevel.MSG);
		
		notifyDestroyed();
	}
}
