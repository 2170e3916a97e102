package jaldeLia.connects;

import zalleRia.ATCommand;

public class SMS extends Connect{

    private String tlfNum = "";
    private String Mess = "";

    public SMS(){
        try {
            AT = new ATCommand(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setParam(String ParamName, String Val) {
        // Only "TLF" and "MES" are recognised; any other name is silently ignored.
        if (ParamName.compareTo("TLF") == 0){
            tlfNum = Val;
        }
        else if (ParamName.compareTo("MES") == 0){
            Mess = Val;
        }
    }

    public void Close() {
        try {
            isConnected = false;
            if (AT != null) AT.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int Open() {
        isConnected = true;
        return 0;
    }

    public int Send(String tlf, String sms_in) {
        try{
            AT.send("ATE1\r");
            AT.send("AT+CMGF=1\r");
            String strReceive = AT.send("AT+CMGS=" + tlf + "\r");
            // The ">" prompt is checked first, so the text is sent even if the reply also contains
            // ERROR. Result is 1 only when the module answers the text with OK, -1 on an
            // exception, otherwise -2.
            if(strReceive.indexOf(">") >= 0){
                // message text is terminated with Ctrl+Z
                strReceive = AT.send(sms_in + (char)(26));
                return strReceive.indexOf("OK") >= 0 ? 1 : -2;
            }
            else if(strReceive.indexOf("ERROR") >= 0){
                return -2;
            }
            else if(strReceive.indexOf("OK") >= 0){
            }
            return -2;
        }
        catch(Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    public int Send() {
        return Send(this.tlfNum, this.Mess);
    }

}
