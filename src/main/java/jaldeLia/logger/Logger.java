/*
 * Writes timestamped messages to a log file named from the current date under a log directory, and
 * lists, pages through and deletes those files. Construction deletes files older than logDeep
 * days, so later writes start from a pruned directory. ToLog filters by maxLevel, appends to that
 * date's file and empties it once it exceeds maxSize. GetLog reads a file in pages of about
 * PAGE_ZISE bytes aligned to line ends, and the static flag echoes each written entry to standard
 * output.
 */
package jaldeLia.logger;

import zalleRia.CommonFileConnection;

import jaldeLia.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Класс логгера
 */
public class Logger {
    public final static  int PAGE_ZISE = 3000;
    /**
     * Entries with a level numerically above this are dropped; the default TRACE lets every
     * LogLevel value through.
     */
    private byte maxLevel = LogLevel.TRACE;
    private String logDir = "log";
    /**
     * Size limit in bytes, 204800; a file larger than this is emptied before the next entry is
     * appended.
     */
    private long maxSize = 200 * 1024;
    /**
     * Age limit in days used by the no-argument CleanLogs, so by both constructors.
     */
    private int logDeep = 1;
    public  String disk = "file:///a:/";
    public static boolean
            SysoutPrintEnable = true;   //!!!!!!!!!!!!!!!!!!!!!!!!!          down this var for real run

    public void setLogDeep(int logDeep) {
        this.logDeep = logDeep;
    }
    public int getLogDeep(){return logDeep;}

    public void setMaxLevel(byte Level){
        maxLevel = Level;
    }
    public int getMaxLevel(){return maxLevel;}

    /**
     * Cleanup runs here with the default disk path, before a caller can change the public disk
     * field.
     */
    public Logger(){
        CleanLogs();
    }

    public Logger(int deep){
        setLogDeep(deep);
        CleanLogs();
    }

    public void CleanLogs(){
        CleanLogs(getLogDeep());
    }

    /**
     * Возвращает список доступных логов
     * @return Vector со списком логов по датам
     */
    public Vector LogsList() {
        Vector logs = new Vector();
        try {
            CommonFileConnection fconn = new CommonFileConnection(disk + logDir);
            Enumeration e = fconn.list("*.log", true);
            while(e.hasMoreElements())
                logs.addElement(e.nextElement().toString());
            fconn.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Удаляет файлы логов по дате последнего изменения
     * @param max - максимальное количество дней, за который хранятся логи
     */
    public void CleanLogs(int max) {
        try {
            Date maxDate = new Date(Utils.Now());
            // The 1000L turns the product into long arithmetic; with max 1 the cutoff is now minus
            // 86400000 ms.
            maxDate.setTime(Utils.Now() - max * 24 * 60 * 60 * 1000L);
            CommonFileConnection fconn = new CommonFileConnection(disk + logDir);
            Enumeration e = fconn.list("*.log", true);
            while (e.hasMoreElements()) {
                CommonFileConnection fconnTmp = new CommonFileConnection(disk + logDir + "/" + e.nextElement().toString());
                // A max of -1 deletes every .log file regardless of age; otherwise only files
                // modified before the cutoff go.
                if ((max == -1) || (fconnTmp.lastModified() < maxDate.getTime()))
                    fconnTmp.delete();
                fconnTmp.close();
            }
            fconn.close();
        }
        catch (IOException e) {}
    }

    /**
     * Logs the message and exception text at ERROR, so it is filtered like any other error entry.
     */
    public void ToLog(String msg, Exception e) {
        ToLog(msg + " - " + e.toString(), LogLevel.ERROR);
        e.printStackTrace();
    }

    /**
     * Записывает в лог
     * @param msg - строка ошибки
     * @param level - уровень записи в лог
     */
    public void ToLog(String msg, int level) {


        if(level > getMaxLevel()) return;

        try{
            long now = Utils.Now();
            String fileName = disk + logDir + "/" + Utils.DateToStr(now, "ddmmyyyy") + ".log";
            CommonFileConnection fconn = new CommonFileConnection(fileName);

            // The second exists check skips writing when creation did not succeed.
            if (!fconn.exists()) fconn.create();
            if (fconn.exists()) {
                String dateStr = Utils.DateToStr(now, "dd/mm/yyyy HH:MM:SS");
                String toFile = "[" + dateStr + "] " + msg + "\r\n";
                // Exceeding maxSize empties the file, so older entries in it are lost rather than
                // rotated.
                if (fconn.fileSize() > maxSize) fconn.truncate(0);

                // Opening at the current size appends after the last entry.
                OutputStream os = fconn.openOutputStream(fconn.fileSize());
                os.write(toFile.getBytes());
                os.close();
                if (Logger.SysoutPrintEnable) System.out.println(toFile);
            }
            fconn.close();
        }
        catch (IOException e) {}
    }

    /**
     * Считывает указанный файл лога
     * @param log - указатель на буфер лога
     */
    public int GetLog(String logFile, byte[] log, int page[]) {
        int readCnt = 0;
        CommonFileConnection fconn = null;
        InputStream s = null;
        try {
            fconn = new CommonFileConnection(disk + logDir + '/' + logFile);

            s=fconn.openInputStream();
            long size = fconn.fileSize();

            // page[0] is read and written: -1 selects the last page, e.g. a 7500-byte file gives
            // 7500 / 3000 = 2, skipping 6000 bytes, and that page number is left in page[0].
            if (page[0] == -1) page[0] = (int) size / PAGE_ZISE;
            // A page starting at or past the end of the file leaves readCnt at 0.
            if ((page[0] >= 0) && (page[0] * PAGE_ZISE < size)) {
                s.reset();
                s.skip(page[0] * PAGE_ZISE);
                // Later pages drop the partial line up to the first carriage return so output
                // begins on a line boundary.
                if (page[0] > 0) {
                    int b = 0;
                    do b = s.read(); while (b != '\r' && b != '\0' && s.available() > 0);
                }
                readCnt = s.read(log, 0, PAGE_ZISE);
                // After the PAGE_ZISE bytes, single bytes are appended until the buffer ends in a
                // carriage return or zero byte or input runs out, so log must be larger than
                // PAGE_ZISE.
                while ((s.available() > 0) && (log[readCnt-1] != '\r') && (log[readCnt-1]!= '\0')) {
                    s.read(log, readCnt++, 1);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (s != null) s.close();
                if (fconn != null) fconn.close();
            } catch (IOException e) {}
        }
        // Returns the number of bytes placed in log, 0 when nothing was read.
        return readCnt;
    }
    public static void EnableSysout(){
        SysoutPrintEnable = true;
    }
    public static void DisableSysout(){
        SysoutPrintEnable = false;
    }
}
