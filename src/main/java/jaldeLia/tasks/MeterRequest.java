package jaldeLia.tasks;

import zalleRia.ATUtils;

import jaldeLia.EnergoProTC65;
import jaldeLia.Utils;
import jaldeLia.connects.SerialPort;
import jaldeLia.db.DBTable;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;
import jaldeLia.tasks.meters.M_1140;
import jaldeLia.tasks.meters.M_EPQS;
import jaldeLia.tasks.meters.M_ISKRA;
import jaldeLia.tasks.meters.M_LZQJ;
import jaldeLia.tasks.meters.M_LZQM;
import jaldeLia.tasks.meters.M_SL7000;
import jaldeLia.tasks.meters.M_ZMD;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for meter drivers, and also the task that polls them. The hooks below return success
 * or empty results, so a subclass overrides only what its meter supports.
 */
public class MeterRequest extends Task
{
	protected boolean handshake = false; ///< Признак связи со счетчиком
	protected int meterSN = 0; ///< Серийный номер счетчика
	protected String password; ///< Пароль доступа
	protected int callNum = 0; ///< Телефон для дозвона, для резервного канала!
	private SerialPort comPort = null; ///< Последовательное окружение протокола

	protected int WriteTimeout = 2000; //!< Таймаут - запись в порт 
	protected int ReadTimeout = 8000; //!< Таймаут - чтение из порта
	protected int handHTimeOut = 2000; //!< Таймаут - отклик на handshake

	protected int DelayHD = 100;

	private String Capt = ""; ///< Краткое описание счетчика

	protected int Rcount = 3; ///< Количество попыток при работе со счетчиком

	/**
	 * These depths are static and shared by every meter and task. setParam changes auDeep and
	 * grDeep for all later requests, not only for this instance.
	 */
	protected static int grDeep = 7; ///< Глубина опроса профилей нагрузок
	protected static int auDeep = 31; ///< Глубина опроса автосрезов
	protected static int juDeep = 30; ///< Глубина опроса журналей событий
	protected static int muDeep = 10; ///< Глубина опроса мигновений

	boolean read_autoread = true; //!< Признак необходимости опроса автосрезов
	boolean read_profile = true; //!< Признак необходимости опроса профилей нагрузок
	boolean read_jurnal = true; //!< Признак необходимости опроса журналей событий
	boolean read_multim = true; //!< Признак необходимости опроса мигновений

	public boolean isHandshake()
	{return handshake;}

	public void setCapt(String capt)
	{Capt = capt;}

	public String getCapt()
	{return Capt;}

	public SerialPort getComPort()
	{return comPort;}

	private Vector meters;
	/**
	 * Returns an empty vector before Init has run, so Execute never iterates over null.
	 */
	private Vector GetMeters()
	{
		if (meters == null)
			return new Vector();
		else
			return meters;
	}

	/// Конструктор класса MeterRequest
	public MeterRequest()
	{
		super.taskLevel = 34;
	}

	/**
	 * Чтение времени с счетчика
	 * @return - время
	 */
	public long GetTime()
	{
		// The default reports the device's own clock. In mode "2" the difference is then near zero
		// and no sync is attempted.
		return Utils.Now();
	}

	/**
	 * Синхронизация времени с счетчика
	 * @param newDate Utils.Now()
	 * @return результат
	 */
	public boolean SetTime(long newDate)
	{
		// The default reports success, so RequestTime does not stop the chain for meters without
		// clock setting.
		return true;
	}

	public boolean HandShake(int repeat)
	{return true;}

	public int GetCurrentBilling(Vector v)
	{return 0;}

	public int GetAutoread(Vector v, long startDt)
	{return 0;}

	public int GetGr(Vector v, long startDt)
	{return 0;}

	public int GetJurnal(Vector v, long startDt)
	{return 0;}

	public int GetMultim(Vector v)
	{return 0;}

	public void Close()
	{;}

