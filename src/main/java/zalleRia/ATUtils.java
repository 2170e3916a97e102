package zalleRia;

import jaldeLia.Utils;
import jaldeLia.connects.SerialPort;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ATUtils {

  public static String SIM1ID = null;
  public static String SIM2ID = null;
  
  /***********************************************************************
   * Получение ICCID SIM1 и SIM2 с которыми работает модем, с записыванием их в статические переменные в классе.
   *********************************************************************** */
  public static void GetSimIds(Logger log) {
    ATCommand AT = null;
    try {
      AT = new ATCommand(false);
      
      
      I2Csend("<aFE4000>", AT, null); // активация SIM#1
      Thread.sleep(6000); 
  
      // получение ICCID SIM#2
      if ( I2Csend("<aFE4001>", AT, null) ) { // активация SIM#2
        Thread.sleep(6000);   
        SIM2ID = GetCurrentSimId(AT);
      }
      
      // получение ICCID SIM#1
      if ( I2Csend("<aFE4000>", AT, null) ) {
        Thread.sleep(6000);
        SIM1ID = GetCurrentSimId(AT);
      }
      
      // результирующий вывод в лог:
      if (SIM1ID != null) log.ToLog("SIM1 id = " + SIM1ID, LogLevel.DEBUG); // вывод иденты SIM1
      else  log.ToLog("SIM1 is not inserted!", LogLevel.ERROR);
      
      if (SIM2ID != null) log.ToLog("SIM2 id = " + SIM2ID, LogLevel.DEBUG); // вывод иденты SIM2
      else  log.ToLog("SIM2 is not inserted!", LogLevel.ERROR);
      
    } catch (Exception e) {
      log.ToLog("Get SIM ids error - " + e, LogLevel.ERROR);
    } finally {
      try {
        if (AT != null) AT.release();
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  
  /* ***********************************************************************
   * Получение Id SIM карты
   *********************************************************************** */  
  public static String GetCurrentSimId(ATCommand AT) {
    String result = null;
    try {
      String resp = AT.send("AT^SCID\r");
      if (resp.indexOf("ERROR") == -1) {
        resp = resp.substring(resp.indexOf("^SCID: ") + 7).trim();
        result = resp.substring(0, resp.indexOf("\r")).trim();
      }
    } catch (Exception e) {}
    return result;
  }
  
  /* ***********************************************************************
   * Отсылка АТ команды на модем
   *********************************************************************** */  
  public static void ATsend(String ATCmd, String NeedResp, ATCommand AT, Logger log) throws Exception {
    if (AT == null) throw new Exception("ATCommand is null!");
    String resp = AT.send(ATCmd+"\r");
    if (NeedResp != null && resp.indexOf(NeedResp) < 0) 
      throw new Exception("ATCommand ERROR: send->" + ATCmd + " receive<-" + resp);
    
    if (log != null) log.ToLog("ATCommand send->" + ATCmd + " receive<-" + resp, LogLevel.DEBUG);
  }
  
  /* ***********************************************************************
   * Отсылка данных на rs-232
   *********************************************************************** */  
  public static void RS232send(String Cmd, String NeedResp, SerialPort port, Logger log, int readTm) throws Exception {
    if (port == null) throw new Exception("SerialPort is null!");
    if (port.Write(Cmd+"\r") <= 0) throw new Exception("Can't write into RS232 port!");
    String resp = port.ReadStr(readTm, 20);
    if (resp.indexOf(NeedResp) < 0)
      throw new Exception("RS232send ERROR: send->" + Cmd + " receive<-" + resp);
    if (log != null) log.ToLog("RS232send send->" + Cmd + " receive<-" + resp, LogLevel.DEBUG);
  }

  
  /* ***********************************************************************
   * Послыка I2C команды для переключения GSM-модема
   *********************************************************************** */
  /**
   * @param i2cCmd - I2C команда
   * @param AT - объект ATCommand, через который идёт обмен
   * @param log - логгер, может быть null
   * @return true, если ответ содержит "+}"
   * @throws Exception 
   */
  public static boolean I2Csend(String i2cCmd, ATCommand AT, Logger log) throws Exception {
    try {
      ATsend("AT^SSPI=0000", "CONNECT", AT, log);
      
      OutputStream ATos = AT.getDataOutputStream();
      InputStream ATis  = AT.getDataInputStream();
      ATos.write(i2cCmd.getBytes());
      ATos.flush();
      Thread.sleep(50);
      ATos.write("#".getBytes());
      Thread.sleep(50);
      
      byte buff[] = new byte[100];
      byte len = 0;
      int ch = ATis.read();
      while (ch > 0) {
        buff[len] = (byte)ch;
        len++;
        ch = ATis.read();
      }
      String resp = new String(buff, 0, len);
      if (log != null) log.ToLog("I2C response = " + resp, LogLevel.DEBUG);
      if (resp.indexOf("+}") < 0) return false;
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }
  
  /*********************************************************************
   * Выбор SIM для GSM-модема. Переключение по I2C. Затем ожидание 
   * перерегистрации при попытке соединения с оператором (20 попыток по 5 секунд).
   * В случае неуспешного подключения к оператору выкидывает ексепшен.
   * @param NumSIM - номер требуемой сим карты 0/1
   * @param AT - обеъект типа ATCommand AT через который мы выполняем все операции
   * @param logger - логгер на который надо вести логи дебаг\воар\эрор
   * @throws Exception
   *********************************************************************/
  public static void SelectSIM(byte NumSIM, ATCommand AT, Logger logger) throws Exception {
    if (getCurrentNumSIM(NumSIM, AT) != NumSIM) {
      if ( I2Csend("<aFE400"+NumSIM+">", AT, logger) == false) {
        logger.ToLog("Error send I2C command ... task exit ...", LogLevel.MSG);
        throw new Exception("Can't send I2C command");
      }
      
      // ожидание перерегистрации в сети на SIMs
      logger.ToLog("Waiting for connect to SIM #" + NumSIM + " ...", LogLevel.DEBUG);
      boolean cops_conn = false;
      for (int i = 0; i < 20; i++) {
        Thread.sleep(5000);
        String tmp = AT.send("AT+COPS?\r");
        logger.ToLog("COPS result: " + tmp, LogLevel.DEBUG); 
        if (tmp.indexOf(",\"") >= 0) {
          logger.ToLog("Connect to operator: " + tmp, LogLevel.DEBUG);
          cops_conn = true;
          break;
        }
      }
      if ( cops_conn == false ) {
        logger.ToLog("Can't connect to SIM #" + NumSIM, LogLevel.ERROR);
        throw new Exception("Can't connect to SIM #" + NumSIM);
      }
    } else
      logger.ToLog("SIM #" + NumSIM + " is already activated", LogLevel.DEBUG);
  } 
  
  /*********************************************************************
   * Метод опроеделения какой номер сим карты активен
   * @param needSIM
   * @param AT
   * @return 0/1
   *********************************************************************/
  public static byte getCurrentNumSIM(int needSIM, ATCommand AT) {
    if ( SIM1ID != null && SIM2ID != null && SIM1ID.compareTo(SIM2ID) == 0) return (byte)needSIM; // SIMs equals
    
    String currentSimId = GetCurrentSimId(AT);
    
    if ( currentSimId == null)          return (byte)(1 - needSIM); // SIM isn't inserted - switch to other SIM!
    if ( (SIM2ID != null) && (currentSimId.compareTo(SIM2ID) == 0) ) return 1; // SIM#2 is active
    else          return 0; // SIM#1 is active
  } 

  /**
   * @param AT
   * @return 0=неизвестного  1=МТС  2=KyivStar  3=Life  4=Beeline
   */
  public static byte getOperator(ATCommand AT) {
    try {
      String resp = AT.send("AT+COPS?\r");
      if (resp.indexOf("MTS") >= 0 || resp.indexOf("UMC") >= 0 || resp.indexOf("JEANS") >= 0) return 1;
      if (resp.indexOf("KYIVSTAR") >= 0 || resp.indexOf("DJUICE") >= 0) return 2;
      if (resp.indexOf("Life") >= 0) return 3;
      if (resp.indexOf("Beeline") >= 0) return 4;
    } catch (Exception e) {}
    return 0;
  }

  // установка времени модема с коррекцией внутренних часов
  public static boolean SetTime(Date newVal, Logger logger){
    if (SetTime(Utils.DateToStr(newVal.getTime(), "yy/mm/dd,HH:MM:SS"), logger)){
        Utils.CorrectTime(newVal.getTime());
        return true;
    }
    return false;
  }
  
  // установка нового времени
  private static boolean SetTime(String newVal, Logger logger){
    ATCommand command = null;
    try{
      command = new ATCommand(false); 
      String result = command.send("AT+CCLK=\""+newVal+"\"\r");
      if (logger != null) logger.ToLog(result, LogLevel.TRACE);
      command.release();
      command = null;
      return true;
    } 
    catch(Exception e){
      if (logger != null) logger.ToLog(e.toString(), LogLevel.ERROR);
      if (command != null) command.release();
      return false;
    }
  } 
  
}
