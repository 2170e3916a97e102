/*
 * Reads one meter over the serial port that MeterRequest supplies, using SOH/STX/ETX frames closed
 * by a 7-bit XOR check. HandShake opens the session and reads the channel configuration, and
 * SendCommand calls it before every command, signing on again whenever the shared handshake flag
 * is false. GetGr reads half-hour load profile packs, turns them into d_gr records and, along the
 * way, fills the event list that GetJurnal later copies, so GetGr must run before GetJurnal.
 * GetAutoread reads stored daily readings and their tariff layout, then GetCurrentBilling adds
 * live totals split by that same layout. GetMultim reads instantaneous values, and the channel
 * flags and tariff table are instance state that these reads update.
 */
package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Meter driver built on MeterRequest, which provides the port, logger, timeouts, repeat counts and
 * the handshake flag used throughout this class.
 */
public class M_1140 extends MeterRequest {

    //ENTRY MESSAGE SYMBOLS
    private static final char SOH = 0x01;   //0x01 - Start of Header
    /**
     * STX, ETX, ACK and NAK also act as first-byte markers that GetMessageFormat uses to classify
     * replies, and STX marks where StreamRead and ReadR1 start collecting data.
     */
    private static final char STX = 0x02;   //0x02 - Start of Text
    private static final char ETX = 0x03;   //0x03 - End of Text
    private static final char ACK = 0x06;   //0x06 - ACKnowledge
    private static final char NAK = 0x15;   //0x15 - Not AcKnowledge
    private static final char CR = 0x0D;    //0x0D - Carriage Return
    private static final char LF = 0x0A;    //0x0A - Line Feed

    /**
     * Second scaling step for stored energy values: GetAutoreadVal divides the decoded integer by
     * 1000 and then multiplies by this, so a raw 1234500 becomes 1.2345.
     */
    private static final double AUTOREAD_KOEF = 0.001;

    /**
     * Codes found in the eight-byte tariff layout loaded by ReadTarifConfig; only these four codes
     * are mapped to database channels, and 255 marks an empty slot.
     */
    private class Tarifs {
        public static final int ImportWh = 0;   //+A
        public static final int ExportWh = 1;   //-A
        public static final int CD1 = 14;   //+R1
        public static final int CD2 = 15;   //-R2
        public static final int NO_TARIF = 255;
    }
    /**
     * Message kinds passed back through the one-element msgFormat arrays; GetMessageFormat picks
     * the kind from the first reply byte, and EncryptMessage builds frames for Request,
     * Acknowledgement_ToI, Command and Disconnect.
     */
    private class MFormat {
        public static final int UNKNOWN        = 0;
        public static final int Request        = 1;
        public static final int Identification = 2;
        public static final int Acknowledgement_ToI = 3;
        public static final int Acknowledgement = 4;
        public static final int RepeatRequest  = 5;
        public static final int Command        = 6;
        public static final int Data           = 7;
        public static final int Disconnect     = 8;
    }

    /**
     * Enabled-channel flags; each true flag adds one 3-byte value to every load-profile slot that
     * GetGr parses, so they must match the meter's layout or the parse drifts. They all start true
     * until ReadDirectionConfig or a config event record replaces them.
     */
    private boolean useC1 = true;
    private boolean useC2 = true;
    private boolean useC3 = true;
    private boolean useC4 = true;
    /**
     * Tariff code for each of eight slots, from the latest ReadTarifConfig; while it is null,
     * ReadTarifs writes no tariff values.
     */
    private int[] tarifs = null;
    /**
     * Events decoded by the latest GetGr; the list is cleared at the start of each GetGr parse and
     * handed out by GetJurnal.
     */
    private Vector eventLog = null;

    /**
     * The caption built from the serial number prefixes the connection and read error messages
     * logged through getCapt.
     */
    public M_1140(int serialNum) {
        eventLog = new Vector();
        meterSN = serialNum;
        setCapt("1140(" + meterSN + ")");
    }

    /**
     * Returns at once when the session flag is already set, so callers may call it before every
     * command. Otherwise it sends a disconnect frame to end any leftover session, then retries the
     * sign-on request up to repeat times. The meter is then acknowledged with "056" and must
     * answer with a Command frame whose command field is P0. On any failure the flag is cleared
     * and false is returned.
     */
    public boolean HandShake(int repeat) {
        try {

            if (handshake == true) return true;

            logger.ToLog(getCapt() + " - begin handshake ...", LogLevel.DEBUG);

            getComPort().Write(WriteTimeout, DelayHD, EncryptMessage(MFormat.Disconnect, null));

            int count = 0;
            int[] msgFormat = new int[1];
            msgFormat[0] = MFormat.UNKNOWN;
            // ********** request **********
            String nCall = Utils.Number2Str(callNum, 3, 10);
            while (count < repeat) {
                byte[] request = EncryptMessage(MFormat.Request, new String[]{nCall});
                getComPort().Write(WriteTimeout, DelayHD, request);
                Utils.BufToLog(logger, request, request.length, true);
                try {
                    String s = getComPort().ReadStr(handHTimeOut, 50);
                    // A reply shorter than 20 characters counts as no answer; the exception is
                    // caught just below and only counts as one failed try.
                    if (s.length() < 20) throw new Exception("Error|, No answering ");
                    Utils.BufToLog(logger, s.getBytes(), s.length(), false);
                    break;
                } catch (Exception e) { count++; }
            }
            // count reaches repeat only when every try failed; with repeat 0 the loop never runs
            // and this check fails the handshake at once.
            if (count == repeat) throw new Exception("Error|, meter is not answer ");

            // ********** acknowlidge **********
            byte[] x = EncryptMessage(MFormat.Acknowledgement_ToI, new String[]{"056"});
            getComPort().Write(WriteTimeout, DelayHD, x);

            Utils.BufToLog(logger, x, x.length, true);
            byte[] inBuffer = new byte[50];
            // On silence or a port error ReadData returns -2 or -1; GetMessageFormat then sees a
            // size below 1 and reports UNKNOWN, which fails the check below.
            int size = ReadData(inBuffer);
            String[] decResult = DecryptMessage(inBuffer, size, msgFormat);
            if (msgFormat[0] == MFormat.Command && decResult[0].compareTo("P0") == 0) {
                // The flag is set before the config read because ReadDirectionConfig goes through
                // SendCommand, which calls HandShake again; with the flag already true that inner
                // call returns at once instead of starting another sign-on.
                handshake = true;
                logger.ToLog("Read channels config ...", LogLevel.DEBUG);
                // The flag takes the config read result while this branch still returns true; if
                // the config read failed, the next SendCommand sees the flag false and signs on
                // again.
                handshake = ReadDirectionConfig();
                if (isHandshake()) {
                    logger.ToLog("Sucsesfully connecting to meter", LogLevel.DEBUG);
                }
                return true;
            } else
                throw new Exception("Meter is not answer");

        } catch (Exception exObj) {
            String error = getCapt() + ": Connection error " + exObj.getMessage();
            logger.ToLog(error, LogLevel.ERROR);
            handshake = false;
            return false;
        }
    }