	// Общий метод выполнения работы счетчика
	public int Execute(Date stopTime) throws Exception
	{
		logger.ToLog("Meter request started", LogLevel.MSG);
		Init();
		int result = 0;
		Vector m = GetMeters();
		Enumeration e = m.elements();
		logger.ToLog("Meters count ["+m.size()+"]", LogLevel.MSG);
		while(e.hasMoreElements())
		{
			t_meter nextMeter = (t_meter)e.nextElement();
			// A null driver means an unknown type or a port that failed to open. That meter is
			// skipped without the 10 s pause.
			MeterRequest req = CreateMeterFromDbRecord(nextMeter, logger);
			if (req != null)
			{
				// An exception from one meter is logged so the remaining meters are still
				// polled.
				try
				{
					logger.ToLog("Request meter "+req.getCapt()+" start", LogLevel.MSG);
					Request(req);
					logger.ToLog("Request meter "+req.getCapt()+" stop", LogLevel.MSG);
					result++;
				}
				catch (Exception e1)
				{
					logger.ToLog("Request meter "+req.getCapt()+" error - "+e1, LogLevel.ERROR);
				}
				finally
				{
					// comPort is never null here, because the factory drops any driver whose port
					// could not be created. The driver is closed before its port.
					req.Close();
					req.comPort.Close();
				}

				// The 10 s pause runs only between meters, not after the last one.
				if (e.hasMoreElements())
				{ // Если счетчики не кончились
					Thread.sleep(10000);
				}
			}
		}
		return result;
	}

	private void Init()
	{
		meters = CreateMeterList("METER_SN", getParams());
	}

	/**
	 * The steps run in a fixed order: handshake, time, autoread, profile, jurnal, multim. The
	 * first failure skips all later steps for this meter.
	 */
	private void Request(MeterRequest meter)
	{
		if (! meter.HandShake(meter.Rcount))
			return ;
		if (! RequestTime(meter))
			return ;
		if (! RequestAutoread(meter))
			return ;
		if (! RequestProfile(meter))
			return ;
		if (! RequestJurnal(meter))
			return ;
		if (! RequestMultim(meter))
			return ;
	}

