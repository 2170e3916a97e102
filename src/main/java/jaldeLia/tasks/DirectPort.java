/*
 * Relays bytes between a client that reaches the device on one of several input connections
 * (modem, serial port or Tcp, picked by mode) and an outbound serial or Tcp connection. Execute
 * selects the SIM, builds the inputs with CreateConnections and opens them, then lets WaitConnect
 * poll until one of them reports a client. RedirectTraffic then copies data both ways in a single
 * loop until a side drops, the idle timeout runs out, or a keyword moves the session into the
 * programming menu or a modem bridge. The fields isconnect and terminated are shared by both loops
 * and stop them. outConn is created on the first received bytes and closed by Execute.
 */
package jaldeLia.tasks;

import jaldeLia.EnergoProTC65;
import jaldeLia.Menu;
import jaldeLia.Utils;
import jaldeLia.connects.Connect;
import jaldeLia.connects.Modem;
import jaldeLia.connects.SerialPort;
import jaldeLia.connects.Tcp;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DirectPort extends Task {

    /**
     * Set from DP_SIM; Execute returns -2 without opening anything when ChangeSim refuses this
     * number.
     */
    public byte   NumSIM = 0; // Номер SIM-карты
    /**
     * Speed of the input serial port in the RS232, COMBINE and RS232_GSM modes; setParam never
     * changes it, unlike out_port_speed.
     */
    public int baud = 9600;

    /**
     * Outbound side of the relay. CreateOutConnect builds it on the first incoming bytes, or the
     * modem bridge keyword does; Execute's finally block closes it.
     */
    protected Connect outConn = null;
    /**
     * Stops both WaitConnect and RedirectTraffic. WaitConnect clears it on entry and sets it once
     * stopTime passes; the menu sets it when it returns 1.
     */
    public boolean terminated = false;
    /**
     * True once WaitConnect has found a connected input; RedirectTraffic recomputes it from both
     * ends at the end of each pass.
     */
    private boolean isconnect = false;
    /**
     * Values below COMBINE stand for a single input; COMBINE and above open several inputs at
     * once, as built in CreateConnections.
     */
    public class Modes{
        public static final int GSM = 0;
        public static final int RS232 = 1;
        public static final int GPRS = 2;
        public static final int COMBINE = 10;
        public static final int RS232_GSM = 11;
        public static final int GPRS_GSM = 12;
    }
    public int mode = Modes.GSM;

    /**
     * Value 10 makes the outbound side a Tcp client to out_port_ip and out_port_port; any other
     * value is used as the serial port number, opened at out_port_speed.
     */
    public int out_port_mode = 1;
    public int out_port_speed = 9600;
    public String out_port_ip = "";
    public String out_port_port = "";
    public String out_port_apn = "";

    /**
     * Port handed, with an empty address, to every Tcp input connection.
     */
    public String ipPort = "1001";
    public boolean w_ignore = false;
    public String access_point = "www.umc.ua";
    public String gprs_user;
    public String gprs_pass;
    public boolean hold_gprs = false;

    /**
     * Whether each incoming chunk is still checked for the menu and bridge keywords. It stays on
     * only while a keyword is being typed one byte at a time, and it is switched back on when the
     * session moves to another connection.
     */
    private boolean useMenu = true;

    /**
     * Idle limit in milliseconds (DP_STM); RedirectTraffic ends once no bytes have moved in either
     * direction for longer than this.
     */
    public long NoDataTimeout = 30 * 1000;

    /**
     * 0x6000 = 24576 bytes, the most read from one side in a single pass.
     */
    private final int bufferLength = 0x6000;
    /**
     * Keyword that opens the programming menu; checkMenuMode accepts it either as one four-byte
     * chunk or typed one byte per chunk.
     */
    private final byte[] etalon = {'m', 'e', 'n', 'u'};
    /**
     * The text TC65CALL followed by a carriage return (13); on a serial input it starts a bridge
     * to the modem. It matches only when it arrives as exactly one nine-byte chunk.
     */
    private final byte[] etalonChangeMode = {'T', 'C', '6', '5', 'C', 'A', 'L', 'L', 13};
    /**
     * Number of menu keyword bytes already matched while the keyword arrives one byte per chunk.
     */
    private int _lastmenuindex = 0;

    public DirectPort() {
        super();
        taskLevel = 0x11;
    }


    // Проверка входящего запроса на выход в меню программирования
    private boolean checkMenuMode(byte[] arr, int idx) {

        // Byte-by-byte path: each single-byte chunk equal to the next expected keyword byte
        // advances the counter, and anything else resets it. Example: chunks m, e, n, u move it 0,
        // 1, 2, 3; the u at index 3 (length - 1) resets it to 0 and reports a match.
        if (idx == 1 && arr[0] == etalon[_lastmenuindex]) {
            if (_lastmenuindex == etalon.length - 1) {
                _lastmenuindex = 0;
                return true;
            } else {
                _lastmenuindex++;
            }
        } else {
            _lastmenuindex = 0;
        }


        // Whole-chunk path: only a chunk of exactly four bytes can match, so "menu" followed by a
        // line end in the same read does not.
        if (idx != etalon.length) return false;

        for (int i = 0; i < idx && i<etalon.length; i++) {
            if (arr[i] != etalon[i])
                return false;
        }

        return true;
    }

    private boolean checkChangeMode(byte[] arr, int idx) {
        if (idx != etalonChangeMode.length) return false;
        for (int i = 0; i < idx; i++) {
            if (arr[i] != etalonChangeMode[i]) return false;
        }
        return true;
    }


    /**
     * Names must match exactly, and unknown names are ignored. Numeric values go through parseInt
     * or parseByte, so a malformed one throws NumberFormatException. DP_HOLD and DP_WIGNORE turn
     * on only for "1".
     */
    public void setParam(String ParamName, String Val) {
        if (ParamName.compareTo("DP_APN") == 0) {
            access_point = Val;
        }
        else
        if (ParamName.compareTo("DP_HOLD") == 0) {
            hold_gprs = (Val.compareTo("1") == 0) ? true : false;
        }
        else
        if (ParamName.compareTo("DP_PORT") == 0) {
            ipPort = Val;
        }
        else if (ParamName.compareTo("DP_MODE") == 0) {
            mode = Integer.parseInt(Val);
        }
        else if (ParamName.compareTo("DP_SIM") == 0) {
            NumSIM = Byte.parseByte(Val);
        }
        else if (ParamName.compareTo("DP_OUT") == 0) {
            out_port_mode = Byte.parseByte(Val);
        }
        else if (ParamName.compareTo("DP_STM") == 0) {
            NoDataTimeout = Integer.parseInt(Val);
        }
        else if (ParamName.compareTo("DP_OUT_S") == 0) {
            out_port_speed = Integer.parseInt(Val);
        }
        else if (ParamName.compareTo("DP_WIGNORE") == 0) {
            w_ignore = (Val.compareTo("1") == 0) ? true : false;
        }
        else if (ParamName.compareTo("DP_USER") == 0) {
            gprs_user = Val;
        }
        else if (ParamName.compareTo("DP_PASS") == 0) {
            gprs_pass = Val;
        }
        else if (ParamName.compareTo("DP_OUT_IP") == 0) {
            out_port_ip = Val;
        }
        else if (ParamName.compareTo("DP_OUT_P") == 0) {
            out_port_port = Val;
        }
        else if (ParamName.compareTo("DP_OUT_APN") == 0) {
            out_port_apn = Val;
        }
    }

    /**
     * Array order matters: Execute opens the entries in this order, 15 s apart, and WaitConnect
     * reports the index of the one that connected. Every entry is marked Background before it is
     * returned, and an unknown mode throws.
     */
    private Connect[] CreateConnections() throws Exception {
        Connect[] result = null;
        switch (mode) {
            case Modes.GSM:
                result = new Connect[]{new Modem(logger, w_ignore)};
                break;
            case Modes.RS232:
                result = new Connect[]{(new SerialPort((byte) 0, baud, logger, true))};
                break;
            case Modes.GPRS: {
                Tcp t = new jaldeLia.connects.Tcp(logger, "", ipPort, access_point, hold_gprs);
                t.setUserPassword(gprs_user, gprs_pass);
                result = new Connect[]{t};
                break;
            }
            case Modes.COMBINE: {
                Tcp t = new jaldeLia.connects.Tcp(logger, "", ipPort, access_point, hold_gprs);
                t.setUserPassword(gprs_user, gprs_pass);
                // When the outbound port is DefaultPort, the serial listener on that port is left
                // out, so the same port is not opened both as input and as output.
                if (out_port_mode == EnergoProTC65.DefaultPort) result = new Connect[]{t, new Modem(logger, w_ignore)};
                else result = new Connect[]{t, new Modem(logger, w_ignore), (new SerialPort((byte) EnergoProTC65.DefaultPort, baud, logger, true))};
                break;
            }
            case Modes.RS232_GSM:
                result = new Connect[]{new Modem(logger, w_ignore), (new SerialPort((byte) 0, baud, logger, true))};
                break;
            case Modes.GPRS_GSM: {
                Tcp t = new jaldeLia.connects.Tcp(logger, "", ipPort, access_point, hold_gprs);
                t.setUserPassword(gprs_user, gprs_pass);
                result = new Connect[]{t, new Modem(logger, w_ignore)};
                break;
            }
            default:
                throw new Exception("Unknown direct port mode");
        }

        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                logger.ToLog((result[i].toString() + " connection created"), LogLevel.MSG);
                result[i].Background = true;
            }
            return result;
        }
        return result;
    }

    /**
     * Polls once a second after an initial one-second pause. The first connected entry becomes
     * active, and every other entry is closed and set to null unless NeedToHold keeps it. Inputs
     * that are neither connected nor waiting are reopened on each pass, and null slots are
     * skipped. A null stopTime means waiting without limit; -1 comes back when stopTime passes
     * first.
     */
    public  int WaitConnect(Connect[] cons, Date stopTime) throws Exception {
        terminated = false;
        isconnect = false;
        Thread.sleep(1000);
        if (stopTime != null){
            logger.ToLog("Stop time is " + Utils.DateToStr(stopTime.getTime(),"HH:MM:SS"),LogLevel.MSG);
        }
        int active = -1;
        while (!(isconnect||terminated)) {
            for (int i = 0; i < cons.length; i++) {
                if (cons[i] != null) if (cons[i].isConnected()) {
                    active = i;
                    isconnect = true;
                    logger.ToLog("Client connected on connection " + cons[i], LogLevel.MSG);
                    for (int j = 0; j < cons.length; j++) {
                        if (j != active) {
                            if (NeedToHold(cons, active, j)) {
                                logger.ToLog("Holding " + cons[j], LogLevel.MSG);
                            } else {
                                logger.ToLog("Closing " + cons[j], LogLevel.MSG);
                                cons[j].Close();
                                cons[j] = null;
                            }
                        }
                    }
                    // Ends the scan at the active entry so later entries are not reopened.
                    break;
                } else if (!(cons[i].isConnected() || cons[i].isWaiting())) cons[i].Open();
            }
            // Compared in milliseconds with stopTime; the check runs once per pass, so it can fire
            // up to about a second late.
            if (stopTime != null) if (Utils.trimDate(Utils.Now()) >= stopTime.getTime()) terminated = true;
            if(!(isconnect||terminated)) Thread.sleep(1000);
        }
        logger.ToLog("Stop waiting clients",LogLevel.MSG);
        return active;
    }

    /**
     * The only pairing kept is an idle modem while a serial client is active, so that a later data
     * call can take over through AnotherConnectionActivated.
     */
    private boolean NeedToHold(Connect[] cons, int active, int curent) {
        if (active == -1) return false;
        if (cons[curent] == null) return false;
        if ((cons[active] instanceof SerialPort) && (cons[curent] instanceof Modem)) return true; //Hold modem while serial port is active
        return false;
    }

    /**
     * Returns 1 at once when the active connection gives no streams, else 0 after the loop ends.
     * Each pass may switch to a modem that picked up a call, then drains the input into arr and
     * checks keywords. It forwards the bytes to outConn, waits 500 ms, drains outConn back to the
     * client and checks the idle timeout.
     */
    public int RedirectTraffic(Connect[] cons, int active, Date stopTime) throws Exception {
        logger.ToLog("Start of redirect traffic", LogLevel.MSG);
        Connect con = cons[active];
        OutputStream os = con.getOutputStream();
        InputStream is = con.getInputStream();
        if ((is == null) || (os == null)) {
            logger.ToLog("Error in input streams!", LogLevel.ERROR);
            return 1;
        }

        byte[] arr = new byte[bufferLength];
        int idx = 0;
        int datacnt = 0;
        long lastRead = Utils.Now();

        outConn = null;

        while (isconnect && !terminated) {

            // After a switch the keyword check is re-enabled, so a client on the new connection
            // can also open the menu.
            int another = AnotherConnectionActivated(cons, active);
            if (another != -1) {
                con = cons[another];
                os = con.getOutputStream();
                is = con.getInputStream();
                useMenu = true;
            }
            idx = 0;
            datacnt = is.available();

            // Reads stop at bufferLength. With idx at 24000 and 1000 bytes available, datacnt is
            // cut to 576, so the buffer fills exactly to 24576 and the rest waits for the next
            // pass.
            while (datacnt > 0 && idx < bufferLength) {
                if ((idx + datacnt) >= bufferLength) datacnt = bufferLength - idx;
                idx += is.read(arr, idx, datacnt);
                datacnt = is.available();
            } ;
            if (idx > 0 && useMenu) {

                // The bridge keyword counts only on a serial input. The client gets the byte '0'
                // before the modem bridge is opened. A failed Open ends the session; success skips
                // the rest of the pass, so the keyword itself is never forwarded.
                if (con instanceof SerialPort && checkChangeMode(arr, idx)) {
                    getLogger().ToLog("Start bridge with modem ...", LogLevel.MSG);
                    outConn = new Modem(getLogger(), con);
                    os.write('0');
                    if (outConn.Open() == 0) continue;
                    else break;
                } else if (checkMenuMode(arr, idx)) {
                    Logger.EnableSysout();
                    getLogger().ToLog("Start menu mode ...", LogLevel.MSG);
                    int res = Menu.MainMenu(is, os, false, EnergoProTC65.config, logger);
                    if (res == 1) {
                        this.terminated = true;
                    }
                    getLogger().ToLog("Stop menu mode. Waiting for disconnect ...", LogLevel.MSG);
                    break;
                }

                // a keyword typed key by key keeps the check on until it is complete or broken
                useMenu = _lastmenuindex > 0;


            }
            // The outbound side is opened only once real data has arrived.
            if (idx > 0 && outConn == null) CreateOutConnect();

            if (outConn != null) {
                if (idx > 0) {
                    outConn.Write(arr, 0, idx);
                    lastRead = Utils.Now();
                }
                idx = 0;
                // Gives the far side time to answer before HasData is polled.
                Thread.sleep(500);
                datacnt = outConn.HasData();
                while (datacnt > 0 && idx < bufferLength) {
                    if ((idx + datacnt) >= bufferLength) datacnt = bufferLength - idx;
                    idx += outConn.Read(arr, idx, datacnt);
                    datacnt = outConn.HasData();
                }
                if (idx > 0) {
                    os.write(arr, 0, idx);
                    lastRead = Utils.Now();
                }
            }
            // lastRead moves on traffic in either direction. With the default 30000 ms, 30.001 s
            // of silence ends the session.
            if ((Utils.Now() - lastRead) > NoDataTimeout) {
                getLogger().ToLog("Timeout " + NoDataTimeout + " miliseconds ", LogLevel.MSG);
                break;
            }
            // The session lasts while the input is connected and, once it exists, the outbound
            // side too.
            isconnect = con.isConnected() && ((outConn == null) || outConn.isConnected());
        }
        getLogger().ToLog("Task completed. Exit from task ...", LogLevel.MSG);
        arr = null;
        System.gc();
        return 0;
    }

    /**
     * Value 10 builds an active, foreground Tcp client and opens it here. For other values the
     * serial port is created with out_port_mode as its number and out_port_speed as its speed.
     */
    private void CreateOutConnect() {
        if (out_port_mode == 10) {
            outConn = new Tcp(logger, out_port_ip, out_port_port, out_port_apn, false);
            outConn.Active = true;
            outConn.Background = false;
            outConn.Open();
        } else {
            outConn = new SerialPort((byte) out_port_mode, out_port_speed);
        }
    }

    /**
     * Only a serial session can be taken over, and only by a connected modem. The serial input is
     * closed, its slot set to null, and the modem index returned. The caller keeps passing the old
     * index, whose slot is now null, so the take-over happens at most once.
     */
    private int AnotherConnectionActivated(Connect[] cons, int active) {
        int result = -1;
        if (cons[active] instanceof SerialPort) { //Выход из состояния CALL когда активируется одно из gsm соединений
            for (int i = 0; i < cons.length; i++) {
                if ((i != active) && (cons[i] != null) && (cons[i].isConnected()))
                {
                    if (cons[i] instanceof Modem) {
                        getLogger().ToLog("Another connect on " + cons[i], LogLevel.MSG);
                        cons[active].Close();
                        cons[active] = null;
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns -2 when the SIM cannot be selected, and 0 otherwise, also when no client came or the
     * relay failed. WaitConnect errors are printed and leave active at -1, so no relay runs. Relay
     * errors are logged, and outConn and any inputs still held are closed before returning.
     */
    public int Execute(Date stopTime) throws Exception {
        if (!ChangeSim(NumSIM)) {
            return -2;
        }
        logger.ToLog("Create input connections...", LogLevel.MSG);
        Connect[] cons = CreateConnections();

        for (int i = 0; i < cons.length; i++) {
            // Entries after the first open 15 s apart.
            if (i > 0) Thread.sleep(15 * 1000);
            cons[i].Open();
        }

        isconnect = false;
        int active = -1;
        try {
            active = WaitConnect(cons, stopTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isconnect && (active != -1)) {
            try {
                RedirectTraffic(cons, active, stopTime);
            } catch (Exception e) {
                logger.ToLog("Redirect error -" + e.toString(), LogLevel.ERROR);
            } finally {
                isconnect = false;
                if (outConn != null) {
                    outConn.Close();
                }
            }
        }
        for (int i = 0; i < cons.length; i++) {
            if (cons[i] != null){
                cons[i].Close();
            }
        }

        return 0;
    }
}
