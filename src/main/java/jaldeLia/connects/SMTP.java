/*
 * Sends one email through a cellular module's internet service using AT commands. The constructor
 * fills a parameter table with defaults that setParam can override. Send reads that table to
 * configure connection profile 0 and SMTP service profile 9, opens the service, writes the body in
 * parts, then polls the service state until it reports state 6 or 60 seconds pass, and finally
 * closes the service. Open and Close only change isConnected, and Close also releases the AT
 * command channel; Send does not check that flag.
 */
package jaldeLia.connects;

import zalleRia.ATCommand;

import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.io.OutputStream;
import java.util.Hashtable;

public class SMTP extends Connect {

    /**
     * Maps parameter names to String values. Each name seeded in the constructor stays present,
     * because setParam skips null and nothing removes entries, so the gets in Send never return
     * null for those names.
     */
    private Hashtable m_pars = null;
    private final String sOK = "OK";
    /**
     * Deadline in milliseconds for the state polling loop in Send.
     */
    private final long SEND_WAIT_TIME = 60*1000;

    public SMTP(Logger _logger) {
        logger = _logger;
        m_pars = new Hashtable();
        this.setParam("conType", "GPRS0");
        this.setParam("apn", "www.umc.ua");
        this.setParam("user", "");
        this.setParam("passwd", "");
        this.setParam("authMode", "none");
        this.setParam("alphabet", "1");
        this.setParam("dns1", "8.8.8.8");
        this.setParam("dns2", "8.8.4.4");
        this.setParam("srvType", "Smtp");
        this.setParam("alphabet", "1");
        this.setParam("smAuth", "0");
        this.setParam("smUser", "");
        this.setParam("smPasswd", "");
        this.setParam("tcpPort", "25");
        this.setParam("address", "freemail.ukr.net");
        this.setParam("smFrom", "");
        this.setParam("smRcpt", "");
        this.setParam("smSubj", "subj");
        this.setParam("smBody", "eMail body test");
        try {
            AT = new ATCommand(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null value is dropped, which leaves the earlier or default value in place.
     */
    public void setParam(String ParamName, String Val) {
        if(Val != null)
            m_pars.put(ParamName, Val);
    }

    /**
     * Returns 0 when the service reached state 6 within the wait. Returns -1 on a timeout or on
     * any exception; after an exception, closing the service is attempted before returning.
     */
    public int Send() {
        final int maxPackLen = 1492;
        if(logger != null)
            logger.ToLog("Try to sending email ... ("+m_pars.get("smRcpt")+")", LogLevel.MSG);
        final int m_conIndex = 0;
        final int m_servId = 9;
        final String addRet = "\r";
        final String servType = "Smtp";
        // ATE0 switches command echo off and V1 selects verbose result codes, so replies can be
        // matched against text such as OK.
        final String ats1 = "ATE0V1"+addRet;
        try {
            AT.send(ats1);
            // Each ATsend pairs a command with the text its reply is expected to hold, and the
            // retry loops below treat an exception from ATsend as a failed attempt. The URC
            // setting is turned off here, and the send result is then learned by polling AT^SISI
            // further down.
            ATsend("at^scfg=tcp/withurcs,off", sOK);
            String body_txt = m_pars.get("smBody").toString();
            // The connection type, both alphabet settings and the service type are written as
            // fixed values, so the conType, alphabet and srvType entries in m_pars are not sent.
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",conType,GPRS0").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",user,\"").append(m_pars.get("user")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",passwd,\"").append(m_pars.get("passwd")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",apn,\"").append(m_pars.get("apn")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",authMode,\"").append(m_pars.get("authMode")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",alphabet,\"1\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",dns1,\"").append(m_pars.get("dns1")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SICS=").append(m_conIndex).append(",dns2,\"").append(m_pars.get("dns2")).append("\"").toString(), sOK);
            // Service profile 9 is tied to connection profile 0 through conId, so both blocks of
            // settings must run before AT^SISO opens the service.
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",srvType,\"").append(servType).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",conId,\"").append(m_conIndex).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",alphabet,\"1\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",smAuth,\"").append(m_pars.get("smAuth")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",user,\"").append(m_pars.get("smUser")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",passwd,\"").append(m_pars.get("smPasswd")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",tcpPort,\"").append(m_pars.get("tcpPort")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",address,\"").append(m_pars.get("address")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",smFrom,\"").append(m_pars.get("smFrom")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",smRcpt,\"").append(m_pars.get("smRcpt")).append("\"").toString(), sOK);
            ATsend(new StringBuffer().append("AT^SISS=").append(m_servId).append(",smSubj,\"").append(m_pars.get("smSubj")).append("\"").toString(), sOK);
            // tryOpen is tested before it is decremented, so starting from 3 the check first fails
            // at -1. That allows up to five open attempts with four 10 second pauses, after which
            // the last exception is rethrown.
            int tryOpen = 3;
            while (true){
                try{
                    ATsend(new StringBuffer().append("AT^SISO=").append(m_servId).toString(), sOK);
                    break;
                }
                catch (Exception ex){
                    if(tryOpen--<0)
                        throw ex;
                    Thread.sleep(10*1000);
                }
            }
            OutputStream outStream = null;
            int beginIndex = 0, endIndex;
            int iteration = 1;
            boolean eof = false;
            // body is written in parts of at most maxPackLen+1 bytes
            while (eof == false){
                // Example with a 3000 character body: the parts cover indices 0 to 1492, 1493 to
                // 2985 and 2986 to 2999, which is 1493, 1493 and 14 characters. An empty body
                // gives endIndex -1 and a single empty part with a write length of 0.
                endIndex = beginIndex+maxPackLen;
                if(endIndex>body_txt.length()-1){
                    endIndex = body_txt.length()-1;
                }
                eof = endIndex >= body_txt.length()-1;
                String tmp = body_txt.substring(beginIndex, endIndex+1);
                // Counts the same way as tryOpen, so each part gets up to five write requests, 5
                // seconds apart.
                int trySend = 3;
                while (true){
                    try{
                        // The reply must echo the service id and the same length before the part
                        // is written to the data stream. The length is counted in bytes, as written.
                        ATsend(new StringBuffer().append("AT^SISW=").append(m_servId).append(", ").append(tmp.getBytes().length).toString(),
                                new StringBuffer().append("^SISW: ").append(m_servId).append(", ").append(tmp.getBytes().length).toString());
                        break;
                    }
                    catch (Exception ex){
                        if(trySend--<0)
                            throw ex;
                        Thread.sleep(5*1000);
                    }
                }
                // The data stream is fetched once, after the first accepted write request, and is
                // reused for every later part.
                if(outStream == null)
                    outStream = AT.getDataOutputStream();
                if(logger != null) logger.ToLog("Write data part "+(iteration++)+" :"+tmp, LogLevel.DEBUG);
                outStream.write(tmp.getBytes());
                if(logger != null) logger.ToLog("Write completed ", LogLevel.DEBUG);
                beginIndex = endIndex+1;
                if(!eof && logger != null)
                    logger.ToLog("Next iteration", LogLevel.DEBUG);
            }
            // A zero-length write request follows the last part and ends the body before the state
            // is polled.
            ATsend(new StringBuffer().append("AT^SISW=").append(m_servId).append(",0,1").toString(), sOK);
            if(logger != null) logger.ToLog("Waiting mail state 60 secs ...", LogLevel.DEBUG);
            String state = "";
            // checkStart is a deadline, not a start time. Because state starts empty, the loop
            // runs at least once, and it sleeps 3 seconds before each AT^SISI query, so there are
            // at most about twenty queries.
            long checkStart = System.currentTimeMillis()+SEND_WAIT_TIME;
            while ((state.indexOf(new StringBuffer().append("^SISI: ").append(m_servId).append(",6,").toString()) == -1)
                    && (checkStart > System.currentTimeMillis()))
            {
                Thread.sleep(3*1000);
                state = AT.send(new StringBuffer().append("AT^SISI=").append(m_servId).append("\r\n").toString());
            }
            if(logger != null) logger.ToLog("Mail state = "+state, LogLevel.DEBUG);
            // The service is closed whether or not state 6 was seen; success is judged only from
            // the last polled reply.
            ATsend(new StringBuffer().append("AT^SISC=").append(m_servId).toString(), sOK);
            boolean sent = state.indexOf(new StringBuffer().append("^SISI: ").append(m_servId).append(",6,").toString()) >= 0;
            if(logger != null){
                if(sent)
                    logger.ToLog("Email has been sent.", LogLevel.MSG);
                else
                    logger.ToLog("ERROR while sending Email.", LogLevel.MSG);
            }
            // Returns 0 only when state 6 was reached.
            Thread.sleep(20*1000);
            return sent ? 0 : -1;
        }
        catch(Exception e){
            if(logger != null){
                logger.ToLog("Error send email: " + e.getMessage(), LogLevel.MSG);
            }
            e.printStackTrace();
            try{
                if(logger != null)logger.ToLog(new StringBuffer().append("\r").append("Close session ...").toString(), LogLevel.MSG);
		// Closing is attempted with a raw send that checks no reply text. Any error from it is
		// only printed, so -1 is still returned.
		AT.send(new StringBuffer().append("AT^SISC=").append(m_servId).append(addRet).toString());
                Thread.sleep(1*1000);
            }catch (Exception ee) {
                ee.printStackTrace();
            }
            return -1;
        }
    }

    public void Close() {
        try {
            // isConnected is cleared before the release, so the flag is false even if release
            // throws.
            isConnected = false;
            if (AT != null) AT.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No modem work is done here; the service is set up and opened inside Send.
     */
    public int Open() {
        isConnected = true;
        return 0;
    }

}