	private boolean RequestTime(MeterRequest meter)
	{
		boolean result = true;
		String syncMode = EnergoProTC65.config.get("METER_SYNC").toString();
		meter.logger.ToLog("Request time", LogLevel.MSG);
		long mTime = meter.GetTime();
		// A time of 0 or less counts as a read failure and stops the data reads for this meter.
		if (mTime > 0)
		{
			meter.logger.ToLog("Meter time is "+Utils.DateToStr(mTime,"dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);

			// Mode "1" sets the device clock from the meter and cleans the logs on success. Mode
			// "2" sets the meter from the device. Any other value only reads the time.
			if (syncMode.compareTo("1") == 0)
			{ // Синхронизация времени сервера с временем счетчика
				if (ATUtils.SetTime(new Date(mTime), meter.logger))
				{ // Установили, очищаем логи
					logger.CleanLogs();
				}
			}
			if (syncMode.compareTo("2") == 0)
			{ // Синхронизация времени счетчика с временем сервера
				long dif = Utils.Now()-mTime;
				// The limit is 60 000 ms. For example, a meter 90 s behind gives dif = 90 000, so
				// SetTime is called. At 40 s nothing is done.
				if (Math.abs(dif) > Utils.MS_in_MIN)
				{ // Если разница превышает 1 минуту
					if (! meter.SetTime(Utils.Now()))
					{
						meter.logger.ToLog("Sync error!", LogLevel.ERROR);
						result = false;
					}
				}
			}
		}
		else
		{
			meter.logger.ToLog("Error reading datetime!", LogLevel.ERROR);
			result = false;
		}
		return result;
	}

	private boolean RequestAutoread(MeterRequest meter)
	{
		if (meter.read_autoread)
		{ // Опрос автосрезов
			Vector v_aut = new Vector();
			long startDt = meter.GetLastDataBilling();
			meter.logger.ToLog("Request autoread data (from date="+Utils.DateToStr(startDt, "dd/mm/yyyy HH:MM:SS")+")", LogLevel.MSG);
			int err = meter.GetAutoread(v_aut, startDt);
			// An empty result with err 0 is treated as success and writes nothing. Only a non-zero
			// err ends the chain.
			if (err == 0 && v_aut.size() > 0)
			{ // Блок кода - разбор и сохранение массива срезов
				// Сохранение в БД
				int dt = (int)(Utils.addDays(Utils.Today().getTime(), -MeterRequest.auDeep)/1000)-1;
				// The condition combines the depth cut-off with tp=0, the same type that
				// GetLastDataBilling reads back.
				DBTable.WriteFromVector(v_aut, new d_autoread(), "d_au_"+meter.meterSN, true, "DT>"+dt+"&tp=0");
				meter.logger.ToLog("Write archive table d_au_"+meter.meterSN+" size="+v_aut.size(), LogLevel.MSG);

				// Per-record lines are built only when level 5 would be logged.
				if (meter.logger.getMaxLevel() >= LogLevel.TRACE)
				{ // Вывод распарсенных данных
					Enumeration e = v_aut.elements();
					meter.logger.ToLog("start Enumeration", LogLevel.TRACE);
					while(e.hasMoreElements())
					{
						d_autoread Gr = (d_autoread)e.nextElement();
						String msg = meter.meterSN+" "+Utils.DateToStr(Gr.dt, "dd/mm/yyyy HH:MM:SS")+" "+Gr.dr+" "+
									 Gr.zn1+" "+Gr.zn2+" "+Gr.zn3+" "+Gr.zn4+" "+Gr.tp;
						meter.logger.ToLog(msg, LogLevel.TRACE);
					}
				}
			}
			else if (err != 0)
			{
				meter.logger.ToLog("Error reading autoread err="+err, LogLevel.MSG);
				return false;
			}
		}
		return true;
	}

	private boolean RequestProfile(MeterRequest meter)
	{
		if (meter.read_profile)
		{ // Опрос профилей нагрузок
			Vector v_gr = new Vector();
			long startDt = meter.GetLastPointProfil();
			meter.logger.ToLog("Request profile data (from date="+Utils.DateToStr(startDt, "dd/mm/yyyy HH:MM:SS")+")", LogLevel.MSG);
			int err = meter.GetGr(v_gr, startDt);
			if (err == 0 && v_gr.size() > 0)
			{ // Блок кода - разбор и сохранение массива профилей
				// Сохранение в БД
				int dt = (int)(Utils.addDays(Utils.Today().getTime(), -MeterRequest.grDeep)/1000)-1;
				// firstElement is safe here because size > 0 was checked above.
				DBTable.WriteFromVector(v_gr, new d_gr(), "d_gr_"+meter.meterSN, true, "DT>"+dt+"&DT<"+((d_gr)v_gr.firstElement()).dt);
				meter.logger.ToLog("Write profile table d_gr_"+meter.meterSN+" size="+v_gr.size(), LogLevel.MSG);

				if (meter.logger.getMaxLevel() >= LogLevel.TRACE)
				{ // Вывод распарсенных данных
					Enumeration e = v_gr.elements();
					meter.logger.ToLog("start Enumeration", LogLevel.TRACE);
					while(e.hasMoreElements())
					{
						d_gr Gr = (d_gr)e.nextElement();
						String msg = meter.meterSN+" "+Utils.DateToStr(Gr.dt, "dd/mm/yyyy HH:MM:SS")+" "+Gr.ind+" "+Gr.dr+" "+Gr.val;
						meter.logger.ToLog(msg, LogLevel.TRACE);
					}
				}
			}
			else if (err != 0)
			{
				meter.logger.ToLog("Error reading profile err="+err, LogLevel.MSG);
				return false;
			}
		}
		return true;
	}

	private boolean RequestJurnal(MeterRequest meter)
	{
		if (meter.read_jurnal)
		{ // Опрос журналов событий
			Vector v_ju = new Vector();
			long startDt = meter.GetLastPointJurnal();
			meter.logger.ToLog("Request jurnal data (from date="+Utils.DateToStr(startDt, "dd/mm/yyyy HH:MM:SS")+")", LogLevel.MSG);
			int err = meter.GetJurnal(v_ju, startDt);
			if (err == 0 && v_ju.size() > 0)
			{ // Блок кода - разбор и сохранение массива журналов событий
				// Сохранение в БД
				int dt = (int)(Utils.addDays(Utils.Today().getTime(), -MeterRequest.juDeep)/1000)-1;
				DBTable.WriteFromVector(v_ju, new d_jurnal(), "d_ju_"+meter.meterSN, true, "DT>"+dt+"&DT<"+((d_jurnal)v_ju.firstElement()).dt);
				meter.logger.ToLog("Write jurnal table d_ju_"+meter.meterSN+" size="+v_ju.size(), LogLevel.MSG);

				if (meter.logger.getMaxLevel() >= LogLevel.TRACE)
				{ // Вывод распарсенных данных
					Enumeration e = v_ju.elements();
					meter.logger.ToLog("start Enumeration", LogLevel.TRACE);
					while(e.hasMoreElements())
					{
						d_jurnal ju = (d_jurnal)e.nextElement();
						String msg = meter.meterSN+" "+Utils.DateToStr(ju.dt, "dd/mm/yyyy HH:MM:SS")+" "+ju.code;
						meter.logger.ToLog(msg, LogLevel.TRACE);
					}
				}
			}
			else if (err != 0)
			{
				meter.logger.ToLog("Error reading jurnal err="+err, LogLevel.MSG);
				return false;
			}
		}
		return true;
	}

	private boolean RequestMultim(MeterRequest meter)
	{
		if (meter.read_multim)
		{ // Опрос мигновений
			Vector v_mu = new Vector();
			meter.logger.ToLog("Request multim", LogLevel.MSG);
			int err = meter.GetMultim(v_mu);
			if (err == 0 && v_mu.size() > 0)
			{ // Блок кода - разбор и сохранение массива мигновений
				// Сохранение в БД
				int dt = (int)(Utils.addDays(Utils.Today().getTime(), -MeterRequest.muDeep)/1000)-1;
				DBTable.WriteFromVector(v_mu, new d_multim(), "d_mu_"+meter.meterSN, true, "DT>"+dt+"&DT<"+((d_multim)v_mu.firstElement()).dt);
				meter.logger.ToLog("Write d_multim table d_mu_"+meter.meterSN+" size="+v_mu.size(), LogLevel.MSG);

				if (meter.logger.getMaxLevel() >= LogLevel.TRACE)
				{ // Вывод мигновений
					Enumeration e = v_mu.elements();
					meter.logger.ToLog("start Enumeration", LogLevel.TRACE);
					while(e.hasMoreElements())
					{
						d_multim mu = (d_multim)e.nextElement();
						String[] fields = mu.GetFieldsNames();
						String[] values = mu.GetFields();
						for (int i = 0; i < fields.length; i++)
							meter.logger.ToLog("Multim val: "+fields[i]+" = "+values[i], LogLevel.TRACE);
					}
				}
			}
			else if (err != 0)
			{
				meter.logger.ToLog("Error reading multim err="+err, LogLevel.MSG);
				return false;
			}
		}
		return true;
	}

	protected long GetLastDataBilling()
	{
		// Запрос даты последнего автосреза счетчика в БД
		d_autoread rec = new d_autoread();
		Vector v = DBTable.ReadToVector(rec,"TP=0","d_au_"+meterSN); //выбираем все rec таблицы d_au с полем tp=0 этого счетчика
		if (v != null && v.size() > 0) //проверяем, если в v чтото выбралось
		{
			rec = (d_autoread)v.lastElement(); //достаем по счетчику последние показания с tp=0
			// dt is stored in seconds. The L suffix keeps the product in long, so dt=1 700 000 000
			// becomes 1 700 000 000 000 ms. The next read starts one day after that record.
			return Utils.addDays(rec.dt*1000L,1);
		}
		else // Еще нет данных в БД
			return Utils.addDays(Utils.trimTime(Utils.Now()),-auDeep);
	}

	protected long GetLastPointProfil()
	{ //Запрос времени последней записи (не более чем на grDeep дней назад, иначе битый профиль)
		d_gr rec = new d_gr();
		// The last row read is taken as the latest stored point.
		Vector v = DBTable.ReadToVector(rec,null,"d_gr_"+meterSN); //выбираем все записи таблицы d_gr этого счетчика
		if (v != null && v.size() > 0)
		{
			rec = (d_gr)v.lastElement(); //достаем последнюю запись
			// 1800000 ms is one 30-minute step, so reading resumes at the slot after the last
			// stored one.
			long ret = rec.dt*1000L+1800000L;

			// This is integer division. An age of 7.9 days gives 7, which is not greater than
			// grDeep=7, so ret is kept. At 8.0 days the start is reset.
			if ((((Utils.Now()-ret)/1000/60/60/24) > grDeep)) //проверяем не старее ли данные grDeep дней
				return Utils.addDays(Utils.trimTime(Utils.Now()),-grDeep); //устанавливаем grDeep дней назад
			return ret; //если нет устанавливаем самый последний день
		}
		else // Еще нет данных в БД
			return Utils.addDays(Utils.trimTime(Utils.Now()),-grDeep)-1800000; // grDeep дней назад - 0:30 (на один шаг заранее)
	}

	protected long GetLastPointJurnal()
	{ //Запрос времени последней записи (не более чем на juDeep дней назад, иначе битый профиль)
		d_jurnal rec = new d_jurnal();
		Vector v = DBTable.ReadToVector(rec,null,"d_ju_"+meterSN); //выбираем все записи таблицы d_ju этого счетчика
		if (v != null && v.size() > 0)
		{
			rec = (d_jurnal)v.lastElement(); //достаем последнюю запись
			// No step is added, so the last stored event is requested again.
			long ret = rec.dt*1000L;

			if ((((Utils.Now()-ret)/1000/60/60/24) > juDeep)) //проверяем не старее ли данные juDeep дней
				return Utils.addDays(Utils.trimTime(Utils.Now()),-juDeep); //устанавливаем juDeep дней назад
			return ret; //если нет устанавливаем самый последний день
		}
		else // Еще нет данных в БД
			return Utils.addDays(Utils.trimTime(Utils.Now()),-juDeep); // juDeep дней назад
	}

	///Метод - "фабрика" объекта класса. Возвращает объект класса
	/// проанализировав данные о счетчике
	public static MeterRequest CreateMeterFromDbRecord(t_meter m, Logger logger)
	{
		MeterRequest result = null;
		if (m != null)
		{
			switch (m.type)
			{
			case 1: result = new M_1140(m.meterSN);  break;
			case 2: result = new M_EPQS(m.meterSN);  break;
			case 3: result = new M_ZMD(m.meterSN);  break;
			case 4: result = new M_LZQJ(m.meterSN);  break;
			case 5: result = new M_SL7000(m.meterSN);  break;
			case 6: result = new M_LZQM(m.meterSN); break;
			case 7: result = new M_ISKRA(m.meterSN); break;
            }
		}

		if (result != null)
		{
			// m is non-null here, since result is set only when m was non-null.
			result.callNum = m.callNum;
			result.logger = logger;
			result.password = m.paswd;
			try
			{
				result.comPort = new SerialPort(m.port, m.bound);
			}
			catch (Exception e)
			{
				result = null;
			}
		}
		return result;
	}

	/**
	 * Meters are listed in parameter order, using the first database match for each serial.
	 * Unmatched serials are dropped, and a repeated serial is listed twice.
	 */
	private static Vector CreateMeterList(String paramName, Vector params)
	{
		Vector result = new Vector();
		Vector meters_sn = t_taskParam.GetParams(paramName, params);
		t_meter meter = null;
		Vector allMeters = DBTable.ReadToVector(new t_meter(), null, null);
		for (int i = 0; i < meters_sn.size(); i++)
		{
			for (int j = 0; j < allMeters.size(); j++)
			{
				meter = (t_meter)allMeters.elementAt(j);
				String sn1 = String.valueOf(meter.meterSN);
				String sn2 = meters_sn.elementAt(i).toString();

				// Убираем ведущие нули
				for (; sn2.startsWith("0"); sn2 = sn2.substring(1));

				if (sn1.trim().compareTo(sn2.trim()) == 0)
				{
					result.addElement(meter);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A non-numeric value throws NumberFormatException to the caller. Unknown names are ignored.
	 */
	public void setParam(String ParamName, String Val)
	{
		if (ParamName.compareTo("DELAY_HD") == 0)
			DelayHD = Integer.parseInt(Val);
		else if (ParamName.compareTo("AU_DEEP") == 0)
			auDeep = Integer.parseInt(Val);
		else if (ParamName.compareTo("GR_DEEP") == 0)
			grDeep = Integer.parseInt(Val);
	}
}
