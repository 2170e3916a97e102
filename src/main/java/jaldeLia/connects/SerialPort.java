/*
 * Wraps a serial COM port, or a pair of ready streams, as a Connect with input and output streams.
 * Open builds a comm: connection string from the port number and baud rate and opens both streams.
 * In background mode it starts a thread that polls HasData every 2 seconds and marks the port
 * connected once data arrives. Close stops that polling, closes the streams and the connection,
 * and re-enables system output, which Open disables for COM0.
 */
package jaldeLia.connects;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

public class SerialPort extends Connect {

    /**
     * Stays null when the streams were passed in directly, in which case Close only closes those
     * streams.
     */
    private CommConnection commConn = null;
    private byte comnum = 0;
    private int baud = 115200;
    SerialThread thread = null;

    public byte getComnum() {
        return comnum;
    }

    public SerialPort(byte comport, int baudrate) {
        baud = baudrate;
        comnum = comport;
        // This constructor does not set Background, so the value inherited from Connect decides
        // whether the port is opened here.
        if(!this.Background)
            Open();
    }

    public SerialPort(byte comport, int baudrate, Logger logger, boolean background) {
        baud = baudrate;
        comnum = comport;
        this.logger = logger;
        this.Background = background;
        if(!this.Background)
            Open();
    }

    public SerialPort(InputStream iss, OutputStream oss) {
        this.is = iss;
        this.os = oss;
        this.isConnected = true;
    }

    public void Close() {
        try {
            // Called unconditionally, which undoes the DisableSysout that Open performs for port
            // 0.
            Logger.EnableSysout();
            // Clearing isWaiting and interrupting the thread ends its polling loop, whether the
            // thread is checking the flag or sleeping.
            isWaiting = false;
            isConnected = false;
            if(thread != null)
                thread.interrupt();
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.flush();
                os.close();
            }
            if (commConn != null) {
                commConn.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int Open(){
        isConnected = false;
        try {
            if(comnum == 0) Logger.DisableSysout();
            if(logger != null)
                logger.ToLog("Opening serial port...", LogLevel.MSG);
            // For port 0 at 115200 this yields
            // comm:COM0;blocking=on;autocts=off;autorts=off;baudrate=115200.
            String strCOM =
                    new StringBuffer().append("comm:COM").append(comnum).append(
                        ";blocking=on;autocts=off;autorts=off;baudrate=").append(baud).toString();
            commConn = (CommConnection) Connector.open(strCOM, Connector.READ_WRITE, true);
            is = commConn.openInputStream();
            os = commConn.openOutputStream();
            // In background mode Open returns 0 while isConnected is still false; the flag turns
            // true only when SerialThread sees data.
            if(this.Background){
                thread = new SerialThread();
                thread.start();
            }
            else isConnected = true;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    // polls the port until a client sends data or waiting is cancelled
    private class SerialThread extends Thread {

        public void run() {
            try {
                isWaiting = true;
                if(logger != null)
                    logger.ToLog("Waiting com-port client...", LogLevel.MSG);
                // An interrupt from Close during the sleep throws out of the loop into the empty
                // catch. isWaiting is then cleared after the catch, whichever way the loop ended.
                while (!isConnected && isWaiting) {
                    isConnected = HasData()>0;
                    if(!isConnected)
                        Thread.sleep(2 * 1000);
                }
            } catch (Exception e) {
            }
            isWaiting = false;
        }
    }

    /**
     * Serial ports take no named parameters, so every call is ignored.
     */
    public void setParam(String ParamName, String Val) {
    }

}
