/*
 * Describes one request to a meter: an ASDU type, a single value, a start date and a three-part
 * address, all public for callers to read. The three constructors differ only in what value they
 * store and which type they set; the command form boxes a byte so that AsduTypeToString can unbox
 * it for C_AS_TB_1. toString joins the type text, the formatted date and the address number into
 * one log line.
 */
package jaldeLia.tasks.iec104;

import jaldeLia.Utils;

/*
 Класс запроса к прибору
 Запрос к прибору включает данные прибора: пользовательский класс, тип запроса и
 IOA
*/

public class RequestObject extends IObject{
    
    /**
     * Never set by the constructors shown, so it starts false.
     */
    public boolean Active;      // завершено ли выполнение запроса

    /**
     * This default is overwritten by every constructor below.
     */
    public byte RequestType=AsduType.C_CI_NA_1;

    
    // конструктор для класса пользователя
    public RequestObject(UserClass uc, java.util.Date parDt, short []ioaBytes){
        value=new Object[1];
        value[0]=uc;  
        dt[0]=parDt;
        // Keeps the caller's array itself, replacing the three-element one made by IObject, so
        // later changes by the caller show through; toString and Ioa read indexes 0 to 2.
        ioa=ioaBytes;
        RequestType=AsduType.C_CI_NA_1;
    }

    // конструктор для команд
    public RequestObject(byte cmd,java.util.Date parDt,short []ioaBytes){
        value=new Object[1];
        // Stored as a Byte because AsduTypeToString casts value[0] to Byte for C_AS_TB_1.
        value[0]=new Byte(cmd);  
        dt[0]=parDt;
        ioa=ioaBytes;
        RequestType=AsduType.C_AS_TB_1;
    }

    /**
     * The caller picks the type here; if that type is C_AS_TB_1, val must be a Byte or toString
     * throws ClassCastException.
     */
    public RequestObject(byte at,short[] ioaBytes,java.util.Date date,Object val){
        // тип запроса и данные запроса
        value=new Object[1];
        value[0]=val;
        // дата начала
        dt[0]=date;
        // ioa
        ioa=ioaBytes;
        RequestType=at; 
    }
    
    /**
     * Returns a fixed text for eight command codes and the decimal number for any other, e.g. 14
     * gives "14".
     */
    public static String AsduCmdToString(byte cmd) {
        String result;
        switch (cmd) {
            case AsduCmd.GET_ID: {
                result="Metter ID request";
                break;
            }
            case AsduCmd.GET_TIME: {
                result="Time request";
                break;
            }
            case AsduCmd.GET_LP: {
                result="30-min graphic request ";
                break;
            }
            case AsduCmd.GET_CMV_TZ: {
                result="Current readings on the tariff zones request";
                break;
            }
            case AsduCmd.GET_1DMV_TZ: {
                result="Autoread request";
                break;
            }
            case AsduCmd.GET_EVLOG:{
                result="Events jurnal request";
                break;
            }
            case AsduCmd.GET_MULT: {
                result="Multimetr request";
                break;
            }
            case AsduCmd.GET_LPMV:{
                result="30-min graphic on day request";
                break;
            }
            default: {
                result=new Byte(cmd).toString();
                break;
            }
        }
        return result;
    }
    
    /**
     * obj is read only for C_AS_TB_1, where it must be a Byte; types not listed, such as NONE or
     * F_DR_TA_1, fall to the default and print their signed value, e.g. Unknown type(126).
     */
    public static String AsduTypeToString(byte at,Object obj){
        String result;
        switch (at){
            case AsduType.C_CI_NA_1:{
                result="Meter request";
                break;
            }
            case AsduType.C_CS_NA_1:{
                result="Time synchronization";
                break;
            }
            case AsduType.F_FR_NA_1:{
                result="File Transfer";
                break;
            }
            case AsduType.F_LS_NA_1:{
                result="End of file transfer";
                break;
            }
            case AsduType.F_AF_NA_1:{
                result="Acknowledgment file";
                break;
            }
            case AsduType.F_SG_NA_1:{
                result="Transfer file segment";
                break;
            }
            case AsduType.M_BO_NA_1:{
                result="String transfer";
                break;
            }
            case AsduType.M_IT_TB_1:{
                result="Meter readings";
                break;
            }
            case AsduType.M_LG_TB_1:{
                result="Transfer of event log";
                break;
            }
            case AsduType.M_LP_TB_1:{
                result="Transfer of half-hour consumption readings from one channel";
                break;
            }
            case AsduType.M_ME_TF_1:{
                result="Transfer of consumption over the last half hour";
                break;
            }
            case AsduType.M_NU_TB_1:{
                result="Tranfer of meter clock values";
                break;
            }
            case AsduType.M_MU_TB_1:{
                result="Transmission multimetr values";
                break;
            }
            case AsduType.M_ITT_TC_1:{
                result="Readout of tariff zones";
                break;
            }                
            case AsduType.C_AS_TB_1:{
                result=AsduCmdToString(((Byte)obj).byteValue());
                break;
            }
            case AsduType.P_ME_NA_1:{
                result="Passing parameters";
                break;
            }
            default:{
                result="Unknown type("+at+")";
            }
        }
        return result;
    }
    
    public String toString(){
        StringBuffer sb=new StringBuffer();
        // Reads the address as three little-endian bytes: {1, 2, 0} gives 1 + 2*256 = 513.
        int aoiInt = ioa[0] + ioa[1] * 256 + ioa[2] * 65536;
        // dt[0] must not be null, since getTime() is called on it.
        sb.append(AsduTypeToString(RequestType,value[0])).append(". ").
                append("Date [").append(Utils.DateToStr(dt[0].getTime(),"dd-mm-yyyy")).
                append("].").append("IOA [").append(aoiInt).append("]");      
        return sb.toString();
    }

}
