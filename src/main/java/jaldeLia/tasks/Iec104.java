/*
 * Answers meter-data requests over an IEC 60870-5-104 link. Execute selects a SIM, opens a Tcp
 * connection (active when mode is 0) and waits for it; RunSlave then reads one APCI frame after
 * another. STARTDT and TESTFR activations are confirmed, and Translate parses each ASDU into
 * asduType, vsq and iObjects. The reply is an activation confirmation followed by data frames that
 * SendData fills from the database through GetNextData and encodes with MakePack and MakePack101.
 * One byte buffer carries both the last received frame and the next reply, and sendNum, recNum,
 * asduType and iObjects are instance state, so the steps must run in the order Read, Translate,
 * MakePack, Write.
 */
package jaldeLia.tasks;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.Utils;
import jaldeLia.connects.Tcp;
import jaldeLia.db.DBTable;
import jaldeLia.db.t_meter;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.iec104.AsduCause;
import jaldeLia.tasks.iec104.AsduCmd;
import jaldeLia.tasks.iec104.AsduType;
import jaldeLia.tasks.iec104.FrameType104;
import jaldeLia.tasks.iec104.IObject;
import jaldeLia.tasks.iec104.RequestObject;
import jaldeLia.tasks.iec104.RequestType;
import jaldeLia.tasks.iec104.UserClass;
import jaldeLia.tasks.iec104.eErrors;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Iec104 extends Task
{
	/**
	 * connected
	 */
	private boolean isconnect = false;
	/**
	 * terminated
	 */
	public boolean terminated = false;
	/**
	 * setParam accepts only "0" and "1" for IEC_SIM; SetSim hands the value to ATUtils.SelectSIM
	 * before any connection is opened.
	 */
	public byte NumSIM = 0; //0-считывание по первой сим, 1-считывание по второй Сим
	
	/**
	 * Address and port handed to Tcp by Execute.
	 */
	public String serverIP = "10.65.6.5";
	public String serverPort = "2404";
	public String APN ="meter-apn.example";

	// ASDU
    public String pASDU = "1003"; //10.03
	
	/**
	 * Режим работы: 0 - активное соединение
	 */
	public int mode = 0;
	
	/**
	 * Флаг работа с GPRS
	 */
	public boolean hold_gprs = false;
	
	
	public Iec104()
	{
		taskLevel = 136;
	}
	
	/**
	 * Each name is tested on its own, not in an else chain. Unknown names are ignored, and
	 * malformed numbers throw NumberFormatException.
	 */
	public void setParam(String ParamName, String Val) 
	{	
		if (ParamName.compareTo("IEC_APN")==0) APN = Val;
		if (ParamName.compareTo("IEC_IP")==0) serverIP = Val;
		if (ParamName.compareTo("IEC_PORT")==0) serverPort = Val;
		if (ParamName.compareTo("IEC_SIM")==0 && (Val.compareTo("0")==0 || Val.compareTo("1")==0)) NumSIM = Byte.parseByte(Val);
		if (ParamName.compareTo("IEC_ASDU")==0) 
		{
			pASDU = Val;
			// IEC_ASDU is read as hexadecimal, so "1003" means 0x1003. asduAddress is rebuilt here
			// because its field initializer only saw the default pASDU.
			asduAddress = Utils.shortToShortArrayReverse(Integer.parseInt(pASDU,16));
		}
		if (ParamName.compareTo("IEC_MODE")==0) mode = Integer.parseInt(Val);
		if (ParamName.compareTo("IEC_HOLD")==0) hold_gprs = Val.compareTo("1")==0;
	}
	
	/**
	 * Предельный размер входящего пакета.
	 */
	protected short localBuffSize = 2024;
	/**
	 * Флаг отображающий апектный или контроллируемый объект.
	 */
	protected boolean master;
	/**
	 * Таймаут, сек.
	 */
	protected short masterTTL = 20 * 60;// 20 min;
	/**
	 * Таймаут, сек.
	 */
	protected short slaveTTL = 30 * 60;// 30 min;
	/**
	 * Флаг разрывающий соединение после каждого запроса.
	 */
	public boolean isCloseCon = true;

	/**
	 * 	Старт символ для передачанных пакетов формируемых и в формате телеуправления.
	 */
	public static final byte START_CHAR = 0x68;//formatted and tl controlled Packet start char
	/**
	 * 	Старт символ для передачанных пакетов формируемых и в формате контроля.
	 */
	public static final byte START_CHAR2 = 0x10;// monitoring format Packet start char.
	/**
	 * Размер приходящего пакета в формате контроля.
	 */
	private static final byte FIXED_PACK_SIZE = 4;
	/**
	 * Размер передаваемого пакета в формате телеуправления.
	 */
	private static final byte FULL_PACK_SIZE = 6;
	/**
	 * Общий размер переданных пакетов.
	 */
	protected long outTrafic;
	/**
	 * Последнее исключение
	 */
	protected Exception lastException;
	/**
	 * Счетчик переданных пакетов.
	 */
	private short sendNum = -1;
	/**
	 * Счетчик принятых пакетов.
	 */
	private short recNum;
	/**
	 * Флаг отображающий логирование принятых и передаваемых пакетов протокола
	 */
	private boolean saveToLog = true;
	/**
	 * Общий размер принятых пакетов.
	 */
	protected long inTraffic;
	/**
	 * Адрес asdu приемника или передатчика(данной системы). (little endian)
	 */
	private short asduAddress[] = Utils.shortToShortArrayReverse(Integer.parseInt(pASDU,16));
	/**
	 * Флаг: активация передачи данных подтверждена (получен ответ u = 0x0B)
	 */
    protected boolean startDtActivation;
    /**
     * Тип Asdu текуще принимаемого или передаваемого сообщения (для удобства)
     */
    protected byte asduType;
    /**
     * Объекты передаваемые в Asdu - блоке.
     */
    protected IObject iObjects[];

	/**
	 * Ошибка 23, если соединение длится дольше masterTTL/slaveTTL.
	 */
	protected byte CheckConnectionTime(Date start)
	{
		// master selects masterTTL (1200 s), otherwise slaveTTL (1800 s) applies. A session
		// started 1801 s ago returns ConnectionTimeLimit, which ends RunSlave's loop.
		return (Utils.Now() - start.getTime()) / 1000 > (master ? masterTTL : slaveTTL) ? eErrors.ConnectionTimeLimit : 0;
	}

	/**
	 * Формирование формата контроля
	 */
	protected byte MeakeShortPack(byte outBuffer[], short ft, int size[])
	{
		// Byte 4 of a confirm frame is derived from byte 2 while the buffer still holds the last
		// received frame, which is why this runs before byte 2 is overwritten.
		if (ft == FrameType104.ft104Confirm)
			outBuffer[4] = (byte)(outBuffer[2] + 2);
		else
			outBuffer[4] = 0;
		// Control frames are always six bytes: 0x68 (104), length 4 and four control bytes, of
		// which byte 2 carries the frame code ft.
		outBuffer[0] = 104;// start char
		outBuffer[1] = 4;// fixed pack size
		outBuffer[2] = (byte)(ft);
		outBuffer[3] = 0;
		outBuffer[5] = 0;
		size[0] = 6;
		return 0;
	}

	/**
	 * Записывает в поток outStream пакет байтов data[] с логированием переданных данных.
	 * При ft = 255 пакет считается уже сформированным.
	 */
	protected byte Write(OutputStream con, byte data[], int size[], short ft, IObject[] objects, String[] message, boolean toLog)
	{		
		// Any frame type other than ASDU is built in place here, and size[0] becomes 6. For ASDU,
		// MakePack must already have filled the buffer and size.
		if (ft != FrameType104.ft104ASDU)
			MeakeShortPack(data, ft, size);
		if (data == null) return eErrors.MakePackError;
		try
		{
			// A failed write keeps the exception in lastException and returns WriteError;
			// outTrafic grows only after a successful write.
			con.write(data, 0, size[0]);
			outTrafic += size[0];
		}
		catch (Exception ex)
		{
			lastException = ex;
			return eErrors.WriteError;
		}		
		Utils.BufToLog(getLogger(), data, size[0], true);
		
		return 0;
	}
	
	/**
	 * Читает из потока inputStream пакет байтов в массив данных data[].
	 */
	protected byte ReadNum(InputStream con, byte[] data, int size[])
	{
		// Reads the two-byte header (start byte, length), then exactly length more bytes, so a
		// frame split over several TCP segments is still assembled. Example: header 68 0E reads 14
		// more bytes and sets size[0] to 16. End of stream or a zero length returns ReadError.
		// Since the length byte is at most 255, localBuffSize of 2024 always holds a whole frame.
		int recv;
	 	if(con == null) return eErrors.BadNetworkStream;
		if(data == null) return eErrors.BadBufferPointer;
		 if(data.length < 2) return eErrors.BufferTooShort;
		 try
		 {
			 recv = con.read(data, 0, 2);
			 if(recv <= 0) return eErrors.ReadError;
			 // a frame may come in several segments: the rest of it is read in full
			 DataInputStream whole = new DataInputStream(con);
			 if(recv < 2) whole.readFully(data, recv, 2 - recv);
			 inTraffic += 2;
			 // Masking keeps lengths 128..255 from turning negative.
			 recv = data[1] & 0xFF;
			 if(recv <= 0) return eErrors.ReadError;
			 whole.readFully(data, 2, recv);
			 inTraffic += recv;
		 }
		 catch (Exception ex)
		 {
			 lastException = ex;
			 return eErrors.ReadError;
		 }
		 size[0] = recv + 2;
		return 0;
	}
    
	/**
	 * Получение номера принимаемого пакета.
	 */
	private short GetSendFrameNum(byte[] data)
	{
		// A four-byte frame (U or S format) carries no send number, so the previous value is kept.
		// Otherwise the send counter comes from bytes 2 and 3 without its format bit: byte 2 =
		// 0x0A with byte 3 = 0 gives 5.
		if(data[1] == 4) return sendNum;
		return (short)((data[2] >> 1) + (data[3] * 256 >> 1));
	}
	/**
	 * возвращает тип принимаемого пакета
	 */
	protected byte GetFrameType(byte data[], int size, short[] ft)
	{
	 if(size < 6) return eErrors.BufferTooShort;

		 switch(data[2]){//type of frame
			 case (byte)FrameType104.ft104TestFrConfirm://0x83
				 ft[0] = FrameType104.ft104TestFrConfirm;
				 break;
				 
			 case FrameType104.ft104Confirm:
				 ft[0] = FrameType104.ft104Confirm;
				 break;
				 
			 case FrameType104.ft104StartDtActivation:
				 ft[0] = FrameType104.ft104StartDtActivation;
				 break;
				 
			 case FrameType104.ft104StartDtConfirm://0x0B
				 ft[0] = FrameType104.ft104StartDtConfirm;
				 break;
				 
			 case FrameType104.ft104TestFrActivation://0x43
				 ft[0] = FrameType104.ft104TestFrActivation;
				 break;
				  
			default:
				ft[0] = FrameType104.ft104ASDU;
				 break;
		  }
		return 0;
	 }
	/**
	 * Для команды 26 возвращает максимальную дату, иначе дату первого объекта запроса.
	 */
	 protected Date GetRequestDate(byte at)
	 {
	  // Reads iObjects left by the last Translate, so it must not run before a request has been
	  // parsed.
	  if(at == AsduType.C_AS_TB_1 && ((Byte)iObjects[0].value[0]).byteValue() == AsduCmd.GET_CMV_TZ)
	  {
	      return new Date(Long.MAX_VALUE);
	  }
	  return iObjects[0].dt[0];
	 }
	/**
	 * возвращает строку с номером asdu системы.
	 */
	 public String GetAsdu()
	 {
		// Each address byte is written in hex without zero padding, so a byte 0x03 becomes "3";
		// GetIOA pads to two digits instead.
		return  Integer.toHexString((int)asduAddress[1]) + Integer.toHexString((int)asduAddress[0]);
	 }
    /**
     * Определяет категорию запроса.
     */
	 protected byte GetUserClass(byte at, RequestObject ro)
	 {
		// For C_AS_TB_1 and C_CI_NA_1 this relies on iObjects from the last Translate. The first
		// maps its command byte through CmdToUserClass; the second returns its qualifier byte
		// itself as the class. M_IT_TB_1 is class 9 only when answering a C_AS_TB_1 request
		// object, otherwise class 2.
		switch(at)
		{
			case AsduType.M_LP_TB_1:
				return UserClass.UserClass3;
			
			case AsduType.M_MU_TB_1:
				return UserClass.UserClass4;
			
			case AsduType.M_NU_TB_1:
				return UserClass.UserClass6;
			
			case AsduType.M_ITT_TC_1:
				return UserClass.UserClass7;
				
			case AsduType.M_LG_TB_1:
				return UserClass.UserClass5;

			case AsduType.C_AS_TB_1:// data request cmd
				return CmdToUserClass(((Byte)iObjects[0].value[0]).byteValue());
				
			case AsduType.M_ME_TF_1:
				return UserClass.UserClass1;
				 
			case AsduType.M_IT_TB_1:
				if(ro != null && ro.RequestType == AsduType.C_AS_TB_1)
					return UserClass.UserClass9;
				else
					return UserClass.UserClass2;
			
			case AsduType.C_CI_NA_1:
				return ((Byte)iObjects[0].value[0]).byteValue();
			
			case AsduType.C_CS_NA_1:
				return UserClass.None;
			
			case AsduType.P_ME_NA_1:
				return UserClass.UserClass8;
		}
		return UserClass.None;
	 }
	 
	 /**
	  * Список номеров счетчиков из БД.
	  */
	protected Object[] GetMeterList(String asdu)
	{	
		// Reads every meter row and returns each meter's np as a String; an empty table gives an
		// empty array.
		Vector<t_meter> v = DBTable.ReadToVector(new t_meter(),null, null);
		Object[] list = new Object[v.size()];
		for(int i = 0; i < v.size(); i++)
		{
			t_meter meter = v.elementAt(i);
			list[i] = String.valueOf( meter.np);
		}
		return list;
	}
	/**
	 * Определение списка станций для запроса
	 */
	protected Object[] GetNps(byte at, byte uc)
	{
		// A command or interrogation targets only the station encoded in the request's IOA.
		// C_CS_NA_1 targets none, so SendData sends nothing but the termination. Other types cover
		// every meter, and a database error leaves an empty list with the exception in
		// lastException.
		if(at == AsduType.C_AS_TB_1 || at == AsduType.C_CI_NA_1)
		{
			Object[] np = new Object[1];
			np[0] = GetIoaNP(0);
			return np;
		}
		else if(at == AsduType.C_CS_NA_1) return new Object[0];
		try
		{
			return GetMeterList(GetAsdu());
		}
		catch (Exception ex)
		{
			lastException = ex;
			return new Object[0];
		}
	}
	/**
	 * Количество направлений для формирования многонаправленных запросов.
	 */
	protected int GetDrCnt(byte uc)
	{
		// Number of directions SendData walks per station: none for class None, one for classes 4,
		// 5 and 6, four for every other class.
		if(uc == UserClass.None) return 0;
		if(uc == UserClass.UserClass6) return 1;
		if(uc == UserClass.UserClass5) return 1;
		if(uc == UserClass.UserClass4) return 1;			
		return 4;
	}
 
	/**
	 * строит информационный адрес объекта.
	 */
	protected short[] GetIOA(String prefix)
	{
		while(prefix.length() < 3) prefix = "0" + prefix;
		// Builds the IOA as decimal digits: address byte [1] then [0] in hex, two digits each,
		// then the three-digit prefix, parsed as one decimal number and split into three bytes.
		// Example: bytes [1] = 0x10 and [0] = 0x03 with prefix "011" give 1003011. GetIoaAsdu,
		// GetIoaNP and GetIoaDR take that number back apart as "1003", "01" and "1".
		String asdu1 = Integer.toHexString((int)asduAddress[1]);
		String asdu0 = Integer.toHexString((int)asduAddress[0]);
		if(asdu0.length() == 1)  asdu0 = "0" + asdu0;
		if(asdu1.length() == 1)  asdu1 = "0" + asdu1;
		String ioas = asdu1 + asdu0 + prefix;
		int ioa_int = Integer.parseInt(ioas);			
		short ioa_bytes[] = new short[3];
		short x[] = Utils.intToShortArray(ioa_int);
		ioa_bytes[0] = x[0];
		ioa_bytes[1] = x[1];
		ioa_bytes[2] = x[2];
		
		return ioa_bytes;
	}
	
	/**
	 * Определяет тип пакета.
	 */
	protected byte GetAsduType(byte uc)
	{
		// Response type for a user class. Classes 2 and 9 share M_IT_TB_1, classes 3 and 3_ share
		// M_LP_TB_1, and unmatched classes give NONE.
		switch(uc)
		{
			case UserClass.None:
				return AsduType.NONE;
			
			case UserClass.UserClass1:
				return AsduType.M_ME_TF_1;
		
			case UserClass.UserClass2:
			case UserClass.UserClass9:
				return AsduType.M_IT_TB_1;
			
			case UserClass.UserClass3:
			case UserClass.UserClass3_:
				return AsduType.M_LP_TB_1;
			
			case UserClass.UserClass4:
				return AsduType.M_MU_TB_1;
				
			case UserClass.UserClass5:
				return AsduType.M_LG_TB_1;
			
			case UserClass.UserClass6:
				return AsduType.M_NU_TB_1;
			
			case UserClass.UserClass7:
				return AsduType.M_ITT_TC_1;
		}
		return AsduType.NONE;
	}
	/**
	 * Чтение пакета, определение типа. Возвращение ошибки если пакет не логического типа (не в формате телеуправления)
	 */
	protected byte Read(InputStream con, byte[] data, int[] recv, short ft[], String message)
	{
		// Any ReadNum failure is reported as ReadError. sendNum is refreshed from every frame
		// read, and MakePack later acknowledges it.
		if (ReadNum(con, data, recv) != 0)
			return eErrors.ReadError;		
		sendNum = GetSendFrameNum(data);		
		Utils.BufToLog(getLogger(), data, recv[0], false);
		if(GetFrameType(data,recv[0], ft) != 0) return eErrors.UnknownType;//получение кода состояния
		return 0;
	}
	
	protected Object[][] GetNextData(String asdu, String np, String dr, byte uc, Date dt[][])
	{
	 Object[][] o,o1 = null;
	 // Returns rows of values for one meter, station np and direction dr, and writes the row
	 // timestamps into dt[0]. An unknown meter number or missing data gives null, which SendData
	 // skips.
	 int numberMeter = DBTable.GetMetterId( np );
	 //проверка на наличие счетчика с таким номером в БД
	 if(numberMeter == -1) return null;
	 
	 switch(uc)
	 {
		 case UserClass.UserClass1:
			 o = null;
			 break;

		 case UserClass.UserClass2:
			// Class 2: today's day-begin reading for tariff 1, scaled by 1000; a negative result
			// means no value.
			Date dd = Utils.Today();
			dt[0][0] = dd;
			
			Date today = Utils.Today();			 
			double val = DBTable.GetDayBegin( numberMeter, dr, today, dt[0][0], 1 ) * 1000.0;
			if(val < 0) {o = null;break;}
				o = new Object[1][];
				o[0] = new Object[1];
				o[0][0] = new Double(val);
			 break;

		 // Class 3 reads the interval graph for the date GetRequestDate already placed in
		 // dt[0][0].
		 case UserClass.UserClass3:
			o = new Object[1][];
			o[0] = DBTable.GetGr( numberMeter, dr, dt[0][0] );
			break;

		 // Class 6 answers with the device's current time as both value and stamp.
		 case UserClass.UserClass6:
			 o = new Object[1][];
			o[0] = new Object[1];
			dt[0][0] = new Date( Utils.Now() );
			o[0][0] = new Date( Utils.Now() );
			break;

		 case UserClass.UserClass4:
			o = DBTable.GetLastMultim( numberMeter, dr, dt );
			break;

		 case UserClass.UserClass5:
			o = new Object[1][];
			o[0] = DBTable.GetJurnal( numberMeter, dt[0][0] );
			break;

		 // Class 7 collects tariffs 1 to 5 for the requested date. A missing tariff 1 drops the
		 // whole row, and later missing tariffs become 0. Example: tariff 1 = 12.5 gives 12500.0,
		 // and a missing tariff 3 gives 0.0.
		 case UserClass.UserClass7:
			 o1 =  new Object[1][];
			o1[0] = new Object[5];
			Date dt_val = new Date(dt[0][0].getTime());
			
			for ( byte ii = 1; ii < 6; ii++ )
			{	
				val = DBTable.GetDayBegin( numberMeter, dr, dt_val, dt[0][0], ii ) * 1000.0;
				if(val < 0)// значение тарифа не найдено
				{
					//если по первому тарифу что-то найдено, остальные ненайденные тарифы равны 0
					if(ii > 1){ val = 0;}				
					else {o1 = null; break;}
				}
				 o1[0][ ii - 1 ] = new Double( val );
			}
			o = o1;
			break;

		 case UserClass.UserClass9:
			o = DBTable.GetGrPokaz( numberMeter, dr, dt );
			break;			 
		 default:
			 o = null;
			 break;
  }
  return o;
 }
	
	/**
	 * 	Возвращает true только для категории 8 и станции "01".
	 */
	protected boolean NextData(String asdu, String np, String dr, Object value, int valueIndx, byte uc, Date dt)
	{
		if(value == null) return false;
		 if(uc == UserClass.UserClass8 && np.compareTo("01") == 0) return true;
		 return false;
	 }

	/**
	 * Walks every station from GetNps and every direction from GetDrCnt and fetches their rows.
	 * Each row goes out as one ASDU with cause acReq, and one frame is read back after each. An
	 * activation termination closes the answer when result is still 0.
	 */
	protected byte SendData(byte[] data, OutputStream outS, InputStream inS)
	{
		byte result = 0;
		int recv[] = new int[1];recv[0] = 0;
		short ft[] = new short[1];ft[0] = FrameType104.ft104ASDU;		
		Date dt[][] = new Date[1][];
		dt[0] = new Date[1];		
		String asdu = GetAsdu();		
		byte uc = GetUserClass(asduType, null);				
		Object np[] = GetNps(asduType, uc);		
		int drCnt = GetDrCnt(uc);
		
		for (int inp = 0; inp < np.length; inp++) 
		{
			
			for(byte idr = 1; idr <= drCnt;idr++)
			{
				// The last IOA digit of the request selects a direction. When four directions
				// apply and that digit is not 0, only that direction is served; 0 serves all four.
				// Example: a request IOA ending in 2 leaves only idr 2.
				byte idr_sh = Byte.parseByte(GetIoaDR(0));
				
				//если направленность запроса задана
				if(drCnt > 1 && idr_sh != 0)
				{
					if(idr_sh != idr) continue;
				}				
				
				// Local array for the reply; the field iObjects keeps the parsed request that
				// GetRequestDate and GetIoaDR still read.
				IObject iObjects[] = new IObject[1];
				iObjects[0] = new IObject();
				// The prefix is the station number plus the direction digit, e.g. "01" and 1 give
				// "011".
				iObjects[0].ioa = GetIOA(np[inp].toString() + idr);						
				
				//get requested date range
				dt[0][0] = GetRequestDate(asduType);
				
				//получение пакета данных в виде Object[][]
				Object value[][] = null;
				
				try 
				{
					Byte drx = new Byte(idr);
					value = GetNextData(asdu, np[inp].toString(), drx.toString(), uc, dt );					
				} 
				catch (Exception e1) 
				{
					lastException  = e1;
					value = null;					
				}
				
				//нет данных или пустые данные, переходим на следующее направление
				if( value == null || value[0] == null){continue;}	  
				
				for(int send = 0; send < value.length;send++)
				{
					iObjects[0].value = value[send];
					iObjects[0].dt[0] = dt[0][send];
					
					MakePack(data, 0, GetAsduType(uc), AsduCause.acReq, iObjects, recv);			
					
					if(( result = Write(outS, data, recv, FrameType104.ft104ASDU, null,null, saveToLog)) != 0 ) //logging
						break;
					if(( result = Read(inS, data, recv, ft, "" ))	!= 0 )
						break;
				}
			}
		}

		if( result == 0 )
		{
			 MakeDataRequest_ActTerm(data, recv);
			 result = Write(outS, data, recv,FrameType104.ft104ASDU, null,null, saveToLog);//logging
		}
		return result;		
	}
	
	/**
	 * 	Если передача данных еще не активирована, то посылается u = 0x07 и ожидается ответ u = 0x0B.
	 */
	protected byte SendDtActivation(InputStream inS, OutputStream outS, String[] mes, 
			byte[] data, int[] recv, short[] ft	)
	{
		// Runs once per session: it sends STARTDT act and requires STARTDT con as the next frame.
		// Afterwards startDtActivation turns it into a no-op on every loop pass.
		byte pe = 0;
		if(!startDtActivation)
		{
			Write( outS, data, recv, FrameType104.ft104StartDtActivation, null,mes,saveToLog);//logging
			pe = Read( inS, data, recv, ft, mes[0] );
			if (pe != 0)
				return pe;		
			if (ft[0] != FrameType104.ft104StartDtConfirm)
				return eErrors.ReadError;
			startDtActivation = true;
		}
		return pe;
	}
	
	 
	 /**
	  * Возвращает тип формата запроса исходя из байта категории запроса asduType.
	  */
	 protected byte GetRequestType(byte at)
	 {
	  // Maps an ASDU type to how RunSlave handles it: file transfer, parameter load, or a single
	  // request answered with data.
	  if(at == AsduType.NONE) return RequestType.Unknown;
	  if(at == AsduType.F_FR_NA_1) return RequestType.FileTransfer;// file
	  if(at == AsduType.P_ME_NA_1) return RequestType.ParamLoad;
	  return RequestType.Default;// single asdu
	 }
	 
	protected byte RecieveFile(byte[] data, InputStream con)
	{ return 0;
	 }
	
	/**
	 * Формирует строковое представление asdu из числового значения ioa объекта
	 */
	protected String GetIoaAsdu(int objectIndx)
	{
		// The IOA bytes are combined little-endian into one number and read as decimal digits;
		// everything before the last three digits is the ASDU part. Example: 1003011 gives "1003".
		// The number needs at least four digits.
		int aoiInt = (int)iObjects[objectIndx].ioa[0] + (int)iObjects[objectIndx].ioa[1] * 256+(int)iObjects[objectIndx].ioa[2] * 65536;
		int asduEnd = Integer.toString(aoiInt).length() - 4; //net adres count
		return Integer.toString(aoiInt).substring(0, asduEnd + 1);
	}
	/**
	 * Формирование строчного представления номера станции, к которой 
	 * неоходимо получить данные.
		*/ 
	protected String GetIoaNP(int objectIndx)
	{
		// The two digits after the ASDU part: 1003011 gives "01".
		int aoiInt = (int)iObjects[objectIndx].ioa[0] + (int)iObjects[objectIndx].ioa[1] * 256 + (int)iObjects[objectIndx].ioa[2] * 65536;
		int asduEnd = Integer.toString(aoiInt).length() - 4; //net adres count				
		return Integer.toString(aoiInt).substring(asduEnd + 1, asduEnd + 3);
	}
	/**
	 * Получение направления запроса (последняя цифра ioa).
	 */
	protected String GetIoaDR(int objectIndx)
	{
		// The last decimal digit: 1003011 gives "1".
		int aoiInt = (int)iObjects[objectIndx].ioa[0] + (int)iObjects[objectIndx].ioa[1] * 256+(int)iObjects[objectIndx].ioa[2] * 65536;
		int i = Integer.toString(aoiInt).length() - 1;
		return Integer.toString(aoiInt).substring(i, i + 1);
	}	
	/**
	 * Определение номера категории запроса из команды пакета телеуправления.
	 */
	protected byte CmdToUserClass(byte cmd)
	{
		// Unknown commands give None, which GetDrCnt turns into zero directions, so no data is
		// sent.
		switch(cmd)
		{
			case AsduCmd.GET_TIME:
				return UserClass.UserClass6;
			
			case AsduCmd.GET_LP:
				return UserClass.UserClass3;			
			
			case AsduCmd.GET_EVLOG:
				return UserClass.UserClass5;
			
			case AsduCmd.GET_MULT:
				return UserClass.UserClass4;
			
			case AsduCmd.GET_LPMV:
				return UserClass.UserClass9;
				
			case AsduCmd.GET_CMV_TZ:
			case AsduCmd.GET_1DMV_TZ:
				return UserClass.UserClass7;		
		}
		
		return UserClass.None;
	}

	/**
	 * Writes seven bytes: milliseconds within the minute in two bytes, then minute, hour, day,
	 * month and a seven-bit year offset from 2000, each masked to its field width. Example: 42 s
	 * 250 ms gives 42250.
	 */
	private byte Set_CP56Time2a(byte[] data, int offset, Date dt)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		//срезаем лишнее
		data[offset + 6] = (byte)(c.get(Calendar.YEAR) - 2000); data[offset + 6] &= 0x7F;//year
		data[offset + 5] = (byte)(c.get(Calendar.MONTH) + 1); data[offset + 5] &= 0x0F;//month
		data[offset + 4] = (byte)c.get(Calendar.DATE); data[offset + 4] &= 0x1F;//day
		data[offset + 3] = (byte)c.get(Calendar.HOUR_OF_DAY); data[offset + 3] &= 0x1F;//hour
		data[offset + 2] = (byte)c.get(Calendar.MINUTE); data[offset + 2] &= 0x3F;//min
		int mili = (short)c.get(Calendar.SECOND);
		mili *= 1000; mili += c.get(Calendar.MILLISECOND);	
		byte x[] = Utils.shortToByteArrayReverse(mili);//msec -> only two bytes
		System.arraycopy(x, 0, data, offset, 2);
		return 0;
	}

	/**
	 * Same layout, but the milliseconds, minute and hour bytes are zeroed, so only the day is
	 * carried.
	 */
	private byte Set_CP56Time2a_OnlyDate(byte[] data, int offset, Date dt)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		//срезаем лишнее
		data[offset + 6] = (byte)(c.get(Calendar.YEAR) - 2000);
		data[offset + 6] &= 0x7F;//year
		data[offset + 5] = (byte)(c.get(Calendar.MONTH) + 1);
		data[offset + 5] &= 0x0F;//month
		data[offset + 4] = (byte)c.get(Calendar.DATE);
		data[offset + 4] &= 0x1F;//day
		//время обнуляется
		data[offset + 3] = data[offset + 2] = data[offset + 1] = data[offset] = 0;
		return 0;
	}

	private byte Set_CP56Time2a(byte[] data, int offset, IObject[] objects, int objIndx)
	{
	 return Set_CP56Time2a(data, offset, objects[objIndx].dt[0]);
	}
	
	private byte Set_Int32(byte[] data, int offset, IObject[] objects, int objIndx, int valueIndx)
	{
		// Rounds half up through floor(x + 0.5): 12.5 gives 13, 12.4 gives 12, -2.5 gives -2.
		int i = (int)Math.floor(((Double)objects[objIndx].value[valueIndx]).doubleValue() + 0.5);
		byte x[] = Utils.intToByteArray(i);
		System.arraycopy(x, 0, data, offset, 4);
		return 0;
	}
	
	private byte Set_ShortFloat(byte[] data, int offset, IObject[] objects, int objIndx, int valueIndx)
	{		
		// The Double is narrowed to a 32-bit float before encoding.
		float f = ((Double)objects[objIndx].value[valueIndx]).floatValue();
		return Set_ShortFloat(data, offset, f);			
	}
	
	private byte Set_ShortFloat(byte[] data, int offset, float f)
	{		
		byte x[] = Utils.floatToByteArray(f);
		System.arraycopy(x,0,data,offset,4);
		return 0;			
	}
	
	private float GetGRKoef_ToInt16(float max, float min)
	{
		// Scale that maps the span max - min onto 0..65535. Example: max 10 and min 2 give
		// 8191.875, so 6 becomes (6 - 2) * 8191.875 = 32767.5, stored as 32767. With max equal to
		// min the factor is infinite; 0 * Infinity is NaN, and every value then encodes as 0.
		return (float)65535 / (max - min); 
	}

	/**
	 * Fills the ASDU at offset: type, object count (written last), cause, originator 0 and common
	 * address, then the objects for the type. size[0] gets the ASDU length without the six-byte
	 * APCI.
	 */
	protected byte MakePack101(byte[] outBuffer, int offset, byte at, byte ac, IObject[] objects, int[] size)
	{
		// A zero type keeps the type byte already in the buffer.
		outBuffer[offset + 0] = (at!=0) ? at : outBuffer[offset + 0];
		outBuffer[offset + 2] =  ac;// reason for transmition
		outBuffer[offset + 3] =  0;// initial
		//общий адрес ASDU
		outBuffer[offset + 4] = (byte)asduAddress[0];
		outBuffer[offset + 5] = (byte)asduAddress[1];
		byte objCount = 0;
		int asduSize = 6;
		switch(at)
		{
			case AsduType.M_LP_TB_1://interval
			{
				byte grCnt = (byte)objects[0].value.length;
				objCount = 1;
				// 18 bytes of header, IOA, count, max and min, then three bytes per slot including
				// two padding slots, then a seven-byte date. For 48 values: 18 + 150 + 7 = 175.
				asduSize = 18 + 3 * (grCnt+2) + 7;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				
				// Negative values mark empty slots and are left out of the minimum.
				float min = java.lang.Float.MAX_VALUE;
				float max = java.lang.Float.MIN_VALUE;
				//поиск в пакете max and min energy
				for(int i = 0; i < objects[0].value.length;i++)
				{
					double d = (Double)objects[0].value[i];
					if(d > max) max = (float)d;

					if(d < 0) continue;
					if(d < min) min = (float)d;
				}

				outBuffer[offset + 6 + 3] = grCnt;//polutray count 

				Set_ShortFloat(outBuffer, offset + 6 + 3 + 1, max);
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 5, min);
				
				//получение коэффицента преобразования получасового показателя в UINT16
				float koef = GetGRKoef_ToInt16(max, min);
				// Each slot is a 16-bit scaled value plus a quality byte: 0xC9 for empty slots,
				// 0x6C for filled ones.
				for(int i = 0; i < grCnt;i++)
				{
					if((Double)objects[0].value[i] < 0)//empty value
					{
						//writing invalid value
						byte[] valBytes = Utils.shortToByteArray(0);
						System.arraycopy( valBytes, 0, outBuffer, offset + 6 + 3 + 9 + 3 * i, 2);
						outBuffer[offset + 6 + 3 + 11 + 3 * i] = (byte)0xC9;
					}
					else
					{
						//конвертация float 32 в UINT16 для каждого получасового
						float ff = ((Double)objects[0].value[i]).floatValue() - min;
						ff *= koef;
						// The float passes through int before the short cast, so values up to
						// 65535 keep their unsigned scaled value in the low 16 bits.
						byte valBytes[] = Utils.shortToByteArrayReverse(((short)ff));
						System.arraycopy( valBytes, 0, outBuffer, offset + 6 + 3 + 9 + 3 * i, 2);
						outBuffer[offset + 6 + 3 + 11 + 3 * i] = (byte)0x6C;
					}
				}
				//дополняем для 48 значений получасового запроса к 50
				byte valBytes[];
				// The two padding slots at 144 and 147 sit right after 48 value slots.
				valBytes = Utils.shortToByteArray(0);
				System.arraycopy( valBytes, 0, outBuffer, offset + 6 + 3 + 9 + 144, 2);
				outBuffer[offset + 6 + 3 + 11 + 144] = (byte)0xC9;

				valBytes = Utils.shortToByteArray(0);
				System.arraycopy( valBytes, 0, outBuffer, offset + 6 + 3 + 9 + 147, 2);
				outBuffer[offset + 6 + 3 + 11 + 147] = (byte)0xC9;
				//только дата
				Set_CP56Time2a_OnlyDate( outBuffer, offset + 6 + 12 + 3 * (grCnt+2), objects[0].dt[0] );						
				break;
			}

			// Twelve floats from value[0..11] at +9, then the stamp at +57: 6 + 3 + 48 + 7 = 64
			// bytes.
			case AsduType.M_MU_TB_1://energy
				objCount = 1;
				asduSize = 64;
				//set object addres
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
                 //value
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 0, objects, 0, 0 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 4, objects, 0, 1 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 8, objects, 0, 2 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 12, objects, 0, 3 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 16, objects, 0, 4 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 20, objects, 0, 5 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 24, objects, 0, 6 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 28, objects, 0, 7 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 32, objects, 0, 8 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 36, objects, 0, 9 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 40, objects, 0, 10 );
				Set_ShortFloat(outBuffer, offset + 6 + 3 + 44, objects, 0, 11 );
				//set CP56Time2a stamp
				System.out.println("DETEMAKE>>" +  objects[0].dt[0]);
				Set_CP56Time2a(outBuffer, offset + 6 + 3 + 48, objects, 0);
				break;

			// Device time from value[0], then the object's stamp: 6 + 3 + 7 + 7 = 23.
			case AsduType.M_NU_TB_1:
				objCount = 1;
				asduSize = 23;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				Set_CP56Time2a(outBuffer, offset + 6 + 3, (Date)objects[0].value[0]);
				Set_CP56Time2a(outBuffer, offset + 6 + 3 + 7, objects, 0);
				break;

			// Five rounded Int32 values from value[0..4], then the stamp: 6 + 3 + 20 + 7 = 36.
			case AsduType.M_ITT_TC_1:// short counters
				objCount = 1;
				asduSize = 36;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
					//DayBegin
					Set_Int32( outBuffer, offset + 9, objects, 0, 0 );
					//Maximum
					Set_Int32( outBuffer, offset + 9 + 4, objects, 0, 1 );
					//Minimum
					Set_Int32( outBuffer, offset + 9 + 8, objects, 0, 2 );
					//DayMax
					Set_Int32( outBuffer, offset + 9 + 12, objects, 0, 3 );
					//Average
					Set_Int32( outBuffer, offset + 9 + 16, objects, 0, 4 );
					Set_CP56Time2a( outBuffer, offset + 9 + 20, objects, 0 );
				break;

			// Thirty eight-byte records, each an event byte and a CP56Time2a stamp, taken from
			// value pairs (byte, date): 6 + 3 + 240 = 249. Each record's date is written through
			// objects[0].dt[0], which ends up holding the last one.
			case AsduType.M_LG_TB_1:
				objCount = 1;
				asduSize = 249;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				outBuffer[offset + 6] = outBuffer[offset + 6]++;
				for (int j = 0; j < 30; j++)
				{
					outBuffer[offset + 6 + 3 + j * 8] = (Byte)objects[0].value[2 * j];
					objects[0].dt[0] = (Date)objects[0].value[2 * j + 1];
					Set_CP56Time2a(outBuffer, offset + 6 + 3 + j * 8 + 1, objects, 0);
				}
				break;

			case AsduType.C_AS_TB_1:// request cmd
				objCount = 1;
				asduSize =  20;
				// A null objects array is how the confirmation and termination frames are built.
				// The body then keeps the bytes of the received request, which is sent back as it
				// came.
				if(objects == null) //if no more data request
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
					outBuffer[offset + 6 + 3 ]   = (Byte)objects[0].value[0];// byte 0
					outBuffer[offset + 6 + 3 + 1 ] = 0x04;// byte 1
					outBuffer[offset + 6 + 3 + 2 ] = 0; // byte 2
					outBuffer[offset + 6 + 3 + 3 ] = 0x10; // byte 3
					// set time stamp
					Set_CP56Time2a( outBuffer,offset + 3 + 10, objects, 0 );
				break;

			// Fifteen bytes per object: IOA, float, quality byte and stamp. n objects take 6 + 15n
			// bytes, e.g. 2 objects take 36.
			case AsduType.M_ME_TF_1:
			{
				objCount = (byte)objects.length;
				asduSize = objCount == 1 ? 21 : 6 + 15 * objCount;
				int marker = 6;
				for (int i = 0; i < objCount; i++)
				{
					System.arraycopy( objects[i].Ioa(), 0, outBuffer, offset + marker, objects[i].ioa.length );
					marker += 3;
					Set_ShortFloat(outBuffer, offset + marker, objects, i, 0);
					marker += 4;
					outBuffer[offset + marker++] = (Byte)objects[i].value[1];
					Set_CP56Time2a(outBuffer, offset + marker, objects, i);
					marker += 7;
				}
				break;
			}

			// One element per value of the single object, all with the same IOA, stamped 30
			// minutes apart from dt. Three values give stamps at +0, +30 and +60 minutes and 51
			// bytes. Negative values go out as 0 with quality 0xC9 and are also replaced by 0.0 in
			// the caller's array.
			case AsduType.M_IT_TB_1:
			{
				objCount = (byte)objects[0].value.length;
				asduSize = 15 * objCount + 6;
				Date dt = objects[0].dt[0];
				for (int i = 0; i < objCount; i++)
				{
					System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6 + i * 15, objects[0].ioa.length );
					byte code = 0x6C;
					if ((Double)objects[0].value[i] < 0)
					{
						objects[0].value[i] = new Double(0.0);
						code = (byte)0xC9;
					}
					Set_Int32(outBuffer, offset + 9 + i * 15, objects, 0, i);
					outBuffer[offset + 13 + i * 15] = code;
					//значения через каждые 30 минут
					Set_CP56Time2a(outBuffer, offset + 14 + i * 15, new Date(Utils.addMinutes(dt.getTime(), 30 * i)));
				}
				break;
			}
									
			case AsduType.C_CI_NA_1:
				objCount = 1;
				asduSize =  10;
				if(objects == null || objects[0] == null)
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				// A zero qualifier is not written, so the byte already in the buffer stays.
				if(((Byte)objects[0].value[0]).byteValue() != 0) outBuffer[offset + 9] =  (Byte)objects[0].value[0];
				break;

			case AsduType.C_CS_NA_1:// time sync
			{
				objCount = 1;
				asduSize = 16;
				if(objects == null) //if no more data request
				break;
				// The stamp is the current time, not a value from objects.
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				// set time stamp
				Date dt = new Date(Utils.Now());
				Set_CP56Time2a( outBuffer, offset + 6 + 3, dt);
				break;
			}

			case AsduType.P_ME_NA_1:
			{
				objCount = 1;
				asduSize = 12;
				if(objects == null)
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				// The value is written as a 16-bit number followed by a zero byte: 6 + 3 + 3 = 12
				// bytes.
				byte[] x = Utils.shortToByteArray(Integer.parseInt(objects[0].value[0].toString()));	
				System.arraycopy( x, 0, outBuffer, offset + 6 + 3, 2 );
				outBuffer[offset + 6 + 3 + 2 ] = 0;
				break;
			}

			case AsduType.F_FR_NA_1:
			{
				objCount = 1;
				asduSize = 13;
				if(objects == null)
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				//value
					outBuffer[offset + 6 + 3 + 0 ] = Byte.parseByte(objects[0].value[0].toString().substring(0, 1));
					outBuffer[offset + 6 + 3 + 1 ] = Byte.parseByte(objects[0].value[0].toString().substring(1, 2));
					byte x = (byte)(((Integer)objects[0].value[1]).intValue() & 0xFF);
					outBuffer[offset + 6 + 3 + 2 ] = x;
					x = (byte)((((Integer)objects[0].value[1]).intValue() & 0xFF00) >> 8);
					outBuffer[offset + 6 + 3 + 3 ] = x;
					x = (byte)((((Integer)objects[0].value[1]).intValue() & 0xFF0000) >> 16);
					outBuffer[offset + 6 + 3 + 4 ] = x;
				break;
			}

			case AsduType.F_SC_NA_1:
				objCount = 1;
				asduSize = 11;
				if(objects == null)
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );					
				//value
				outBuffer[offset + 6 + 3 + 0 ] = Byte.parseByte(objects[0].value[0].toString().substring(0, 1));
				outBuffer[offset + 6 + 3 + 1 ] = Byte.parseByte(objects[0].value[0].toString().substring(1, 2));
				outBuffer[offset + 6 + 3 + 2 ] = Byte.parseByte(objects[0].value[1].toString());				
				break;

			case AsduType.F_LS_NA_1:
				objCount = 1;
				asduSize = 13;
				if(objects == null)
					break;
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
				//value
				outBuffer[offset + 6 + 3 + 0 ] = Byte.parseByte(objects[0].value[0].toString().substring(0, 1));
				outBuffer[offset + 6 + 3 + 1 ] = Byte.parseByte(objects[0].value[0].toString().substring(1, 2));
				outBuffer[offset + 6 + 3 + 2 ] = (Byte)objects[0].value[1];
				outBuffer[offset + 6 + 3 + 3 ] = (Byte)objects[0].value[2];
				break;

			case AsduType.F_AF_NA_1:
				objCount = 1;
				asduSize = 14;
				if(objects == null)
					break;				
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );					
				//value
				outBuffer[offset + 6 + 3 + 0 ] = Byte.parseByte(objects[0].value[0].toString().substring(0, 1));
				outBuffer[offset + 6 + 3 + 1 ] = Byte.parseByte(objects[0].value[0].toString().substring(1, 2));
				outBuffer[offset + 6 + 3 + 2 ] = (Byte)objects[0].value[1];
				break;
				
			case AsduType.F_SG_NA_1:
				objCount = 1;
				if(objects == null)
					break;
				// The size grows by the segment length in value[2]; value[3] holds the segment
				// bytes.
				asduSize =  13 + ((Byte)objects[0].value[2]).byteValue();
				System.arraycopy( objects[0].Ioa(), 0, outBuffer, offset + 6, objects[0].ioa.length );
                //value
				outBuffer[offset + 6 + 3 + 0 ] = Byte.parseByte(objects[0].value[0].toString().substring(0, 1));
				outBuffer[offset + 6 + 3 + 1 ] = Byte.parseByte(objects[0].value[0].toString().substring(1, 2));
				outBuffer[offset + 6 + 3 + 2 ] = (Byte)objects[0].value[1];
				outBuffer[offset + 6 + 3 + 3 ] = (Byte)objects[0].value[2];//segment size
				System.arraycopy( objects[0].value[3], 0, outBuffer, offset + 6 + 3 + 4, ((byte[])objects[0].value[3]).length );
				break;

			default:
				break;
		}

		// objset offset byte
		outBuffer[offset + 1] = objCount;
		size[0] = asduSize;
		
		return 0;
	}

	/**
	 * Получение номера принятого кадра
	 */
	private short GetRecFrameNum(byte []data)
	{
	 // Receive counter from bytes 4 and 5 of the last received frame, without its format bit.
	 return (short)((short)(data[4] >> 1) + (short)(data[5] * 256 >> 1));		
	}

	/**
	 * формирование пакета завершения активации (COT = 10)
	 */
	protected byte MakeDataRequest_ActTerm(byte data[], int size[])
	{
		// The termination reuses asduType from the last Translate and the request bytes still in
		// data.
		return MakePack(data, 0, asduType, AsduCause.acActTerm, null, size);
	}
	
	/**
	 * формирует пакет данных предназначенный для передачи.
	 */
	protected byte MakePack(byte data[], int offset, byte at, byte ac, IObject objects[], int size[])
	{
		byte pe;
		
		// The ASDU is written from byte 6 onward first, because the next lines still read the
		// received frame's sequence fields in bytes 1 to 5 before overwriting them.
		pe = MakePack101(data, offset + FULL_PACK_SIZE, at, ac, objects, size);
		if(pe != 0) return pe;
		// после S- или U-кадра (data[1] == 4) номер приёма не меняется
		if (data[1] != 4) sendNum = (short)(GetSendFrameNum(data) + 1);
		// Our send number echoes the peer's receive counter, and our receive number acknowledges
		// the peer's send number plus one. Example: received byte 2 = 0x0A and byte 4 = 0x04 give
		// sendNum 6 and recNum 2, written as byte 2 = 0x04 and byte 4 = 0x0C.
		recNum = GetRecFrameNum(data);

		data[0] = 104;//formatted
		// The length counts the ASDU plus four control bytes: a 20-byte ASDU gives length 24 and a
		// 26-byte frame.
		data[1] = ( byte )( size[0] + FIXED_PACK_SIZE );
		data[2] = ( byte )(recNum << 1);
		data[3] = 0;
		data[4] = ( byte )(sendNum << 1);
		data[5] = 0;
		size[0] += FULL_PACK_SIZE;
		return 0;
	}
	
	/**
	 * формирование пакета подтверждения активации (COT = 7)
	 */
	protected byte MakeDataRequest_ActCon(byte data[], int size[])
	{
		
		// The confirmation reuses asduType from the last Translate and echoes the request bytes
		// still in data.
		return MakePack(data, 0, asduType, AsduCause.acActCon, null, size);
	}
	
	/**
	 * возвращает адрес объекта (ioa) из пакета
	 */
	protected short[] GetIOA(byte[] data, int offset)
	{
		short ioa_byte[] = new short[3];
		// Masked so each IOA byte is 0..255.
		ioa_byte[0] = (short)(data[offset + 0] & 0xFF);
		ioa_byte[1] = (short)(data[offset + 1] & 0xFF);
		ioa_byte[2] = (short)(data[offset + 2] & 0xFF);
		return ioa_byte;
	}	
	
	private byte Get_Int32(byte[] data, int offset, IObject[] objects, int objIndx, int valueIndx)
	{
		Integer i = new Integer(Utils.byteArrayToInt(data, offset));
		objects[objIndx].value[valueIndx] = i;
		return 0;
	}	

	private byte Get_CP56Time2a(byte[] data, int offset, Date[] dt)
	{
		// Starts from the current time and replaces every field, so the century comes from the
		// current year and only the seven-bit year offset comes from the frame. Fields are masked
		// to the same widths Set_CP56Time2a writes.
		dt[0] = new Date( Utils.Now() );
		Calendar c = Calendar.getInstance();
		c.setTime( dt[0] );
		//срезаем лишнее
	
		c.set(Calendar.YEAR, (c.get(Calendar.YEAR)/100 * 100) + (data[offset + 6] & 0x7F));//year
		c.set(Calendar.MONTH, (data[offset + 5] & 0x0F) - 1);//month
		c.set(Calendar.DATE,data[offset + 4] & 0x1F);//day
		c.set(Calendar.HOUR_OF_DAY, data[offset + 3] & 0x1F);//hour
		c.set(Calendar.MINUTE, data[offset + 2] & 0x3F);//min
		c.set(Calendar.SECOND, Utils.byteArrayToShortReverse(data, offset) / 1000);//sec
		c.set(Calendar.MILLISECOND, Utils.byteArrayToShortReverse(data, offset) % 1000);		
		dt[0] = c.getTime();
		return 0;
	}

	private byte Get_CP56Time2a(byte[] data, int offset, IObject[] objects, int objIndx)
	{
	 return Get_CP56Time2a(data, offset, objects[objIndx].dt);
	}
	
	private byte Get_ShortFloat(byte[] data, int offset, IObject[] objects, int objIndx, int valueIndx)
	{
		objects[objIndx].value[valueIndx] = new Float(Float.intBitsToFloat(Utils.byteArrayToInt(data, offset)));
		return 0;				
	}	

	private float GetGRKoef_ToFloat(float max, float min)
	{
		// Inverse of GetGRKoef_ToInt16: a raw 16-bit value times this factor plus min restores the
		// reading, e.g. max 10 and min 2 give 8 / 65535 per step.
		return (max - min) / (float)65535;		
	}
	
	/**
	 * Seconds of clock difference at which AddRequestSync queues a time-setting request.
	 */
	protected int syncMin = 5;
	/**
	 * Pending requests; AddRequestSync moves the Active mark onto the entry it inserts.
	 */
	protected java.util.Vector<RequestObject> requests = new java.util.Vector<RequestObject>();
	/**
	 * VSQ byte of the last translated ASDU, used as the object count.
	 */
	protected byte vsq;
	protected byte asduCause;
	/**
	 * When set, a received meter time (M_NU_TB_1) triggers AddRequestSync.
	 */
	protected boolean useSync;

	/**
	 * Добавляет запрос синхронизации времени, если расхождение времени счетчика
	 * с системным не меньше syncMin секунд.
	 */
	protected boolean AddRequestSync(Date meterDate)
	{
		Date now = new Date(Utils.Now());		
		// Compared in whole seconds: a meter clock 7 s off gives ts 7, which reaches syncMin 5,
		// while 4 s off returns false.
		int ts = (int) (Math.abs(now.getTime()/1000 - meterDate.getTime()/1000));
	
		if(ts < syncMin) return false;
		//сбрасываем активный запрос
		int activeIndx = 0;
		// The first active request loses its mark, and the sync request is inserted at its index
		// and marked active; with none active it is appended at the end.
		for ( ; activeIndx < requests.size(); activeIndx++)
		{
			if((requests.elementAt( activeIndx  )).Active == true)
			{
				(requests.elementAt( activeIndx  )).Active = false;
				break;
			}
		}
		// The IOA is built from prefix "010", i.e. station 01, direction 0.
		requests.insertElementAt(new RequestObject((byte)103, GetIOA("010"), now, new Integer(ts)),activeIndx);
		(requests.elementAt( activeIndx  )).Active = true;
		return true;
	}
	
	/**
	 * Установка системного времени
	 */
	protected void SetTime(Date dt)
	{
		ATUtils.SetTime(dt, getLogger());
	}
	/**
	 * действия в зависимости от категории ASDU
	 */			
	protected byte Translate(byte[] data, int offset, int len)
	{

		// The offset argument is ignored: the ASDU always starts after the six-byte APCI, and len
		// becomes the ASDU length.
		int FULL_PACK_SIZE = 6;
		offset = FULL_PACK_SIZE;
		len -= FULL_PACK_SIZE;
		if(len <= 0) {
			return eErrors.BufferTooShort;
		}
		// Byte +3 is skipped. A common address different from asduAddress rejects the frame before
		// any object is parsed.
		asduType = data[offset + 0];
		vsq = data[offset + 1];
		asduCause = data[offset + 2];
		if(((byte)asduAddress[0] != data[offset + 4]) || (((byte)asduAddress[1] != data[offset + 5])))	
			return eErrors.WrongCommonAsduAdress;

		switch(asduType)
		{
			case AsduType.M_LP_TB_1://interval
			{
				// value holds the count, max and min, then a value and quality pair per slot.
				byte iCount;
				iCount = data[offset + 6 + 3];//count of records
				iObjects = new IObject[1];
				iObjects[0] = new IObject();
				iObjects[0].value = new Object[3 + iCount * 2];
				iObjects[0].ioa = GetIOA(data, offset + 6);				
				iObjects[0].value[0] = new Byte(iCount);
				Get_ShortFloat(data, offset + 6  + 3 + 1, iObjects, 0, 1);
				Get_ShortFloat(data, offset + 6  + 3 + 5, iObjects, 0, 2);
				float koef = GetGRKoef_ToFloat((Float)iObjects[0].value[1], (Float)iObjects[0].value[2]);
				int k = 3;
				for (int j = 0; j < iCount; j++)
				{
					// Each raw slot is scaled back as raw * koef + min. A frame length byte of 179
					// is 4 control bytes plus the 175-byte ASDU that MakePack101 builds for 48
					// values, so its stamp follows 50 slots.
					iObjects[0].value[k++] =new Float(Utils.byteArrayToShort( data, offset + 6  + 3 + 9 + 3 * j) * koef + ((Float)iObjects[0].value[2]).floatValue());
					iObjects[0].value[k++] = new Byte(data[offset + 6  + 3 + 11 + 3 * j]);
				}
				//CP56Time2a stamp
				if(( 0xFF & data[1]) == 179)
					Get_CP56Time2a(data, offset + 6 + 12 + 150, iObjects, 0);
				else
					Get_CP56Time2a(data, offset + 6 + 12 + 144, iObjects, 0);
				break;
			}

			case AsduType.M_MU_TB_1://energy
				iObjects = new IObject[1];
				iObjects[0] = new IObject();
				iObjects[0].value = new Object[12];
				iObjects[0].ioa = GetIOA(data, offset + 6);
				Get_ShortFloat(data, offset + 6 + 3, iObjects, 0, 0);
				Get_ShortFloat(data, offset + 6 + 7, iObjects, 0, 1);
				Get_ShortFloat(data, offset + 6 + 11, iObjects, 0, 2);
				Get_ShortFloat(data, offset + 6 + 15, iObjects, 0, 3);
				Get_ShortFloat(data, offset + 6 + 19, iObjects, 0, 4);
				Get_ShortFloat(data, offset + 6 + 23, iObjects, 0, 5);
				Get_ShortFloat(data, offset + 6 + 27, iObjects, 0, 6);
				Get_ShortFloat(data, offset + 6 + 31, iObjects, 0, 7);
				Get_ShortFloat(data, offset + 6 + 35, iObjects, 0, 8);
				Get_ShortFloat(data, offset + 6 + 39, iObjects, 0, 9);
				Get_ShortFloat(data, offset + 6 + 43, iObjects, 0, 10);
				Get_ShortFloat(data, offset + 6 + 47, iObjects, 0, 11);
				Get_CP56Time2a(data, offset + 6 + 51, iObjects, 0);
				break;

			case AsduType.M_NU_TB_1://meter time
			{
				int objSize = 17;
				// Seventeen bytes per object: IOA, device time kept in value[0], and the object's
				// stamp. useSync looks only at the first object.
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[1];
				}
				for (int i = 0; i < vsq; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					Date[] dt = new Date[1];
					Get_CP56Time2a(data, offset + 6 + i * objSize + 3, dt);
					iObjects[i].value[0] = dt[0];
					Get_CP56Time2a(data, offset + 6 + i * objSize + 3 + 7, iObjects, i);
				}
				if (useSync)
					AddRequestSync((Date)iObjects[0].value[0]);
				break;
			}

			case AsduType.M_ITT_TC_1:// short counters
			{
				// Thirty bytes per object: IOA, five Int32 values and a stamp.
				int objSize = 30;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[5];
				}
				for (int i = 0; i < vsq; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					Get_Int32(data, offset + 6 + i * objSize + 3, iObjects, i, 0);
					Get_Int32(data, offset + 6 + i * objSize + 7, iObjects, i, 1);
					Get_Int32(data, offset + 6 + i * objSize + 11, iObjects, i, 2);
					Get_Int32(data, offset + 6 + i * objSize + 15, iObjects, i, 3);
					Get_Int32(data, offset + 6 + i * objSize + 19, iObjects, i, 4);
					Get_CP56Time2a(data, offset + 6 + i * objSize + 23, iObjects, i);
				}
				break;
			}

			// Thirty records, each an event byte and a stamp; dt[0] ends up holding the last
			// record's time.
			case AsduType.M_LG_TB_1:
				iObjects = new IObject[1];
				iObjects[0] = new IObject();
				iObjects[0].value = new Object[60];
				iObjects[0].ioa = GetIOA(data, offset + 6);
				for (int j = 0; j < 30; j++)
				{
					iObjects[0].value[2 * j] = new Byte(data[offset + 6 + 3 + j * 8]);
					Get_CP56Time2a(data, offset + 6 + 3 + j * 8 + 1, iObjects, 0);
					iObjects[0].value[2 * j + 1] = iObjects[0].dt[0];
				}
				break;

			case AsduType.C_AS_TB_1:// command
			{
				// Fourteen bytes per object: IOA, four bytes and a stamp. value[0] is the command
				// byte that GetUserClass and GetRequestDate read.
				int objSize = 14;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[4];
				}

				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new Byte( data[offset + 6 + i * objSize + 3] );
					iObjects[i].value[1] = new Byte( data[offset + 6 + i * objSize + 4] );
					iObjects[i].value[2] = new Byte( data[offset + 6 + i * objSize + 5] );
					iObjects[i].value[3] = new Byte( data[offset + 6 + i * objSize + 6] );
					Get_CP56Time2a(data, offset + 6 + i * objSize + 7, iObjects, i);
				}
				break;
			}

			// Accepted without parsing, so iObjects still holds the objects of the previous ASDU.
			case AsduType.M_BO_NA_1:
				break;

			case AsduType.M_ME_TF_1:
			{
				int objSize = 15;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[2];
				}

				for (int i = 0; i < vsq; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					Get_ShortFloat(data, offset + 6 + i * objSize + 3, iObjects, i, 0);
					iObjects[i].value[1] = new Byte(data[offset + 6 + i * objSize + 7]);
					Get_CP56Time2a(data, offset + 6 + i * objSize + 8, iObjects, i);
				}
				break;
			}

			case AsduType.M_IT_TB_1:
			{
				int objSize = 15;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[2];
				}
				
				for (int i = 0; i < vsq; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					Get_Int32(data, offset + 6 + i * objSize + 3, iObjects, i, 0);
					iObjects[i].value[1] = new Byte(data[offset + 6 + i * objSize + 7]);
					Get_CP56Time2a(data, offset + 6 + i * objSize + 8, iObjects, i);
				}
				break;
			}

			case AsduType.C_CI_NA_1:
			{
				// Objects are read eleven bytes apart. Only the IOA and the qualifier byte are
				// kept, with the epoch as their time.
				int objSize = 11;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[1];
				}

				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new Byte( data[offset + 6 + i * objSize + 3] );
					iObjects[i].dt[0] = new Date( 0 );
				}
				break;
			}

	    	// The received time is applied to the system clock. A failure is kept in
	    	// lastException, and the frame still counts as parsed.
	    	case AsduType.C_CS_NA_1:// set time
	    	{
				iObjects = new IObject[1];
				iObjects[0] = new IObject();
				iObjects[0].value = new Object[1];
				iObjects[0].ioa = GetIOA(data, offset + 6);
			    Get_CP56Time2a(data, offset + 6 + 3, iObjects, 0);
			    try
			    {
			    	SetTime( iObjects[0].dt[0] );
			    }
			    catch (Exception ex)
			    {
			    	lastException = ex;
			    }	    		
	    		break;
	    	}

			case AsduType.P_ME_NA_1:
			{
				int objSize = 6;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[3];
				}

				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new Short((short)(data[offset + 6 + i * objSize + 3] + data[offset + 6 + i * objSize + 4] * 256));
					iObjects[i].value[1] = new Integer(0);
					iObjects[i].dt[0] = new Date(Utils.Now());
				}
				break;
			}

			case AsduType.F_FR_NA_1:
			{
				int objSize = 8;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[2];
				}

				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					// The first two bytes are taken as characters; the next three form a
					// little-endian length, e.g. 0x10 0x27 0x00 gives 10000.
					iObjects[i].value[0] = new StringBuffer().append((char)data[offset + 6 + i * objSize + 3]).append((char)data[offset + 6 + i * objSize + 4]).toString();//yymm
					iObjects[i].value[1] = new Integer((data[offset + 6 + i * objSize + 5] & 0xFF) + (data[offset + 6 + i * objSize + 6] & 0xFF) * 256 + (data[offset + 6 + i * objSize + 7] & 0xFF) * 65536);
					iObjects[i].dt[0] = new Date(Utils.Now());
				}
				break;
			}

			case AsduType.F_LS_NA_1:
			{
				int objSize = 7;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[3];
				}
				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new StringBuffer().append((char)data[offset + 6 + i * objSize + 3]).append((char)data[offset + 6 + i * objSize + 4]).toString();//yymm
					iObjects[i].value[1] = new Byte( data[offset + 6 + i * objSize + 5] );
					iObjects[i].value[2] = new Byte( data[offset + 6 + i * objSize + 6] );
					iObjects[i].dt[0] = new Date(Utils.Now());
				}
				break;
			}

			case AsduType.F_AF_NA_1:
			{
				int objSize = 7;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[3];
				}

				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new StringBuffer().append((char)data[offset + 6 + i * objSize + 3]).append((char)data[offset + 6 + i * objSize + 4]).toString();//yymm
					iObjects[i].value[1] = new Byte( data[offset + 6 + i * objSize + 5] );
					iObjects[i].value[2] = new Byte( data[offset + 6 + i * objSize + 6] );
					iObjects[i].dt[0] = new Date(Utils.Now());					
				}
				break;
			}

			case AsduType.F_SG_NA_1:// segments
			{
				int objSize = 10;
				iObjects = new IObject[vsq];
				for (int j = 0; j < vsq; j++)
				{
					iObjects[j] = new IObject();
					iObjects[j].value = new Object[4];
				}
				for (int i = 0; i < iObjects.length; i++) {
					//get address of object
					iObjects[i].ioa = GetIOA(data, offset + 6 + i * objSize);
					iObjects[i].value[0] = new StringBuffer().append((char)data[offset + 6 + i * objSize + 3]).append((char)data[offset + 6 + i * objSize + 4]).toString();//yymm
					iObjects[i].value[1] = new Byte( data[offset + 6 + i * objSize + 5] );
					// The segment length comes from byte +6, and that many bytes are copied.
					byte count = data[offset + 6 + i * objSize + 6];
					iObjects[i].value[2] = new Byte( count );
					byte [] segment = new byte[count];
					for (int si = 0; si < count; si++)
						segment[si] = data[offset + 6 + i * objSize + 7 + si];
					iObjects[i].value[3] = (Object)segment;
					iObjects[i].dt[0] = new Date(Utils.Now());
				}
				break;
			}

			// Any other type returns UnknownType, which ends RunSlave's loop.
			default:
				return eErrors.UnknownType;
		}
		return 0;
	}
	
	/**
	 * Возвращает текст ошибки по коду
	 */
	public static String GetErrorMessage(byte pe)
	{
		// Unknown codes are reported with their number.
		switch (pe)
		{
			case eErrors.NO_ERRORS: return "No errors";
			case eErrors.PacketTooShort: return "Packet too short";
			case eErrors.BadStartChar: return "Bad start char";
			case eErrors.BadProtocolConfig: return "Protocol configuration error";
			case eErrors.BadStopChar: return "Bad stop char";
			case eErrors.BadBufferPointer: return "Bad buffer pointer";
			case eErrors.BadCheckSum: return "Bad check summ";
			case eErrors.SizeOutOfRange: return "Size out of range";
			case eErrors.UnknownType: return "Unknown type of packet";
			case eErrors.BadLinkAddres: return "Bad link address";
			case eErrors.BufferTooShort: return "Buffer too short";
			case eErrors.NotSuported: return "Operation not suported";
			case eErrors.ReadError: return "Read error";
			case eErrors.MakePackError: return "Make pack error";
			case eErrors.WriteError: return "Write error";
			case eErrors.RequestFinished: return "Request finished";
			case eErrors.ProcessDataExcption: return "Process data exception";
			case eErrors.NoRequests: return "No requests";
			case eErrors.SyncMaxError: return "Sync max error";
			case eErrors.Exception: return "Exception";
			case eErrors.ConnectionTimeLimit: return "Connection time limit";
			case eErrors.WrongCommonAsduAdress: return "Wrong common asdu address";
			case eErrors.FileOperationError: return "File operation error";
		}
		return new StringBuffer("Unknown error(").append(pe).append(")").toString();
	}
	
	/**
	 * Точка входа в подпрограмму получения данных от счетчика.
	 * Состоит из цикла посылки команд, принятия и интерпретации данных пока не возникнет условие окончания.
	 */
	private byte RunSlave(InputStream inS, OutputStream outS)
	{
	 // Each pass checks the session age, makes sure STARTDT was confirmed and reads one frame; the
	 // first nonzero result ends the loop. STARTDT and TESTFR activations get their confirmations,
	 // ASDUs are parsed and answered, and other control frames are simply read past.
	 String[] mes = new String[1];mes[0] = "";
	 Date dtStart = new Date(Utils.Now());
	 short ft[] = new short[1];ft[0] = FrameType104.ft104TestFrConfirm;
	 
	 byte result = 0;	 
	 try
	 {
	 int recv[] = new int[1];recv[0] = 0;
	 byte data[] = new byte[localBuffSize];
	 // Condition order matters: result is tested first, so every continue taken with an error
	 // stops the loop.
	 while( result == 0 && (result = CheckConnectionTime(dtStart)) == 0
			 && ((result = SendDtActivation(inS,outS, mes, data, recv, ft)) == 0)
			 && (( result = Read( inS, data, recv, ft, "" ))	== 0) )		 
	 {
		 switch(ft[0])
		 {

			case FrameType104.ft104StartDtActivation://STARTDT act -> con
				result = Write(outS, data,recv,FrameType104.ft104StartDtConfirm,null,null, saveToLog);//logging
				continue;

			case FrameType104.ft104TestFrActivation://TESTFR act -> con
				result = Write(outS, data,recv,FrameType104.ft104TestFrConfirm,null,null, saveToLog);//logging
				continue;
					
				case FrameType104.ft104ASDU:
					//ASDU deffine
					result = Translate(data, 0, recv[0]);
					if(result != 0) 
					{
						continue;
					}
					// A single request is confirmed, then one frame is read before SendData
					// streams the data. A parameter load is only confirmed.
					byte rt = GetRequestType(asduType);
					// Uses the first parsed object, so a parsed ASDU must carry at least one
					// object.
					logger.ToLog(new RequestObject(asduType , iObjects[0].ioa, iObjects[0].dt[0], iObjects[0].value[0]).toString(), LogLevel.MSG);
					switch(rt)
					{
						case RequestType.Default: //single asdu
							result = MakeDataRequest_ActCon(data, recv);
							if(result != 0 ) break;
							if(( result = Write(outS, data, recv, FrameType104.ft104ASDU,null,null, saveToLog)) != 0 ) break;//logging
							if(( result = Read( inS, data, recv, ft, "" ))	!= 0 ) break;
							result = SendData(data, outS, inS);
							
							break;

						case RequestType.FileTransfer:// recive file
							result = RecieveFile(data,inS);
							break;

						case RequestType.ParamLoad:
							NextData(GetIoaAsdu(0),GetIoaNP(0),GetIoaDR(0), iObjects[0].value[0],0, GetUserClass(asduType, null), iObjects[0].dt[0]);		
							result = MakeDataRequest_ActCon(data, recv);
							if(result != 0 ) break;
							if(( result = Write( outS, data, recv, FrameType104.ft104ASDU,null,null, saveToLog )) != 0 ) break;//logging
							break;
					}	
					continue;
			}
	 }
	 }
	 catch (Exception ex)
	 {
		 lastException = ex;
		 result = eErrors.Exception;
	 }
	 finally
	 {
		 // With isCloseCon, true by default, both streams are closed whatever the result.
		 if (inS != null && isCloseCon)
		 {
			 try
			 {
				 inS.close();
				 isconnect = false;
			 }
			 catch (IOException e)
			 {
				 e.printStackTrace();
			 }
		 }
		 if (outS != null && isCloseCon)
		 {
			 try
			 {
				 outS.close();
				 isconnect = false;
			 }
			 catch (IOException e)
			 {
				 e.printStackTrace();
			 }
		 }
	 }

	 // RequestFinished counts as success.
	 if(result == eErrors.RequestFinished)
	 {
		 result = 0;
	 }

	 if(result != 0)
	 {
		 // lastException is added only for eErrors.Exception.
		 logger.ToLog(GetErrorMessage(result) + (result == eErrors.Exception ? (" " + lastException.toString()) : " "), LogLevel.ERROR);
	 }
	 else
	 {logger.ToLog("Request finished", LogLevel.MSG);}
	
	 logger.ToLog("Traffic: input = [" + inTraffic + "] output = [" + outTrafic + "]" , LogLevel.MSG);	 
	 Date now = new Date(Utils.Now());
	 long lastSessionDuration =  (now.getTime() / 1000) - (dtStart.getTime() / 1000);
	 logger.ToLog("Request time: [" + lastSessionDuration + " sec ]" , LogLevel.MSG);
	 // Counters are cleared so each session logs only its own traffic.
	 inTraffic = 0;
	 outTrafic = 0;
	 
	 return result;
	}

	/**
	 * Returns -5 when the SIM cannot be selected, -1 on an exception, and 0 otherwise, including
	 * when no connection came up. The Tcp connection is closed on every path. stopTime must not be
	 * null.
	 */
	public int Execute(Date stopTime)
	{
        InputStream is = null;
        OutputStream os = null;
        Tcp con = null;
        
		try {
		 	if(!SetSim()) return -5;				
			getLogger().ToLog("Start Iec104 protocol, mode = "+ mode, LogLevel.MSG);
			con = new  Tcp ( logger, serverIP,serverPort.toString(),APN, hold_gprs); 
			con.Active = (mode == 0);
			con.Background = true;
			con.Open();
			//ожидание соединения
			while  ( !isconnect && !terminated) 
			{
				// While the connection is still waiting, the loop sleeps a second and stops once
				// stopTime has passed. Once it stops waiting, it is either connected or the task
				// ends.
				if(!con.isConnected() && con.isWaiting())
				{
					 if (!isconnect && !terminated)
						 Thread.sleep(1000);
					terminated = Utils.trimDate( Utils.Now() ) > stopTime.getTime();
					continue;
				}
				
				if(con.isConnected())
					isconnect = true;
				else
					terminated = true;
				
				break;
			}
			
			if( isconnect )
			{
				getLogger().ToLog("Connected", LogLevel.MSG);
				is = con.getInputStream();
				os = con.getOutputStream();
			    // Two-second pause before the protocol starts.
			    Thread.sleep(2000);
				RunSlave(is,os);						
			}
			getLogger().ToLog("Iec104 task completed. Exit from task ...", LogLevel.MSG);
			return 0;

		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			logger.ToLog("Protocol error - " + ex.toString(), LogLevel.ERROR);
		    return -1;
		}
		finally {
			if (con != null)
				con.Close();
		}					
	}	
	
	/**
	 * Конфигурирует порт для работы с выбранной симкой
	 */
	private boolean SetSim()
	{
		// The AT channel is released on both paths; any failure is logged and returns false.
		boolean result = false;
		ATCommand at = null;
		try {
			logger.ToLog("Changing sim card to " + NumSIM + "...", LogLevel.MSG);
			at = new ATCommand(false);
			ATUtils.SelectSIM(NumSIM,at, logger);
			at.release();
			result = true;
		} catch (Exception e) {
			this.logger.ToLog("Set sim error!" + e.toString(), LogLevel.ERROR);
			if (at != null){
				try {
					at.release();
				} catch (Exception e1) {
				}
			}
		}
		return result;
	}		
}
