package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class M_ISKRA extends MeterRequest {
  private static final char SOH = 0x01;
  private static final char STX = 0x02;
  private static final char ETX = 0x03;
  private static final char ACK = 0x06;
  private static final char NAK = 0x15;
  private static final char CR = 0x0D;
  private static final char LF = 0x0A;

  int vers = -1; // 0 - MT173, 1 - MT831, 2- IEC
  private boolean needPwd = false;
  char[] Buf = null;
  int bufLen = 0;
  char isSummerDate = '0'; // referense to Winter

  char[] BufT1 = null;
  int bufLenT1 = 0;


  public M_ISKRA() {
    this.setCapt("ISKRA (" + this.meterSN + ")");
  }

  public M_ISKRA(int SN) {
    this.meterSN = SN;
    this.setCapt("ISKRA (" + this.meterSN + ")");
  }

  private static byte[] Convert7to8(byte[] buf) {
    // устанавливает бит7 как бит чётности (even parity)
    // по таблице чётности младшей и старшей тетрады

    byte[] table = { 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1};
    byte[] outbuf = new byte[buf.length];
    for (int i = 0; i < buf.length; i++) {
      int hi = table[buf[i] >> 4];
      int lo = table[buf[i] & 15];
      if ( (hi ^ lo) == 1) {
        outbuf[i] = (byte) (buf[i] | 128); // bit 0x80
      }
      else {
        outbuf[i] = buf[i];
      }
    }
    return outbuf;
  }

  private static void ConvertChar8to7(char[] buf) {
    for (int i = 0; i < buf.length; i++) {
      buf[i] = (char) ( (int) buf[i] & 0x7f);
    }
  }

  private static byte BCC(String s) {
    byte[] buf = s.getBytes();
    byte k = 0;
    for (int i = 1; i < buf.length; i++) {
      k ^= buf[i];
      k &= 0x7f;
    }
    return k;
  }

  private static byte BCC(char[] buf, int len) {
    byte k = 0;
    for (int i = 1; i < len - 1; i++) {
      k ^= (byte) buf[i];
      k &= 0x7f;
    }
    return k;
  }

  private static boolean isCorrectBCC(char[] buf, int len, byte CRC) {
    int test_CRC = BCC(buf, len);
    if (test_CRC == (int) CRC) {
      return true;
    }
    return false;
  }

  private long BufToDate(char[] Buf, int start) {
    // если символ перед датой '1' - летнее время
    if (start > 0 && Buf[start - 1] == '1') {
      this.isSummerDate = 0x31;
    }
    int y = Integer.parseInt(
        new StringBuffer().append(Buf[start]).append(Buf[start + 1]).toString()) +
        2000;
    int m = Integer.parseInt(
        new StringBuffer().append(Buf[start + 2]).append(Buf[start + 3]).toString());
    int d = Integer.parseInt(
        new StringBuffer().append(Buf[start + 4]).append(Buf[start + 5]).toString());
    if (y == 2000 && m == 0 && d == 0) {
      return 0L;
    }
    return Utils.CreateDate(y, m, d, 0, 0, 0);
  }

  private long BufToTime(char[] Buf, int start, long dt) {
    int hou = Integer.parseInt(
        new StringBuffer().append(Buf[start]).append(Buf[start + 1]).toString());
    int min = Integer.parseInt(
        new StringBuffer().append(Buf[start + 2]).append(Buf[start + 3]).toString());
    int sec = Integer.parseInt(
        new StringBuffer().append(Buf[start + 4]).append(Buf[start + 5]).toString());

    Calendar c = Calendar.getInstance();

    c.setTime(new Date(dt));
    c.set(c.HOUR_OF_DAY, hou);
    c.set(c.MINUTE, min);
    c.set(c.SECOND, sec);
    c.set(c.MILLISECOND, 0);
    return c.getTime().getTime();
  }

  private long BufToDateTime(String buf, int start) {
    // a 13-character time starts with the season flag, as in StrToDateTime
    if (buf.length() >= start + 13) {
      start++;
    }
    // возвращает время в миллисекундах
    int y = Integer.parseInt(
        new StringBuffer().append(buf.charAt(start + 0)).append(buf.charAt(start + 1)).
        toString()) + 2000;
    int m = Integer.parseInt(
        new StringBuffer().append(buf.charAt(start + 2)).append(buf.charAt(start + 3)).
        toString());
    int d = Integer.parseInt(
        new StringBuffer().append(buf.charAt(start + 4)).append(buf.charAt(start + 5)).
        toString());
    int hou = Integer.parseInt(
        new StringBuffer().append(buf.charAt(start + 6)).append(buf.charAt(start + 7)).
        toString());
    int min = Integer.parseInt(
        new StringBuffer().append(buf.charAt(start + 8)).append(buf.charAt(start + 9)).
        toString());
    int sec = 0;
    if (buf.length() >= start + 12) {
      sec = Integer.parseInt(
          new StringBuffer().append(buf.charAt(start + 10)).append(buf.charAt(start + 11)).
          toString());
    }
    if (y == 2000 && m == 0 && d == 0) {
      return 0L;
    }

    long dt = Utils.CreateDate(y, m, d, hou, min, sec);

    return dt;
  }

  private int BufHexToInt(String sBuf, int num) {
    try {
      int x = -1;
      for (int i = 0; i < num; i++) {
        x = sBuf.indexOf('(', x + 1);
        if (x < 0) {
          return 0;
        }
      }
      int y = sBuf.indexOf(')', x + 1);
      String tmpStr = sBuf.substring(x + 1, y);
      return Integer.parseInt(tmpStr, 16);
    }
    catch (Exception e) {
      return 0;
    }
  }

  private String DateTimeToHexStr(long dt, boolean tm) {
    // переводит время в строку
    // первый символ - признак зимнего или летнего времени
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(dt));
    String y = Utils.Number2Str(c.get(c.YEAR) - 2000, 2, 10);
    String m = Utils.Number2Str(c.get(c.MONTH) + 1, 2, 10);
    String d = Utils.Number2Str(c.get(c.DAY_OF_MONTH), 2, 10);

    if (tm) {
      String h = Utils.Number2Str(c.get(c.HOUR_OF_DAY), 2, 10);
      String mi = Utils.Number2Str(c.get(c.MINUTE), 2, 10);
      return new StringBuffer(String.valueOf(this.isSummerDate)).append(y).append(m).
          append(d).append(h).append(mi).toString();

    }
    else {
      return new StringBuffer(String.valueOf(this.isSummerDate)).append(y).append(m).
          append(d).append("0000").toString(); // добавляем isSummerDate
    }
  }

  private static String GetLineByNum(char[] buf, int buflen, int n) {
    StringBuffer rez = new StringBuffer();
    int count = 0;
    int start_pos = 1;
    for (int i = start_pos; i < buflen; i++) {
      if (i + 1 >= buflen) {
        return rez.toString();
      }
      if (buf[i] == CR && buf[i + 1] == LF) {
        count++;
        if (count < n) {
          start_pos = i;
        }
      }
      if (count == n) { // работаем только на одной строке
        if (buf[start_pos] == CR) {
          start_pos += 2;
        }
        for (int j = start_pos; j < i; j++) {
          rez.append(buf[j]);
        }
        return rez.toString();
      }
    }

    return rez.toString();
  }

  private static int BufToInt(String sBuf, int num) {
    try {
      int x = 0;
      for (int i = 0; i < num; i++) {
        x = sBuf.indexOf('(', x + 1);
        if (x < 0) {
          return 0;
        }
      }
      int y = sBuf.indexOf(')', x + 1);
      String tmpStr = sBuf.substring(x + 1, y);
      return Integer.parseInt(tmpStr);
    }
    catch (Exception e) {
      return 0;
    }
  }

  private static double GetVal(String Str, int valNum) {
    StringBuffer buf = new StringBuffer();
    double rez = 0;
    int count = 0;
    int i = 0;
    try {
      for (; ; ) {
        if (count >= valNum) {
          return rez;
        }
        if (Str.charAt(i) == '(') {
          count++;
        }
        i++;
        if (count == valNum) {
          for (; ; ) {
            if (Str.charAt(i) == ')') {
              break;
            }
            buf.append(Str.charAt(i));
            i++;
            if (i >= Str.length()) {
              return 0;
            }
            if (Str.charAt(i) == ')') {
              return Double.parseDouble(buf.toString());
            }
          }
        }
        if (i >= Str.length()) {
          return rez;
        }
      }
    }
    catch (Exception e) {}

    return rez;
  }

  private static String GetValByNameS(String Str, String name) {
    StringBuffer buf = new StringBuffer();
    if (name.length() == 0) {
      return "";
    }
    name = new StringBuffer(String.valueOf(name)).append('(').toString();
    int idx = Str.indexOf(name);
    if (idx > 0) {
      for (int i = idx + name.length(); ; ) {
        if (Str.charAt(i) == ')' || Str.charAt(i) == '*') {
          break;
        }
        buf.append(Str.charAt(i));
        i++;
        if (i >= Str.length()) {
          return "";
        }
        if (Str.charAt(i) == ')' || Str.charAt(i) == '*' || Str.charAt(i) == ' ') {
          return buf.toString();
        }
      }
    }
    return "";
  }

  private static String PrepareBufToLog(char[] buf, int len) {
    StringBuffer outStr = new StringBuffer();
    for (int i = 0; i < len; i++) {
      if (buf[i] == 0) {
        break;
      }
      switch (buf[i]) {
        case SOH:
          outStr.append("<SOH>");
          break;
        case STX:
          outStr.append("<STX>");
          break;
        case ETX:
          outStr.append("<ETX>");
          break;
        case ACK:
          outStr.append("<ACK>");
          break;
        case NAK:
          outStr.append("<NAK>");
          break;
        default:
          if (buf[i] == '{' || buf[i] == '}') {
            outStr.append(buf[i]).append(buf[i]);
          }
          else {
            outStr.append(buf[i]);
          }
          break;
      }
    }
    return outStr.toString();
  }

  private int ReadData(char[] buffer) {
    int len = 0;
    byte[] b = new byte[1];
    try {
      if (!this.getComPort().ReadByte(b, ReadTimeout)) {
        return 0;
      }
      buffer[0] = (char) (b[0] & 0x7f); // преобразуем к 7 битному ASCII
      len = 1;

      if (buffer[0] == ACK || buffer[0] == NAK) {
        Utils.StrToLog(this.logger, PrepareBufToLog(buffer, len), false);
        return 1;
      }
      while (b[0] != 3) {
        if (!this.getComPort().ReadByte(b, ReadTimeout / 2)) {
          return 0;
        }
        buffer[len] = (char) (b[0] & 0x7f); // преобразуем к 7 битному ASCII
        len++;
        if (len >= (buffer.length - 1)) {
          this.logger.ToLog("Error: Buffer is over! buffer.length=" + buffer.length, LogLevel.DEBUG);
          break;
        }
      }
      if (b[0] == 3) {
        if (!this.getComPort().ReadByte(b, ReadTimeout / 2)) {
          return 0;
        }
        buffer[len] = (char) (b[0] & 0x7f);
        len++;
      }
    }
    catch (Exception exObj) {
      return 0;
    }
    Utils.StrToLog(this.logger, PrepareBufToLog(buffer, len), false);
    return len;
  }

  private boolean SendCommand(String command, String index, char[] buf, int[] len) throws
      Exception {
    String send_str;
    // пароль в журнал не пишем
    String log_index = "P1".equals(command) ? "(***)" : index;
    String log_str;
    if (index.length() == 0) { // команда на ввод в обмен
      send_str = new StringBuffer(String.valueOf(command)).append(CR).append(LF).
          toString();
      log_str = send_str;
    }
    else {
      // SOH R5  STX  1.9. (  1 8 * 2 2 : 3 1 - 1 8 * 2 2 : 5 3 )
      send_str = new StringBuffer(String.valueOf(SOH)).append(command).append(STX).append(
          index).append(ETX).toString();
      log_str = new StringBuffer(String.valueOf(SOH)).append(command).append(STX).append(
          log_index).append(ETX).toString();
      send_str = new StringBuffer(String.valueOf(send_str)).append( (char) BCC(send_str)).
          toString(); // добавляем BCC
    }

    byte[] sbuf = Convert7to8(send_str.getBytes());
    this.getComPort().Write(WriteTimeout, DelayHD, sbuf);

    Utils.StrToLog(this.logger, PrepareBufToLog(log_str.toCharArray(), log_str.length()),
                   true);
    if (command == "R5") {
      if (this.ReadTimeout < 2000) {
        Thread.sleep(1000); // ожидаем 1 сек.
      }
    }
    len[0] = ReadData(buf);

    if (len[0] <= 0) {
      this.handshake = false;
      throw new Exception("Error, no data (command " + command + " " + log_index + ")");
    }

    if (len[0] == 1 && buf[0] == ACK) {
      return true;
    }
    if (len[0] == 1 && buf[0] == NAK) {
      throw new Exception("Error, command " + command + " " + log_index + " not supported");
    }
    if (len[0] == 5 && buf[1] == 'B' && buf[2] == '0') { // B:command
      throw new Exception("Error, command  " + command + " " + log_index +
                          " - disconnect command is received");
    }

    if (isCorrectBCC(buf, len[0], (byte) buf[len[0] - 1])) {
      return true;
    }
    byte crc = BCC(buf, len[0]);
    this.logger.
        ToLog("CRC error: need CRC=" + (byte) buf[len[0] - 1] + " calculated CRC=" + crc,
              LogLevel.DEBUG);
    Utils.CharBufToLog(this.logger, buf, len[0], true);

    if ( (byte) buf[len[0] - 1] == 3) { // BCC for one "ETX" symbol
      len[0]++;
      return true;
    }

    this.logger.ToLog(this.getCapt() + ": CRC-error", LogLevel.ERROR);
    return false;
  }

  public boolean HandShake(int repeat) {
    try {
      if (this.handshake) {
        return true; // не делаем повторно, если в сессии уже
      }
      this.handshake = false;
      int count = 0;
      String SStr = "";
      if (this.vers == 0 || this.vers == 1 || this.vers == 2) {
        Thread.sleep(2000); // Если уже было соединение ранее, ждем 2 cек и
      } // пытаемся сделать HandShake второй раз
      boolean isfirst = true;
      while (count < repeat) {
        if (isfirst) {
          this.getComPort().Write(WriteTimeout, DelayHD, Convert7to8(new byte[] {55, 55})); // отправляем 77
          Thread.sleep(400);
        }
        isfirst = false;
        SStr = new StringBuffer("/?").append(callNum).append("!").append(CR).append(LF).
            toString();

        byte[] sbuf = Convert7to8(SStr.getBytes());
        this.getComPort().Write(WriteTimeout, DelayHD, sbuf);

        Utils.StrToLog(this.logger, PrepareBufToLog(SStr.toCharArray(), SStr.length()),
                       true);
        Thread.sleep(200);
        try {
          SStr = this.getComPort().ReadStr(this.handHTimeOut, 50); // 50 - символов

          char[] answ = SStr.toCharArray();
          ConvertChar8to7(answ);
          SStr = "";
          for (int x = 0; x < answ.length; x++) {
            SStr = new StringBuffer(String.valueOf(SStr)).append(answ[x]).toString();
          }
          if (SStr.length() > 0) {
            Utils.StrToLog(this.logger,
                           PrepareBufToLog(SStr.toCharArray(), SStr.length()), false);
          }

          if (SStr.length() < 15) {
            throw new Exception("Error, No answering ");
          }
          if (!SStr.toUpperCase().startsWith("/ISK5")) {
            throw new Exception("Unknown meter type - " + SStr);
          }

          if (SStr.indexOf("MT17") > 0) { // находим счетчик "MT17x"
            if (this.vers == -1) {
              this.logger.ToLog("Meter is MT17x", LogLevel.DEBUG);
            }
            this.vers = 0;
            this.needPwd = true;
          }
          else if (SStr.indexOf("MT83") > 0) { // находим счетчик "MT83x"
            if (this.vers == -1) {
              this.logger.ToLog("Meter is MT83x", LogLevel.DEBUG);
            }
            this.vers = 1;
            this.needPwd = true;
            break;
          }
          else if (SStr.indexOf("MT37") > 0) { // находим счетчик "MT37"-IEC
            if (this.vers == -1) {
              this.logger.ToLog("Meter is MT37x-IEC", LogLevel.DEBUG);
            }
            this.vers = 2;
            this.needPwd = false;
            break;
          }
          else {
            this.vers = -1;
            this.logger.ToLog("Meter send - " + SStr, LogLevel.DEBUG);
            this.logger.ToLog("Unknown meter type", LogLevel.ERROR);
          }
        }
        catch (Exception e) {
          count++;
          continue;
        }
        break;
      }
      if (count == repeat) {
        throw new Exception("Meter is not answer " + SStr);
      }
      this.handshake = true;
    }
    catch (Exception exObj) {
      String error = this.getCapt() + ": Connection error " + exObj.getMessage();
      this.logger.ToLog(error, LogLevel.ERROR);
    }
    return this.handshake;
  }

  private void SendCloseSession() {
    this.getComPort().Write(WriteTimeout, DelayHD,
                            Convert7to8(new byte[] {1, 66, 48, 3, 113}));
    Utils.StrToLog(this.logger, PrepareBufToLog("\u0001B0\u0003q".toCharArray(), 5), true);
    this.handshake = false;
  }

  public long GetTime() {
    try {
      char[] buf = new char[256];
      int[] len = new int[1];
      len[0] = 0;
      long dt = 0;
      if (! (this.SendCommand("\u0006051", "", buf, len) && this.SendPwd())) {
        throw new Exception("Error send ACK 051");
      }
      if (this.vers == 2) {
        if (! (this.SendCommand("R5", "0.9.2()", buf, len))) {
          throw new Exception("Error date reading");
        }
        dt = BufToDate(buf, 8); // вычисляем дату yymmdd
        if (! (this.SendCommand("R5", "0.9.1()", buf, len))) {
          throw new Exception("Error time reading");
        }
        dt = BufToTime(buf, 8, dt); // вычисляем время hh:mm:ss
      }
      else {
        if (! (this.SendCommand("R1", "0.9.4()", buf, len))) {
          throw new Exception("Error date time reading");
        }

        String t = this.BufToStr(String.valueOf(buf, 0, len[0]), 1);
        dt = this.StrToDateTime(t);
      }

      return dt;
    }
    catch (Exception exObj) {
      exObj.printStackTrace();
      String error = this.getCapt() + ": Error reading date and time " + exObj.toString();
      this.logger.ToLog(error, LogLevel.ERROR);
      return 0l;
    }
    finally {
      this.SendCloseSession();
    }
  }

  boolean SendPwd() {
    if (this.needPwd == false) {
      return true;
    }
    int[] len = new int[1];
    char[] buf = new char[10];
    try {
      return SendCommand("P1",
                         new StringBuffer(String.valueOf('(')).append(password).append(')').
                         toString(), buf, len);
    }
    catch (Exception e) {
      this.logger.ToLog("Set password error - " + e.getMessage(), LogLevel.ERROR);
      return false;
    }
  }

  long StrToDateTime(String Buf) { // оформляем дату работаем с секундами
    int start = 0;
    if (Buf.length() >= 13) { // Если первый символ флаг летнего\зимнего времени
      start = 1;
    }
    int y = Integer.parseInt(
        new StringBuffer().append(Buf.charAt(start + 0)).append(Buf.charAt(start + 1)).
        toString()) + 2000;
    int m = Integer.parseInt(
        new StringBuffer().append(Buf.charAt(start + 2)).append(Buf.charAt(start + 3)).
        toString());
    int d = Integer.parseInt(
        new StringBuffer().append(Buf.charAt(start + 4)).append(Buf.charAt(start + 5)).
        toString());
    int hou = Integer.parseInt(
        new StringBuffer().append(Buf.charAt(start + 6)).append(Buf.charAt(start + 7)).
        toString());
    int min = Integer.parseInt(
        new StringBuffer().append(Buf.charAt(start + 8)).append(Buf.charAt(start + 9)).
        toString());
    int sec = 0;
    if (Buf.length() >= start + 12) { // проверяем наличие секунд
      sec = Integer.parseInt(
          new StringBuffer().append(Buf.charAt(start + 10)).append(Buf.charAt(start + 11)).
          toString());
    }
    if (y == 2000 && m == 0 && d == 0) {
      return 0L;
    }
    long dt = Utils.CreateDate(y, m, d, hou, min, sec, 0); // оформляем долгое dt
    return dt;
  }

  String BufToStr(String sBuf, int num) {
    try {
      int x = -1;
      for (int i = 0; i < num; i++) {
        x = sBuf.indexOf('(', x + 1);
        if (x < 0) {
          return "";
        }
      }
      int y = sBuf.indexOf(')', x + 1);
      return sBuf.substring(x + 1, y);
    }
    catch (Exception exObj) {
      return "";
    }
  }

  // чтение профилей
  public int GetGr(Vector v_gr, long startDt) {
    try {
      this.HandShake(this.Rcount);
      if (this.vers == 2) {
        return 0; // по IEC нет записи профилей
      }
      int maxChannel = 16;
      long DTLPP = startDt; // дата начала запрашиваемых суток профиля
      this.Buf = new char[8000];
      for (; ; ) {
        this.logger.
            ToLog(this.getCapt() + ": Request profile data for " + Utils.DateToStr(DTLPP, "dd/mm/yyyy"),
                  LogLevel.DEBUG);

        long dti = 0;
        Calendar c = Calendar.getInstance(); // для информации о времени снятия записи
        String s_dt = this.DateTimeToHexStr(DTLPP, true);
        String s_dt2 = this.DateTimeToHexStr(Utils.addDays(DTLPP, 1), false);
        int lineNum = 1;

        if (!this.HandShake(this.Rcount)) {
          return -1;
        }
        int bufLen = 0;
        int[] Len = new int[1];

        if (!this.SendCommand("\u0006051", "", this.Buf, Len)) {
          this.logger.ToLog(this.getCapt() + ": Error command 051", LogLevel.ERROR);
          return -1;
        }
        if (! (this.SendPwd())) {
          this.logger.ToLog(this.getCapt() + ": Send pass error", LogLevel.ERROR);
          return -2;
        }
        boolean read_ok = SendCommand("R5",
                                      new StringBuffer("P.01(")
                                      .append(s_dt)
                                      .append(";")
                                      .append(s_dt2)
                                      .append(")").toString(), this.Buf, Len);

        boolean mixedMode = false;
        if (!read_ok) {
          break;
        }
        bufLen = Len[0];
        this.SendCloseSession();
        int status = 0;
        int DltT = 30;
        int dx = 1;
        int units = 1;
        int chConfig[] = new int[16];
        double sumval[] = new double[16];

        int ch_count = 0;
        boolean err = false;
        for (; ; ) {
          String nextStr = GetLineByNum(this.Buf, bufLen, lineNum);
          this.logger.
              ToLog("lineNum=" + lineNum + " nextStr=" + nextStr + "nextStr.length=" +
                    nextStr.length(), LogLevel.DEBUG);
          if (nextStr.length() == 0) {
            if (lineNum == 1) {
              this.logger.
                  ToLog(this.getCapt() + ": No data for " +
                        Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
            }
            break;
          } // no jursnal data
          lineNum++;
          if (lineNum == 2 && nextStr.startsWith("P.01(ERROR)") ||
              (this.vers == 1 && nextStr.startsWith("ER(08)"))) {
            this.logger.
                ToLog(this.getCapt() + ": No data for " +
                      Utils.DateToStr(DTLPP, "dd/mm/yyyy"), LogLevel.DEBUG);
            break;
          } // no jursnal data

          if (nextStr.startsWith("P.01(")) {
            ch_count = this.BufToInt(nextStr, 4);
            while (BufToStr(nextStr, ch_count * 2 + 4).length() == 0) { // читаем ещё до конца строки
              String more = GetLineByNum(this.Buf, bufLen, lineNum);
              if (more.length() == 0) {
                throw new Exception("Incomplete profile header: " + nextStr);
              }
              nextStr += more;
              lineNum++;
            }
            if (ch_count > maxChannel) {
              ch_count = maxChannel;
            }
            // считываем конфигурацию каналов
            if (!readChConfig(nextStr, ch_count, chConfig)) { // получаем номера каналов
              throw new Exception("Ошибка чтения конфигурации каналов: " + nextStr);
            }

            status = BufHexToInt(nextStr, 2);
            if (status == 0) {
              status = 100;
            }
            else {
              status = 201;
            }

            DltT = BufToInt(nextStr, 3);
            if (DltT <= 0) {
              DltT = 30; // period integration by default
            }
            if (nextStr.indexOf("1.5)") > 0) {
              dx = 60 / DltT;
            }
            if (nextStr.indexOf("(1.8)") > 0) {
              mixedMode = true;
            }

            dti = BufToDateTime(BufToStr(nextStr, 1), 0);
            c.setTime(new Date(dti));
            if (status == 100 ||
                (c.get(c.MINUTE) % DltT == 0 && c.get(c.SECOND) == 0)) {
              err = false;
              dti = Utils.addMinutes(dti, -DltT);
            }
            else {
              err = true;
            }

            nextStr = GetLineByNum(this.Buf, bufLen, lineNum);
            this.logger.
                ToLog("lineNum=" + lineNum + " nextStr=" + nextStr + "nextStr.length=" +
                      nextStr.length(), LogLevel.DEBUG);
            if (nextStr.length() == 0) {
              break;
            } // no next data
            lineNum++;

          }
          c.setTime(new Date(dti));
          int ind = (c.get(c.HOUR_OF_DAY) * 60 + c.get(c.MINUTE)) / DltT + 1;
          int ch = 0;
          for (byte ch1 = 1; ch1 <= ch_count; ch1++) {
            if (mixedMode && chConfig[ch1 - 1] == 0) {
              System.out.println("channel " + ch1 + " passed");
              continue;
            }
            if (mixedMode) {
              ch = chConfig[ch1 - 1];
              if (ch < 0) {
                System.out.println("channel " + ch + " passed2");
                continue;
              }
            }
            else {
              ch = ch1;
            }
            // получили значение с интервала
            // the value stands at the channel's position in the line
            double val = GetVal(nextStr, ch1);
            // суммируем текущий накопленный интервал
            val = val / dx * units + sumval[ch - 1];
            //накапливаем суммарное, на случай дублирования записи
            if (err) {
              sumval[ch - 1] = val;
              System.out.println("channel " + ch1 + " passed with error");
              continue;
            }
            sumval[ch - 1] = 0.0;

            if (DTLPP <= dti) {
              d_gr recGr = new d_gr();
              recGr.dt = (int) (dti / 1000);

              recGr.ind = (short) ind;
              recGr.dr = (byte) ch;
              recGr.val = val;
              recGr.rcode = 100; // ok
              v_gr.addElement(recGr);
            }
          }
          dti = Utils.addMinutes(dti, DltT);

        }
        DTLPP = Utils.trimTime(Utils.addDays(DTLPP, 1));
        if (DTLPP > Utils.Now()) {
          return 0;
        }
      }
      this.SendCloseSession();
      throw new Exception("Error reading profile data!");
    }
    catch (Exception exObj) {
      String error = this.getCapt() + ": Read error - " + exObj.toString();
      this.logger.ToLog(error, LogLevel.ERROR);
      return -1;
    }
    finally {
      this.SendCloseSession();
    }
  }

  private boolean readChConfig(String str, int ch_count, int[] chCfg) { // читаем конфигурацию каналов
   try {
    for (int i = 0; i < ch_count; i++) {
      String tmpStr=BufToStr(str, i*2+5);
      if(tmpStr.length()==0) return false; // 5 - номер параметра ID первого канала
      tmpStr = new StringBuffer(String.valueOf('(')).append(tmpStr).append(')').toString();
      if (tmpStr.indexOf("(1.9)") >= 0) {
        chCfg[i] = 1;
      }
      else if (tmpStr.indexOf("(2.9)") >= 0) {
        chCfg[i] = 2;
      }
      else if (tmpStr.indexOf("(3.9)") >= 0) {
        chCfg[i] = 3;
      }
      else if (tmpStr.indexOf("(4.9)") >= 0) {
        chCfg[i] = 4;
      }
      else if (tmpStr.indexOf("(1.5)") >= 0) {
        chCfg[i] = 1;
      }
      else if (tmpStr.indexOf("(2.5)") >= 0) {
        chCfg[i] = 2;
      }
      else if (tmpStr.indexOf("(3.5)") >= 0) {
        chCfg[i] = 3;
      }
      else if (tmpStr.indexOf("(4.5)") >= 0) {
        chCfg[i] = 4;
      }
      else if (tmpStr.indexOf("(1.8)") >= 0) {
        chCfg[i] = -1; // каналы 1.8 - 4.8 пропускаются
      }
      else if (tmpStr.indexOf("(2.8)") >= 0) {
        chCfg[i] = -2;
      }
      else if (tmpStr.indexOf("(3.8)") >= 0) {
        chCfg[i] = -3;
      }
      else if (tmpStr.indexOf("(4.8)") >= 0) {
        chCfg[i] = -4;
      }
    }
   }
   catch(Exception e) {return false;}
    return true;
  }

  public int GetAutoread(Vector v_aut, long startDt) {

    try {
      double val1[] = new double[4];
      double val2[] = new double[4];
      double val3[] = new double[4];
      double val4[] = new double[4];
      long dtArc = startDt;
      int nnnn = (int) ( (Utils.Now() - dtArc) / (1000 * 60 * 60 * 24));
      if (nnnn < 0) {
        nnnn = -1;
      }
      long dti = Utils.Now();
      long prevDti = Utils.addDays(Utils.Now(), 1);
      long dtNow = dti;
      int units = 1;
      int kk = 4;
      this.HandShake(this.Rcount);
      if (!this.handshake) {
        return 0; // не удалось выполнить handshake
      }

      char[] Buf = new char[32000];
      int[] Len = new int[1];
      boolean read_ok = false;
      int col_sbros = 0; // определяем количество сбросов показаний
      read_ok = this.SendCommand("\u0006050", "", Buf, Len);

      if (!read_ok) {
        this.logger.
            ToLog(this.getCapt() + ": Error reading autoread data!", LogLevel.ERROR);
        return -1;
      }
      int bufLen = Len[0];
      String strBuf = new String(Buf, 0, bufLen);
      try {
        if (this.vers == 0) {
          col_sbros = Integer.parseInt(GetValByNameS(strBuf, "0.1.0*255"));
        }
        else {
          col_sbros = Integer.parseInt(GetValByNameS(strBuf, "0.1.0"));
        }
        if (col_sbros <= 0) {
          col_sbros = 0;
        }
      }
      catch (Exception exObj) {
        throw new Exception("Error reading col_sbros");
      }

      if (nnnn > col_sbros) {
        nnnn = col_sbros;
      }

      for (int DayNum = nnnn; DayNum >= -1; DayNum--) {
        val4[0] = 0;
        val3[0] = 0;
        val2[0] = 0;
        val1[0] = 0;
        val4[1] = 0;
        val3[1] = 0;
        val2[1] = 0;
        val1[1] = 0;
        val4[2] = 0;
        val3[2] = 0;
        val2[2] = 0;
        val1[2] = 0;
        val4[3] = 0;
        val3[3] = 0;
        val2[3] = 0;
        val1[3] = 0;
        String d_num;
        if (DayNum == -1) { // текущие показания
          this.logger.ToLog(this.getCapt() + ": Current autoread request", LogLevel.DEBUG);
          if (this.vers == 0) {
            d_num = "*255";
          }
          else { // for MT831
            d_num = "";
          }
          dti = dtNow;
        }
        else {
          // дата
          int x = col_sbros - DayNum;
          if (x < 0) {
            x += 100;
          }
          String c = "*";
          if (x < 10) {
            d_num = new StringBuffer(String.valueOf(c)).append('0').append(x).toString();
          }
          else {
            d_num = new StringBuffer(String.valueOf(c)).append(x).toString();
          }

          String tmp = GetValByNameS(strBuf, new StringBuffer("0.1.2").append(d_num).toString());
          if (tmp.length() == 0 || tmp.compareTo("0000000000000") == 0) {
            continue; // нет даты-пропускаем
          }
          dti = BufToDateTime(tmp, 0);
          this.logger.ToLog("dti=" + Utils.DateToStr(dti, "dd/mm/yyyy"), LogLevel.DEBUG);
          if (dtArc >= dti || (Utils.trimTime(dti) == Utils.trimTime(prevDti))) {
            continue; // только актуальные
          }
          dti = Utils.trimTime(dti);
          prevDti = dti; // для определения повторения даты(например заполнение двух первых архивов)
          this.logger.
              ToLog(this.getCapt() + ": Request autoread data for " +
                    Utils.DateToStr(dti, "dd/mm/yyyy"), LogLevel.DEBUG);
        }

        // чтение нужных ТАРИФОВ и сумм
        String[] valstr = new String[12];
        String nk = "0:";
        for (int j = 1; j <= kk; j++) { // T1 - A+,T2-A-,T3-R+,T4-R-,T5-T1abs,T6-T2abs,T7-T3abs,T8-T4abs
          if (j > 4) {
            nk = new StringBuffer(String.valueOf(j - 3)).append(":").toString();
          }
          if (this.vers != 0) {
            nk = "";
          } // for MT831 idProp {0:,1:,2:..}
          if (j <= 4) { // ТАРИФЫ
            valstr[0] = GetValByNameS(strBuf, new StringBuffer(String.valueOf(nk)).append(j).append(".8.0").append(d_num).toString());
          }
          else { // СУММА
            valstr[0] = GetValByNameS(strBuf, new StringBuffer(String.valueOf(nk)).append("1.8.0").append(d_num).toString());
          }

          if (valstr[0].length() == 0) {
            continue; // нет данных - пропускаем
          }

          if (j > 4) { // T5,T6,T7,T8 - сумма профилей
            double vv = Double.parseDouble(valstr[0]) * units;
            d_autoread rec = new d_autoread();
            rec.dt = (int) (dti / 1000);
            rec.zn1 = vv;
            rec.zn2 = 0;
            rec.zn3 = 0;
            rec.zn4 = 0;
            rec.tp = (byte) ( (DayNum != -1) ? 0 : 1); // 0 - OnDate
            rec.dr = (byte) j;
            v_aut.addElement(rec);
          }
          else {
            val1[j - 1] = Double.parseDouble(valstr[0]) * units;
            valstr[1] = GetValByNameS(strBuf, new StringBuffer(String.valueOf(nk)).append(
                j).append(".8.1").append(d_num).toString());
            if (valstr[1].length() != 0) {
              val2[j - 1] = Double.parseDouble(valstr[1]) * units;
            }
            valstr[2] = GetValByNameS(strBuf, new StringBuffer(String.valueOf(nk)).append(
                j).append(".8.2").append(d_num).toString());
            if (valstr[2].length() != 0) {
              val3[j - 1] = Double.parseDouble(valstr[2]) * units;
            }
            valstr[3] = GetValByNameS(strBuf, new StringBuffer(String.valueOf(nk)).append(
                j).append(".8.3").append(d_num).toString());
            if (valstr[3].length() != 0) {
              val4[j - 1] = Double.parseDouble(valstr[3]) * units;
            }
            else if (val1[j - 1] != 0.0 && val2[j - 1] != 0.0 && val3[j - 1] != 0.0) {
              val4[j - 1] = val1[j - 1] - (val2[j - 1] + val3[j - 1]);
            }

            d_autoread rec = new d_autoread();
            rec.dt = (int) (dti / 1000);
            rec.zn1 = val1[j - 1];
            rec.zn2 = val2[j - 1];
            rec.zn3 = val3[j - 1];
            rec.zn4 = val4[j - 1];
            rec.tp = (byte) ( (DayNum != -1) ? 0 : 1); // 0 - OnDate

            rec.dr = (byte) j;

            v_aut.addElement(rec);
          }
        } // for j - ТАРИФНЫЕ ЗОНЫ
      } // for d
      return 0;
    }
    catch (Exception exObj) {
      this.logger.ToLog("Read error", exObj);
      return -1;
    }
    finally {
      this.SendCloseSession();
    }
  }

  public int GetCurrentBilling(Vector v_aut) {
    return 0;
  }

  public void Close() {
    try {
      this.SendCloseSession();
      this.getLogger().ToLog("Connection closed", LogLevel.MSG);
    }
    catch (Exception e) {
    }
  }

}