    //Set directions (+, -, R1, R2) config
    private void SetDirectionConfig(short conf) {
        // Only bits 0, 1, 14 and 15 matter: for example 0xC001 enables channels 1, 3 and 4 and
        // disables channel 2, so each profile slot in GetGr then holds three 3-byte values.
        useC1 = (conf & 0x0001) == 0x0001;
        useC2 = (conf & 0x0002) == 0x0002;
        useC3 = (conf & 0x4000) == 0x4000;
        useC4 = (conf & 0x8000) == 0x8000;
    }

    //Read channel config
    boolean ReadDirectionConfig() {
        int[] msgFormat = new int[1];
        msgFormat[0] = MFormat.UNKNOWN;

        //Read config 'received/transfered' from 'ozenka'
        byte[] Buf = new byte[100];
        int[] len = new int[1];
        len[0] = 0;
        // The reply payload's first character is skipped, and characters 1 to 4 are the 16-bit
        // configuration in hex; the short cast keeps bit 15 visible to SetDirectionConfig's mask
        // tests. A failed command leaves the flags unchanged and returns false.
        if (SendCommand("R1", "777001(02)", Buf, len)) {
            String[] vals = DecryptMessage(Buf, len[0], msgFormat);
            int conf = (short) Integer.parseInt(vals[0].substring(1, 5), 16);
            SetDirectionConfig((short) conf);
            return true;
        }
        logger.ToLog("Error reading config profile channel", LogLevel.ERROR);
        return false;
    }

    /**
     * Takes eight hex digits holding Unix seconds, low byte first, and swaps the byte order before
     * parsing: "78563412" becomes "12345678", that is 0x12345678 seconds, returned in
     * milliseconds. No time-zone offset is added here, unlike BytesToDateTime1970.
     */
    long StrToDateTime1970(String dateStr) {
        dateStr = dateStr.substring(6, 8) + dateStr.substring(4, 6) + dateStr.substring(2, 4) + dateStr.substring(0, 2);
        return Long.parseLong(dateStr, 16) * 1000;
    }

    //Extract the date from the string and convert it to milliseconds
    long StrToDateTime(String dateStr) {
        // Seconds, minutes and hours arrive as decimal pairs, then a day byte and a month byte in
        // hex whose low nibble is the units digit and whose upper bits carry the tens, and a
        // two-digit year at characters 12 to 13; characters 10 to 11 are not read. Any parse
        // error, or fewer than 14 characters, yields 0.
        try {
            //Remove '(' and ')' symbols
            int start = dateStr.indexOf('(');
            int end = dateStr.indexOf(')');
            if (start >= 0 && end > 0) dateStr = dateStr.substring(start + 1, end);

            if (dateStr.length() < 14) return 0;

            int year = Integer.parseInt(dateStr.substring(12, 14));
            int month_leapyear = Integer.parseInt(dateStr.substring(8, 10), 16);
            // Only bit 4 holds the month tens digit: a month byte of 0x11 gives 1 * 10 + 1 = 11,
            // and any higher bits are dropped.
            int month = (month_leapyear >> 4 & 0x01) * 10 + (month_leapyear & 0x0F);
            int day_dayofweek = Integer.parseInt(dateStr.substring(6, 8), 16);
            // Only bits 4 and 5 hold the day tens digit: a day byte of 0x25 gives 2 * 10 + 5 = 25,
            // and higher bits are dropped.
            int day = (day_dayofweek >> 4 & 0x03) * 10 + (day_dayofweek & 0x0F);
            int hour = Integer.parseInt(dateStr.substring(4, 6));
            int min = Integer.parseInt(dateStr.substring(2, 4));
            int sec = Integer.parseInt(dateStr.substring(0, 2));
            // The calendar uses the default time zone, and the year is taken as 2000 plus the two
            // digits.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.YEAR, 2000 + year);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
            c.set(Calendar.MILLISECOND, 0);
            Date dt = c.getTime();
            return dt.getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    //Get time
    public long GetTime() {
        // Returns 0 without touching the port unless a session is already open; 0 is also the
        // result of any command or parse failure.
        if (!isHandshake()) return 0;
        try {
            int[] msgFormat = new int[1];
            msgFormat[0] = MFormat.UNKNOWN;
            byte[] Buf = new byte[50];
            int[] len = new int[1];
            len[0] = 0;
            if (!SendCommand("R1", "861001(07)", Buf, len)) {
                throw new Exception("Error reading meter time");
            } else {
                String[] vals = DecryptMessage(Buf, len[0], msgFormat);
                // vals[0] still includes its surrounding characters; StrToDateTime first strips
                // everything outside the parentheses.
                return StrToDateTime(vals[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.ToLog(e.getMessage(), LogLevel.ERROR);
        }
        return 0;
    }

    /**
     * Sends one command frame with the same layout EncryptMessage builds for Command, and reads
     * the reply into Buf with its length in len[0]. It signs on first when needed. When nothing
     * comes back or the meter answers with an ERR frame, it clears the session flag so the next
     * call reconnects. A single NAK byte is reported as an error without dropping the session.
     * Every other reply, including a lone ACK, returns true and leaves parsing to the caller;
     * errors are logged and become false.
     */
    boolean SendCommand(String command, String index, byte[] Buf, int[] len) {
        try {
            if (!HandShake(Rcount)) return false;

            String send_str = SOH + command + STX + index + ETX;
            send_str += (char) BCC(send_str);
            byte[] b2 = send_str.getBytes();

            getComPort().Write(WriteTimeout, DelayHD, b2);
            Utils.BufToLog(logger, b2, b2.length, true);
            //Read data from meter
            len[0] = ReadData(Buf);
            // ReadData returns -2 on silence and -1 on a port error, and both drop the session
            // here.
            if (len[0] <= 0) {
                handshake = false;
                throw new Exception("Error|, Data not received (command " + command + " " + index + ")");
            }
            //Check error response
            if (len[0] == 9 && Buf[2] == 'E' && Buf[3] == 'R' && Buf[4] == 'R') {
                handshake = false;
                String errS = "" + (char) Buf[2] + (char) Buf[3] + (char) Buf[4] + (char) Buf[5];
                throw new Exception("Error|, Meter send error " + errS + " (command " + command + " " + index + ")");
            }
            //Check error response
            if ((len[0] == 1) && (Buf[0] == NAK)) {
                throw new Exception("Error|, Command " + command + " " + index + " not supported (or rejected)");
            }
            //If OK then return
            if ((len[0] == 1) && (Buf[0] == ACK)) {
                return true;
            }

            return true;

        } catch (Exception e) {
            logger.ToLog(e.getMessage(), LogLevel.ERROR);
            return false;
        }
    }

    /**
     * Decodes three bytes as six hex digits: the first five are read as a decimal number and the
     * sixth as a power-of-ten exponent offset by 6. Bytes 0x12 0x34 0x53 give "123453", so 12345 *
     * 10^(3-6) = 12.345. A digit A to F makes parseInt throw, which GetGr reports as a read error.
     */
    double GetBcd8Value(byte[] data, int offset) {
        String cur_de = Utils.Number2Str(data[offset] & 0xFF, 2, 16) +
                Utils.Number2Str(data[offset + 1] & 0xFF, 2, 16) +
                Utils.Number2Str(data[offset + 2] & 0xFF, 2, 16);
        int value = Integer.parseInt(cur_de.substring(0, 5));
        int i_pow = Integer.parseInt(cur_de.substring(5, 6));
        return value * Utils.pow(10, i_pow - 6);
    }

    /**
     * Reads four little-endian bytes as Unix seconds and returns local wall-clock milliseconds by
     * adding the default zone's raw offset, which leaves out daylight saving.
     */
    long BytesToDateTime1970(byte[] data, int offset) {
        long sec = ((data[3 + offset] & 0xFF) << 24) | ((data[2 + offset] & 0xFF) << 16) | ((data[1 + offset] & 0xFF) << 8) | (data[0 + offset] & 0xFF);
        return sec * 1000 + TimeZone.getDefault().getRawOffset();
    }

    /**
     * Inverse of StrToDateTime1970: the whole seconds become eight hex digits, zero-padded on the
     * left and emitted low byte first, so 0x12345678 seconds gives "78563412"; letters come out in
     * lowercase.
     */
    String DateTime1970ToStr(long dt) {
        String hex4 = Long.toString(dt / 1000, 16);
        while (hex4.length() < 8) hex4 = '0' + hex4;
        return hex4.substring(6, 8) + hex4.substring(4, 6) + hex4.substring(2, 4) + hex4.substring(0, 2);
    }

    //Get jurnal data
    public int GetJurnal(Vector v_gr, long startDt) {
        // Only copies the events that the last GetGr decoded, so it yields nothing new unless
        // GetGr ran first; it always returns 0.
        if (eventLog != null) {
            int size = eventLog.size();
            logger.ToLog("Log size is " + size, LogLevel.MSG);
            for (int i = 0; i < size; i++)
                v_gr.addElement(eventLog.elementAt(i));
            return 0;
        }
        return 0;
    }

    //Get Gr data
    public int GetGr(Vector v_gr, long startDt) {
        // Sets the profile window on the meter, asks how many packs it holds, reads them and walks
        // the bytes once, turning data slots into d_gr records and marker records into events.
        // Returns 0 when the parse finishes and -3 on any exception.
        try {
            int[] len = new int[1];
            len[0] = 0;
            int[] msgFormat = new int[1];
            msgFormat[0] = MFormat.UNKNOWN;

            long dt = 0;
            long DTLPP = startDt;
            long dtNow = Utils.Now();
            logger.ToLog("Last data date on DB =" + Utils.DateToStr(DTLPP, "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);

            //Check maximum requested data date deep
            if ((dtNow - DTLPP) / Utils.MS_in_DAY > grDeep) {
                DTLPP = dtNow - 86400000L * grDeep;
                logger.ToLog("Maximum request data deep is " + grDeep + " days, begin date will be since " + Utils.DateToStr(DTLPP, "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
            }
            //Send date from and date to
            byte[] buf = new byte[200];
            // The window sent is the start and now plus one day, both as byte-swapped hex seconds
            // from DateTime1970ToStr, so the end bound also covers the slot in progress.
            if (!SendCommand("W1", "554001(" + DateTime1970ToStr(DTLPP) + DateTime1970ToStr(dtNow + Utils.MS_in_DAY) + ")", buf, len)) {
                throw new Exception("Error write parameters1");
            }
            //Now read how many data we have
            SendCommand("R1", "554001(04)", buf, len);
            String[] decResult = DecryptMessage(buf, len[0], msgFormat);
            //Data slots (QGR in docs)
            int packsR1 = Integer.parseInt(decResult[0].substring(1, 5), 16);
            int packsRD = Integer.parseInt(decResult[0].substring(5, 9), 16);
            // When no RD packs match the date window, the meter is asked by day count instead:
            // whole days from the start to now plus one (2.5 days back gives 3), sent through
            // index 551001 and recounted the same way.
            if (packsRD == 0) {
                //We have none jurnal records
                int days = (int) ((dtNow - DTLPP) / Utils.MS_in_DAY) + 1;
                logger.ToLog("Request GR_R1, deep = " + days + " days", LogLevel.MSG);
                if (!SendCommand("W1", "551001(" + Utils.Number2Str(days, 2, 16) + "00)", buf, len)) {
                    throw new Exception("Error write parameters2");
                }
                //Now read how many data we have
                SendCommand("R1", "551001(04)", buf, len);
                decResult = DecryptMessage(buf, len[0], msgFormat);
                packsR1 = Integer.parseInt(decResult[0].substring(1, 5), 16);
                packsRD = Integer.parseInt(decResult[0].substring(5, 9), 16);
            } else {
                logger.ToLog("Request GR_RD, date from  " + Utils.DateToStr(DTLPP, "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
            }

            //Read data slots
            byte meter_interval = 30; //minute
            // ReadData chooses the streamed RD read when packsR1 is 0 and the per-pack R1 read
            // otherwise; either way fullBuf is one flat byte sequence of records.
            byte[] fullBuf = ReadData("550", packsRD, packsR1);
            if (fullBuf == null) throw new Exception("Error read fullbuf");
            // ind is the half-hour slot number within the day of dt, 0 to 47; time marker records
            // reset it and each stored data slot advances it by one.
            int ind = 1;
            // grBreak marks that a power-off or config event interrupted the profile; the next
            // data slot then reuses the previous slot number, and its values are added onto the
            // previous values.
            boolean grBreak = false;
            // Last stored value per channel, kept so that a slot following a break can be summed
            // onto it.
            double lastC1 = 0;
            double lastC2 = 0;
            double lastC3 = 0;
            double lastC4 = 0;
            eventLog.removeAllElements();
            // Each record starts with one type byte: 0xE4 to 0xED are marker records of 8 or 5
            // bytes, 0xFF ends the data, and any other value starts a data slot of 1 type byte
            // plus 3 bytes per enabled channel. j must advance by exactly the record length, or
            // every later record is misread.
            for (int j = 0; j < fullBuf.length; ) {
                //Check event records
                switch (fullBuf[j] & 0xff) {
                    case 0xE4:
                        //SynchroTime
                        dt = BytesToDateTime1970(fullBuf, j + 1);
                        Date tmp = new Date(dt);
                        Calendar c = Calendar.getInstance();
                        c.setTime(tmp);
                        // The marker time is rounded down to a slot: 10:47 gives (10 * 60 + 47) /
                        // 30 = 21, and dt becomes midnight plus 630 minutes, that is 10:30. Later
                        // code always trims dt back to midnight, so only its day and ind matter.
                        ind = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / (int) meter_interval;
                        dt = Utils.addMinutes(Utils.trimTime(dt), ind * meter_interval);
                        // Bytes 5 and 6 after the type byte hold the channel configuration, high
                        // byte first, so the slot layout can change mid-stream; byte 7 is skipped.
                        int conf = ((fullBuf[j + 5] & 0xFF) * 256 + (fullBuf[j + 6] & 0xFF));
                        SetDirectionConfig((short) conf);
                        j += 8;
                        break;
                    case 0xE5:
                        //SynchroTime
                        dt = BytesToDateTime1970(fullBuf, j + 1);
                        tmp = new Date(dt);
                        c = Calendar.getInstance();
                        c.setTime(tmp);
                        ind = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / (int) meter_interval;
                        dt = Utils.addMinutes(Utils.trimTime(dt), ind * meter_interval);
                        d_jurnal ju;
                        ju = new d_jurnal();
                        // Besides resynchronising dt and ind the way 0xE4 does, this record is
                        // logged as event code 0x02 with its untruncated time in seconds.
                        ju.code = 0x02;
                        ju.dt = (int) (BytesToDateTime1970(fullBuf, j + 1) / 1000);
                        eventLog.addElement(ju);
                        j += 5;
                        break;
                    case 0xE6:
                        //PowerOn
                        ju = new d_jurnal();
                        ju.code = 0x01;
                        ju.dt = (int) (BytesToDateTime1970(fullBuf, j + 1) / 1000);
                        eventLog.addElement(ju);
                        j += 5;
                        break;
                    case 0xE8:
                        //PowerOff
                        ju = new d_jurnal();
                        ju.code = 0x7A;
                        ju.dt = (int) (BytesToDateTime1970(fullBuf, j + 1) / 1000);
                        eventLog.addElement(ju);
                        conf = ((fullBuf[j + 5] & 0xFF) * 256 + (fullBuf[j + 6] & 0xFF));
                        SetDirectionConfig((short) conf);
                        // Power-off also carries a channel configuration like 0xE4 and starts a
                        // break for the following data slot.
                        grBreak = true;
                        j += 8;
                        break;
                    case 0xEA:
                        //ReadConfig
                        ju = new d_jurnal();
                        ju.code = 0x14;
                        ju.dt = (int) (BytesToDateTime1970(fullBuf, j + 1) / 1000);
                        eventLog.addElement(ju);
                        j += 5;
                        grBreak = true;
                        break;
                    case 0xEB:
                        //Reset Statistic
                        ju = new d_jurnal();
                        ju.code = 0x7B;
                        ju.dt = (int) (BytesToDateTime1970(fullBuf, j + 1) / 1000);
                        eventLog.addElement(ju);
                        j += 5;
                        break;
                    case 0xED:
                        //DST
                        ju = new d_jurnal();
                        long dt1 = BytesToDateTime1970(fullBuf, j + 1);
                        Date tmp1 = new Date(dt1);
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(tmp1);
                        //Check season
                        if (c1.get(Calendar.MONTH) < 5) {
                            ind += 60 / meter_interval; //summer
                            ju.code = 0x16;
                        } else {
                            ind -= 60 / meter_interval; //winter
                            ju.code = 0x17;
                        }
                        ju.dt = (int) (dt1 / 1000);
                        eventLog.addElement(ju);
                        j += 5;
                        break;
                    default:
                        //Normal GR data
                        if (grBreak) ind--;
                        //End of data
                        if ((fullBuf[j] & 0xff) == 0xFF) {
                            j = fullBuf.length;
                            continue;
                        }

                        // A slot is taken only when it has fully ended before now; its end is dt
                        // trimmed to midnight plus (ind + 1) * 30 minutes. The first slot still in
                        // progress stops the parse, and any bytes after it are left unread.
                        if (Utils.addMinutes(Utils.trimTime(dt), (ind + 1) * 30) < dtNow) {
                            d_gr recGr;
                            // Past slot 47 the profile has crossed midnight, so dt moves to the
                            // next day and the slot number restarts at 0.
                            if (ind > 47) {
                                dt = Utils.addDays(Utils.trimTime(dt), 1);
                                ind = 0;
                            }
                            //Sav value here
                            j++;
                            if (useC1) {
                                // Slots that start before the start date are parsed but not
                                // stored. The value is divided by 60 / 30 = 2, so a decoded 12.345
                                // is stored as 6.1725, or added to the previous value when grBreak
                                // is set. recGr.ind is 1-based (1 to 48), and dr 1 names channel
                                // 1.
                                if (DTLPP <= Utils.addMinutes(Utils.trimTime(dt), ind * 30)) {
                                    if (grBreak) {
                                        lastC1 += GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    } else {
                                        lastC1 = GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    }
                                    recGr = new d_gr();
                                    recGr.dt = (int) (Utils.addMinutes(Utils.trimTime(dt), ind * 30) / 1000);
                                    recGr.ind = (short) (ind + 1);
                                    recGr.dr = 1;
                                    recGr.val = lastC1;
                                    recGr.rcode = 100;
                                    v_gr.addElement(recGr);
                                }
                                j += 3;
                            }
                            // Same handling for the second channel, stored with dr 2.
                            if (useC2) {
                                if (DTLPP <= Utils.addMinutes(Utils.trimTime(dt), ind * 30)) {
                                    if (grBreak) {
                                        lastC2 += GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    } else {
                                        lastC2 = GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    }
                                    recGr = new d_gr();
                                    recGr.dt = (int) (Utils.addMinutes(Utils.trimTime(dt), ind * 30) / 1000);
                                    recGr.ind = (short) (ind + 1);
                                    recGr.dr = 2;
                                    recGr.val = lastC2;
                                    recGr.rcode = 100;
                                    v_gr.addElement(recGr);
                                }
                                j += 3;
                            }
                            // Same handling for the third channel, stored with dr 3.
                            if (useC3) {
                                if (DTLPP <= Utils.addMinutes(Utils.trimTime(dt), ind * 30)) {
                                    if (grBreak) {
                                        lastC3 += GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    } else {
                                        lastC3 = GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    }
                                    recGr = new d_gr();
                                    recGr.dt = (int) (Utils.addMinutes(Utils.trimTime(dt), ind * 30) / 1000);
                                    recGr.ind = (short) (ind + 1);
                                    recGr.dr = 3;
                                    recGr.val = lastC3;
                                    recGr.rcode = 100;
                                    v_gr.addElement(recGr);
                                }
                                j += 3;
                            }
                            // Same handling for the fourth channel, stored with dr 4.
                            if (useC4) {
                                if (DTLPP <= Utils.addMinutes(Utils.trimTime(dt), ind * 30)) {
                                    if (grBreak) {
                                        lastC4 += GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    } else {
                                        lastC4 = GetBcd8Value(fullBuf, j) / (60 / meter_interval);
                                    }
                                    recGr = new d_gr();
                                    recGr.dt = (int) (Utils.addMinutes(Utils.trimTime(dt), ind * 30) / 1000);
                                    recGr.ind = (short) (ind + 1);
                                    recGr.dr = 4;
                                    recGr.val = lastC4;
                                    recGr.rcode = 100;
                                    v_gr.addElement(recGr);
                                }
                                j += 3;
                            }
                            // A break only affects the first slot after it; after that the slot
                            // number moves on normally.
                            grBreak = false;
                            ind++;
                        } else {
                            //data is coming
                            j = fullBuf.length;
                        }
                        break;
                }
            }
            return 0;

        } catch (Exception exObj) {
            exObj.printStackTrace();
            String error = getCapt() + ": Read error - " + exObj.toString();
            logger.ToLog(error, LogLevel.ERROR);
        }
        return -3;
    }

    /**
     * Adds live totals stamped with the current time in seconds and marked current (tp 1),
     * skipping the first 4 reply bytes before the values. The tariff split uses the tarifs array,
     * so the layout loaded by GetAutoread applies. Both replies share Buf, and the 507 data is
     * parsed before the second command overwrites it; a failed command just leaves that part out,
     * and the result is still 0.
     */
    public int GetCurrentBilling(Vector v_aut) {
        byte[] Buf = new byte[500];
        int[] len = new int[1];
        len[0] = 0;
        long dt = Utils.Now();

        // 507 - current energies
        // 508 - current tarifs
        // Read current values
        logger.ToLog("Read current data ...", LogLevel.MSG);
        if (SendCommand("RD", "507000(00)", Buf, len)) {
            ReadAutoreadData(v_aut, Buf, 4, (int) (dt / 1000), false);
        }
        if (SendCommand("RD", "508000(00)", Buf, len)) {
            ReadTarifs(v_aut, Buf, 4, (int) (dt / 1000), false);
        }
        return 0;
    }

    //Get Autoread data
    public int GetAutoread(Vector v_aut, long startDt) {
        // Finds the date of the newest stored daily reading, requests enough stored packs to cover
        // the gap since startDt, converts each reading dated on or after startDt, and then appends
        // live totals through GetCurrentBilling. Returns 0, or -3 when an exception escapes.
        try {
            int[] len = new int[1];
            len[0] = 0;
            long dt = Utils.trimTime(Utils.Now());
            long lastDataDate = startDt;
            long lastDt = 0;
            byte[] Buf = new byte[500];
            // Characters 11 to 18 of the payload hold the newest stored reading time as
            // byte-swapped hex seconds; an empty payload falls back to auDeep days before today.
            // If the command fails, lastDt stays 0.
            if (SendCommand("R1", "543008(09)", Buf, len)) {
                int[] msgFormat = new int[1];
                msgFormat[0] = MFormat.UNKNOWN;
                String[] vals = DecryptMessage(Buf, len[0], msgFormat);
                if (vals.length <= 0) {
                    lastDt = Utils.addDays(Utils.trimTime(dt), -auDeep);
                } else {
                    lastDt = StrToDateTime1970(vals[0].substring(11, 19));
                }
                logger.ToLog("Last autoread date from meter " + Utils.DateToStr(lastDt, "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
            }

            //После того как получена дата последней авторидовки
            //все даты нужно усекать до полуночи
            lastDt = Utils.trimTime(lastDt);

            // Nothing is requested when startDt is later than the newest stored reading, which
            // includes the case where lastDt stayed 0; the current tariff layout is read instead.
            if (lastDataDate <= lastDt) {
                //Autoread values for each 1 day(s)
                int periodDays = 1;
                // Two 256-byte packs make one reading, so the gap in days is doubled and clamped
                // to 2..30. A 4-day gap gives 8 packs (4 readings), a 0-day gap is raised to 2
                // packs (1 reading), and any gap beyond 15 days is cut to 15 readings.
                int nReadPacks = (int) (((lastDt - lastDataDate) / Utils.MS_in_DAY) / periodDays) * 2;
                if (nReadPacks > 30) nReadPacks = 30;
                if (nReadPacks < 2) nReadPacks = 2;
                byte[] fullBuf = new byte[256 * nReadPacks + 1];
                logger.ToLog("Request [" + (nReadPacks / 2) + "] autoreads", LogLevel.DEBUG);
                String[] tmp = new String[]{"RD", "543001(" + Utils.Number2Str(nReadPacks, 4, 16) + ")"};
                // This request is written directly instead of through SendCommand, since its reply
                // is a multi-pack stream that StreamRead collects rather than one frame.
                getComPort().Write(WriteTimeout, DelayHD, EncryptMessage(MFormat.Command, tmp));
                StreamRead(fullBuf, nReadPacks);

                // Within each 512-byte reading, the energies sit at offset 0, the tariff values at
                // 0x80, the tariff layout at 0x100 and the reading time at 0x100 + 197 = 453.
                int packSize = 512;
                // Pairs are walked from last to first, and each non-empty pair reloads the tariff
                // layout before its tariff values are split. Every reading therefore uses its own
                // layout, and the layout of the lowest non-empty pair stays in tarifs for
                // GetCurrentBilling.
                for (int i = nReadPacks / 2 - 1; i >= 0; i--) {
                    long valsDate = BytesToDateTime1970(fullBuf, i * packSize + 256+197);
                    // an empty pack holds time 0, which reads as the zone's offset
                    if (valsDate != TimeZone.getDefault().getRawOffset()) {
                        logger.ToLog("Read autoread data for " + Utils.DateToStr(valsDate, "dd/mm/yyyy HH:MM:SS"), LogLevel.MSG);
                        //Сохраняем конфиг тарифов
                        ReadTarifConfig(fullBuf, i * packSize + 0x100);
                        if (valsDate >= lastDataDate) {
                            // The record date is the reading time trimmed to midnight, in seconds.
                            int adt = (int) (Utils.trimTime(valsDate) / 1000);
                            ReadAutoreadData(v_aut, fullBuf, i * packSize, adt, true);
                            ReadTarifs(v_aut, fullBuf, i * packSize + 0x80, adt, true);
                        }
                    }
                }
            } else {
                logger.ToLog("Autoread not requesting (not new autoread data on meter)", LogLevel.MSG);
                ReadLastTarifConfig();
            }
            GetCurrentBilling(v_aut);
            return 0;
        } catch (Exception exObj) {
            exObj.printStackTrace();
            String error = getCapt() + ": Error read archive data. " + exObj.getMessage();
            logger.ToLog(error, LogLevel.ERROR);
            return -3;
        }
    }

    /**
     * Reads eight bytes, low byte first, as sixteen hex digits and parses them as a decimal
     * number, then scales by 1/1000 twice. Bytes 00 45 23 01 00 00 00 00 give "0000000001234500",
     * and 1234500 / 1000 * 0.001 = 1.2345. All 0xFF means no value and yields 0, as does any
     * non-decimal digit through the caught exception.
     */
    private double GetAutoreadVal(byte[] data, int offset, boolean history) {
        try {
            double koef = 1000d;
            String s = Utils.Number2Str(data[offset + 7] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 6] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 5] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 4] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 3] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 2] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 1] & 0xFF, 2, 16) +
                    Utils.Number2Str(data[offset + 0] & 0xFF, 2, 16);
            if (s.compareTo("FFFFFFFFFFFFFFFF") == 0) return 0;
            logger.ToLog("GetAutoreadVal s = " + s, LogLevel.DEBUG);
            return (Long.parseLong(s) / koef)*AUTOREAD_KOEF;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Appends four records for one date, dr 1 to 4, from the 8-byte values at offsets 0, 8, 14 * 8
     * and 15 * 8, so each value index equals its Tarifs code. zn1 holds the total and zn2 to zn4
     * start at 0 for ReadTarifs to fill, so ReadTarifs must run after this for the same dt. tp is
     * 0 for stored readings and 1 for live ones.
     */
    private void ReadAutoreadData(Vector v, byte[] Buf, int offset, int dt, boolean history) {
        d_autoread rec;
        //Save active
        double importWh = GetAutoreadVal(Buf, offset, history);
        double exportWh = GetAutoreadVal(Buf, offset + 8, history);
        double CD1 = GetAutoreadVal(Buf, offset + 14*8, history);
        double CD2 = GetAutoreadVal(Buf, offset + 15*8, history);
        rec = new d_autoread();
        rec.dt = dt;
        rec.dr = 1;
        rec.zn1 = importWh;
        rec.zn2 = 0;
        rec.zn3 = 0;
        rec.zn4 = 0;
        rec.tp = (byte) (history ? 0 : 1);
        v.addElement(rec);
        d_autoread rec2 = new d_autoread();
        rec2.dt = dt;
        rec2.dr = 2;
        rec2.zn1 = exportWh;
        rec2.zn2 = 0;
        rec2.zn3 = 0;
        rec2.zn4 = 0;
        rec2.tp = (byte) (history ? 0 : 1);
        v.addElement(rec2);
        d_autoread rec3 = new d_autoread();
        rec3.dt = dt;
        rec3.dr = 3;
        rec3.zn1 = CD1;
        rec3.zn2 = 0;
        rec3.zn3 = 0;
        rec3.zn4 = 0;
        rec3.tp = (byte) (history ? 0 : 1);
        v.addElement(rec3);
        d_autoread rec4 = new d_autoread();
        rec4.dt = dt;
        rec4.dr = 4;
        rec4.zn1 = CD2;
        rec4.zn2 = 0;
        rec4.zn3 = 0;
        rec4.zn4 = 0;
        rec4.tp = (byte) (history ? 0 : 1);
        v.addElement(rec4);
    }

    //DB track parameters - 1-I+ 2-I- 3-Q1 4-Q2
    //Convert 1140 tarif in DB params
    int TarifToDBParam(int t){
        // Returns database channel 1 to 4 for the four supported codes and -1 otherwise;
        // ReadTarifs filters the codes first, so it never receives -1.
        if(t == Tarifs.ExportWh) return 2;
        if(t == Tarifs.ImportWh) return 1;
        if(t == Tarifs.CD1) return 3;
        if(t == Tarifs.CD2) return 4;
        return -1;
    }

    /**
     * Splits up to three tariff values per channel into the records that ReadAutoreadData made.
     * The eight values at offset + 0 to 56 line up with the eight tarifs slots, and the n-th slot
     * for a channel goes to zn(n + 1). With layout {0, 0, 1, 255, ...}, slot 0 fills channel 1
     * zn2, slot 1 channel 1 zn3 and slot 2 channel 2 zn2. A fourth slot for one channel is counted
     * but not stored.
     */
    private void ReadTarifs(Vector v, byte[] Buf, int offset, int dt, boolean history) {
        d_autoread rec;
        //Save active
        double[] values = new double[8];
        values[0] = GetAutoreadVal(Buf, offset + 0, history);
        values[1] = GetAutoreadVal(Buf, offset + 8, history);
        values[2] = GetAutoreadVal(Buf, offset + 16, history);
        values[3] = GetAutoreadVal(Buf, offset + 24, history);
        values[4] = GetAutoreadVal(Buf, offset + 32, history);
        values[5] = GetAutoreadVal(Buf, offset + 40, history);
        values[6] = GetAutoreadVal(Buf, offset + 48, history);
        values[7] = GetAutoreadVal(Buf, offset + 56, history);
        byte eType;

        //Now we have only 4 tarifs
        int[] dbTarifIndex = new int[4];
        dbTarifIndex[0] = 0; //+A
        dbTarifIndex[1] = 0; //-A
        dbTarifIndex[2] = 0; //+R
        dbTarifIndex[3] = 0; //-R

        for (int i = 0; i < 8; i++) {
            if((tarifs == null) || (tarifs[i] == Tarifs.NO_TARIF)) continue;
            if (tarifs[i] != Tarifs.CD1 && tarifs[i] != Tarifs.CD2 && tarifs[i] != Tarifs.ExportWh && tarifs[i] != Tarifs.ImportWh) continue;
            
             //Determine event type
            eType = (byte) TarifToDBParam(tarifs[i]);

            //DB params start at 1, counters at 0
            dbTarifIndex[eType - 1]++;
            // The counter is raised before the value check, so a value of 0 or less still uses up
            // its zn position while leaving that field at 0.
            int eIdx = dbTarifIndex[eType - 1];

            //Put data in vector
            for (int k = 0; k < v.size(); k++) {
                rec = ((d_autoread) v.elementAt(k));
                if ((rec.dt == dt) && (rec.dr == eType) && (values[i] > 0.0)) {
                    switch (eIdx) {
                        case 1:
                            ((d_autoread) v.elementAt(k)).zn2 = values[i];
                            break;
                        case 2:
                            ((d_autoread) v.elementAt(k)).zn3 = values[i];
                            break;
                        case 3:
                            ((d_autoread) v.elementAt(k)).zn4 = values[i];
                            break;
                    }
                    break;
                }
            }
        }
    }

    //Сохраняем конфиг тарифов
    void ReadTarifConfig(byte[] data, int offset) {
        // Replaces tarifs with a new array built from the eight bytes at offset, read unsigned so
        // that 0xFF becomes NO_TARIF 255.
        tarifs = new int[8];
        int ti = 0;
        for (int i = offset; i < offset + 8; i++) {
            tarifs[ti++] = (data[i] & 0xFF);
        }
    }

    //Read last RD tarif config
    void ReadLastTarifConfig() {
        int[] len = new int[1];
        len[0] = 0;
        byte[] Buf = new byte[50];
        // After its first character, the payload holds sixteen hex digits, two per slot, which are
        // turned into bytes and passed through ReadTarifConfig; on a failed command tarifs keeps
        // its previous value.
        if (SendCommand("R1", "543005(10)", Buf, len)) {
            int[] msgFormat = new int[1];
            msgFormat[0] = MFormat.UNKNOWN;
            String[] vals = DecryptMessage(Buf, len[0], msgFormat);
            byte[] tarifBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                tarifBytes[i] = (byte) Short.parseShort(vals[0].substring(1 + i * 2, 1 + i * 2 + 2), 16);
            }
            ReadTarifConfig(tarifBytes, 0);
            return;
        }
        return;
    }

    //Charge data from port
    int ReadData(byte[] buffer) {
        // Reads a reply byte by byte: the first byte may take ReadTimeout, later ones only
        // ReadTimeout / 5, and a longer gap ends the reply. Returns -2 when nothing arrived, -1
        // when the port throws, and otherwise the length. The last buffer byte is never filled, so
        // a 50-byte buffer holds at most 49 reply bytes.
        if (buffer == null) return 0;
        int len = 0;
        byte[] b = new byte[1];
        try {
            int rd = getComPort().Read(ReadTimeout, b, 1);
            if (rd < 1) return -2;
            buffer[0] = b[0];
            len++;
            while(true) {
                rd = getComPort().Read(ReadTimeout/5, b, 1);
                if (rd < 1) break;
                buffer[len] = b[0];
                len++;
                if (len >= (buffer.length - 1)) break;
            }
        } catch (Exception e) {
            logger.ToLog("readData Exception: " + e.getMessage(), LogLevel.DEBUG);
            return -1;
        }
        Utils.BufToLog(logger, buffer, len, false);
        return len;
    }

    //Charge data from port
    int ReadData(byte[] buffer, byte startByte) {
        // Like ReadData above, but bytes before startByte are discarded, each wait for them using
        // the full ReadTimeout, and the whole buffer may fill. A port error returns -1 without
        // logging.
        if (buffer == null) return 0;
        int len = 0;
        byte[] b = new byte[1];
        try {
            //Try to read start byte
            int rd;
            do{
                rd = getComPort().Read(ReadTimeout, b, 1);
                if (rd < 1) return -2;
                buffer[0] = b[0];
            }while(b[0] != startByte);
            len++;
            //Read body
            while(true) {
                rd = getComPort().Read(ReadTimeout/5, b, 1);
                if (rd < 1) break;
                buffer[len] = b[0];
                len++;
                if (len >= (buffer.length)) break;
            }
        } catch (Exception e) {
            return -1;
        }
        Utils.BufToLog(logger, buffer, len, false);
        return len;
    }

    /**
     * XOR of every character after the first, kept to 7 bits, so the leading SOH is left out. For
     * the disconnect frame SOH B 0 ETX: 0x42 ^ 0x30 = 0x72, then ^ 0x03 = 0x71.
     */
    byte BCC(String s) {
        byte k = 0;
        for (int i = 1; i < s.length(); i++) {
            k ^= (byte) s.charAt(i);
            k &= 0x7F;
        }
        return k;
    }

    /**
     * Builds the outgoing frame for the given kind from vals: Command needs two values (command
     * and index), Request and Acknowledgement_ToI need one, and Disconnect none. Any other kind
     * gives an empty array.
     */
    byte[] EncryptMessage(int messageFormat, String[] vals) {
        String str = "";
        if (messageFormat == MFormat.Command) {
            str = SOH + vals[0] + STX + vals[1] + ETX;
            str += (char) BCC(str);
        }
        if (messageFormat == MFormat.Request) {
            str = "/?" + vals[0] + "!" + CR + LF;
        }
        if (messageFormat == MFormat.Acknowledgement_ToI) {
            str = ACK + vals[0] + CR + LF;
        }
        if (messageFormat == MFormat.Disconnect) {
            str = SOH + "B0" + ETX;
            str += (char) BCC(str);
        }
        return str.getBytes();
    }

    /**
     * Classifies a reply by its first byte alone; a reply starting with '/' is split by whether
     * its second byte is '?'. A null buffer or a size below 1 gives UNKNOWN.
     */
    int GetMessageFormat(byte[] data, int size)
    //format MessageFormat.Command
    //0x01,XX,0x02,value,0x03,ChSum
    //format MessageFormat.Request
    ///?ldddddddd\r\n
    //format MessageFormat.Acknowledgement
    //0x06,000,\r\n
    //0x06,050,\r\n
    //0x06,XXX,\r\n
    //0x06,000,0x0D,0x0A
    //0x06,000
    //format MessageFormat.Repeat_Request
    //0x15,\r\n
    //0x15,0x0D,0x0A
    //format MessageFormat.Data
    //0x02H,..data..,0x03H,ChkSum
    {
        if (data == null) return MFormat.UNKNOWN;
        if (size < 1) return MFormat.UNKNOWN;

        switch (data[0]) {
            case SOH:
                return MFormat.Command;
            case STX:
                return MFormat.Data;
            case ACK:
                if (size == 1) return MFormat.Acknowledgement;
                return MFormat.Acknowledgement_ToI;
            case NAK:
                return MFormat.RepeatRequest;
            case 0x2F:
                if (data[1] == 0x3F) return MFormat.Request;
                return MFormat.Identification;
            default:
                return MFormat.UNKNOWN;
        }
    }

    /**
     * Decodes a reply into strings and reports its kind in msgFormat[0]. Command gives the
     * two-character command plus the text between the first STX and the last ETX, Data gives only
     * that text, and every other kind gives an empty array. size is used only for classification.
     */
    String[] DecryptMessage(byte[] data, int size, int[] msgFormat) {
        String data_s = new String(data);
        msgFormat[0] = GetMessageFormat(data, size);
        if (msgFormat[0] == MFormat.Command) {
            int stx_i = data_s.indexOf(0x02);
            int etx_i = data_s.lastIndexOf(0x03);
            return new String[]{data_s.substring(1, 3), data_s.substring(stx_i + 1, etx_i)};
        }
        if (msgFormat[0] == MFormat.Data) {
            int stx_i = data_s.indexOf(0x02);
            int etx_i = data_s.lastIndexOf(0x03);
            return new String[]{data_s.substring(stx_i + 1, etx_i)};
        }
        return new String[]{};
    }

    /**
     * Clears the session flag first so the next command signs on again, then sends the disconnect
     * frame twice and waits one second; any error is ignored.
     */
    public void Close() {
        try {
            handshake = false;
            getLogger().ToLog("Closing connection to meter...", LogLevel.MSG);
            getComPort().Write(WriteTimeout, DelayHD, EncryptMessage(MFormat.Disconnect, null));
            getComPort().Write(WriteTimeout, DelayHD, EncryptMessage(MFormat.Disconnect, null));
            Thread.sleep(1000);
            getLogger().ToLog("Connection closed", LogLevel.MSG);
        } catch (Exception e) {
        }
    }

    /**
     * Allows one close-and-retry in GetMultim for the life of this object; nothing sets it back to
     * true.
     */
    private boolean _firstreadmultim = true;

    /**
     * Reads instantaneous values with RD 606000 and appends one d_multim stamped now. Values sit
     * at fixed offsets in the raw reply as 16-bit numbers divided by 10. A failed command adds
     * nothing and still returns 0; only exceptions raised in this method lead to the retry or to
     * -1.
     */
    public int GetMultim(Vector v_m)          //1140
    {
        try {
            HandShake(Rcount);
            int[] len = new int[1];
            len[0] = 0;
            byte[] Buf = new byte[200];
            if (SendCommand("RD", "606000(00)", Buf, len)) {
                d_multim mu = new d_multim();
                mu.dt = (int) (Utils.Now() / 1000);
                mu.freq = GetMesureVal(Buf, 66);
                //S Current
                mu.ia = GetMesureVal(Buf, 54);
                mu.ib = GetMesureVal(Buf, 58);
                mu.ic = GetMesureVal(Buf, 62);
                //S Voltage
                mu.ua = GetMesureVal(Buf, 68);
                mu.ub = GetMesureVal(Buf, 70);
                mu.uc = GetMesureVal(Buf, 72);
                //S Angle I to U
                mu.angle_iaua = GetMesureVal(Buf, 84);
                mu.angle_ibub = GetMesureVal(Buf, 88);
                mu.angle_icuc = GetMesureVal(Buf, 92);
                //S Activ P*
                double IAUA = mu.angle_iaua * 2.0f * Math.PI / 360.0f;
                double IBUB = mu.angle_ibub * 2.0f * Math.PI / 360.0f;
                double ICUC = mu.angle_icuc * 2.0f * Math.PI / 360.0f;
                mu.wa = (float) (Math.abs(mu.ia * mu.ua * Math.cos(IAUA)) / 1000.0f);
                mu.wb = (float) (Math.abs(mu.ib * mu.ub * Math.cos(IBUB)) / 1000.0f);
                mu.wc = (float) (Math.abs(mu.ic * mu.uc * Math.cos(ICUC)) / 1000.0f);
                mu.vaa = (mu.ia * mu.ua) / 1000.0f;
                mu.vab = (mu.ib * mu.ub) / 1000.0f;
                mu.vac = (mu.ic * mu.uc) / 1000.0f;
                v_m.addElement(mu);
            }

            return 0;
        } catch (Exception exObj) {
            // The first failure closes the link and calls GetMultim again, which signs on anew; a
            // failure during that retry is logged and returns -1.
            if (_firstreadmultim) {
                _firstreadmultim = false;
                Close();
                return GetMultim(v_m);
            }
            exObj.printStackTrace();
            logger.ToLog("Multim error - " + exObj.toString(), LogLevel.ERROR);
            return -1;
        }
    }

    /**
     * разбор значения параметра мгновенных данных
     */
    private float GetMesureVal(byte[] vals, int offset)     //1140
    {
        // The 16-bit value that Utils.byteArrayToShort reads at offset is scaled by 1/10, so a raw
        // 2301 gives 230.1.
        return (float) (Utils.byteArrayToShort(vals, offset) / 10.0);
    }

    /**
     * Any nonzero R1 pack count takes precedence over the RD count; id is passed on only to the R1
     * path, while the RD request names its block itself.
     */
    protected byte[] ReadData(String id, int packsRD, int packsR1) {
        if (packsR1 == 0) { // читаем RD
            return ReadRD(id, packsRD);
        }
        // читаем R1
        return ReadR1(id, packsR1);
    }

    /**
     * Requests packsRd 256-byte packs in one RD command and collects them as a stream; returns
     * null when no data came back.
     */
    private byte[] ReadRD(String id, int packsRd) {
        byte fullBuf[] = new byte[256 * packsRd + 1];
        String[] zs = new String[]{"RD", "550001(" + Utils.Number2Str(packsRd, 4, 16) + ")"};
        byte[] tmp1 = EncryptMessage(MFormat.Command, zs);
        getComPort().Write(WriteTimeout, DelayHD, tmp1);
        Utils.BufToLog(logger, tmp1, tmp1.length, true);

        //Read stream paket mode
        if (!StreamRead(fullBuf, packsRd)) return null;

        return fullBuf;
    }

    /**
     * Reads the whole multi-pack answer in one go, starting at the first STX, and copies 256
     * payload bytes from each 263-byte pack, skipping its first 4 bytes. Pack 1's payload, for
     * example, comes from bytes 267 to 522 and lands at fullBuf 256 to 511. Only a read with no
     * bytes fails; a shorter stream leaves the missing part filled with zeros.
     */
    boolean StreamRead(byte fullBuf[], int nReadPacks) {
        int packLen = 263;
        byte[] bytes = new byte[packLen * nReadPacks];
        int realL = ReadData(bytes, (byte) STX);
        if (realL <= 0) return false;
        for (int i = 0; i < nReadPacks; i++) {
            int startIndx = 4;
            for (int k = 0; k < 256; k++)
                fullBuf[i * 256 + k] = bytes[k + startIndx + i * packLen];
        }
        return true;
    }

    /**
     * Fetches nPacks packs one command at a time, numbering them from 1 in hex after id; each
     * reply carries 64 bytes as 128 hex characters starting at byte 2. A reply shorter than 133
     * bytes stops the loop and leaves the remaining packs zero, so the result is always 64 *
     * nPacks bytes.
     */
    private byte[] ReadR1(String id, int nPacks) {
        logger.ToLog("R1 nPacks=" + nPacks, LogLevel.DEBUG);
        byte fullBuf[] = new byte[64 * nPacks];
        int l = 133;
        byte bytes[] = new byte[l];
        for (int i = 0; i < nPacks; i++) {
            String[] zs = new String[]{"R1", id + Utils.Number2Str(i + 1, 3, 16) + "(40)"};
            byte[] tmp1 = EncryptMessage(MFormat.Command, zs);
            getComPort().Write(WriteTimeout, DelayHD, tmp1);
            Utils.BufToLog(logger, tmp1, tmp1.length, true);
            int len = ReadData(bytes, (byte) STX);
            if (len < l) break;
            for (int k = 0; k < 64; k++) {
                String s = new String(bytes, k * 2 + 2, 2);
                fullBuf[i * 64 + k] = (byte)Short.parseShort(s, 16);
            }
        }
        return fullBuf;
    }
}
