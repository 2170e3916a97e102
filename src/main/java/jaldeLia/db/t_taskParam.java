/*
 * Stores named string settings per task as 41-byte records: the task id in byte 0, a 10-char name
 * from 1 and a 30-char value from 11. The static helpers work on a Vector of loaded records,
 * looking up, adding, editing or removing entries by exact name. VectorToHt turns such a vector
 * into a name-to-value table. For the three password names, SetFields encrypts the input and
 * stores hex text rather than the typed text. The prm constants are the parameter names callers
 * pass to these helpers.
 */
package jaldeLia.db;

import jaldeLia.Crypt;
import jaldeLia.Utils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;

public class t_taskParam extends TableRecord
{
    /**
     * Every name here fits the 10-char nameParam slot written by toArray; new names should stay
     * within that size.
     */
    public static final String prmConfPaswd   = "CONF_PASWD";
    public static final String prmRootPaswd   = "ROOT_PASWD";
    public static final String prmUserPaswd   = "USER_PASWD";
    public static final String prmRebootPeriod= "REBOOT_TM";
    public static final String prmLogLevel    = "LOG_LEVEL";
    
    public static final String prmMenuWait    = "MENU_WAIT";
    public static final String prmUseSync     = "USE_SYNC";
    public static final String prmSyncIp      = "SYNC_IP";
    public static final String prmSyncAPN     = "SYNC_APN"; 
    public static final String prmMeterSync   = "METER_SYNC"; 
    public static final String prmTaskLifeTime= "TASK_LIFE"; 
    public static final String prmMeterSN     = "METER_SN"; 
    public static final String prmDelayHd     = "DELAY_HD";
    public static final String prmGrDeep      = "GR_DEEP";
    public static final String prmAuDeep      = "AU_DEEP"; 
    public static final String prmDPsim       = "DP_SIM"; 
    public static final String prmDpMode      = "DP_MODE"; 
    public static final String prmDpOut       = "DP_OUT"; 
    public static final String prmDpPort      = "DP_PORT";
    public static final String prmDpAccPoint  = "DP_APN";
    public static final String prmDpHold      = "DP_HOLD";
    public static final String prmDpSessionTm = "DP_STM";
    public static final String prmDpOutSpeed  = "DP_OUT_S";
    public static final String prmWIgnore = "DP_WIGNORE";
    public static final String prmDpUser  = "DP_USER";
    public static final String prmDpPass  = "DP_PASS";
    
    public static final String prmDpOutIp = "DP_OUT_IP";
    public static final String prmDpOutPort = "DP_OUT_P";
    public static final String prmDpOutApn = "DP_OUT_APN";
    
    
    
    public static final String prmMNUM  = "METER_NUM";
    //params for gms,edge
     public static final String prmUNE   = "UNE";
     public static final String prmSmFrom = "FROM";
     public static final String prmSmRcpt = "TO";
     public static final String prmSmSubj = "CAPTION"; 
     public static final String prmTcpPort = "PORT"; 
     public static final String prmAddress = "ADDRESS"; 
     public static final String prmSmUser = "USER"; 
     public static final String prmSmPasswd = "PASSWD";
     public static final String prmSmAPN = "APN";
     public static final String prmSmAuth = "AUTH";
     public static final String prmSmSim = "SIM";
    //params for makets
    public static final String prmMaketType = "MTYPE";
    public static final String prmFtpUser   = "FTP_USER";
    public static final String prmFtpPass   = "FTP_PAS";
    public static final String prmFtpServer = "FTP_SERV";
    public static final String prmFtpLocation = "FTP_LOC";
    public static final String prmMaketConnect = "CON_TYPE";
    public static final String prmMaketTest    = "USE_TEST";
    
    //params for iecTcp
    public static final String prmIecAPN = "IEC_APN";
    public static final String prmIecGprsUser = "IEC_USR";
    public static final String prmIecGprsPass = "IEC_PAS";
    public static final String prmIecIp = "IEC_IP";
    public static final String prmIecPort = "IEC_PORT";
    public static final String prmIecASDU = "IEC_ASDU";
    public static final String prmIecSIM = "IEC_SIM";
    public static final String prmIecMode = "IEC_MODE";
    public static final String prmIecHold = "IEC_HOLD";
    

    
    /**
     * One id byte plus nameParam_len plus valParam_len, matching the offsets 1 and 11 used by
     * fromArray and toArray.
     */
    public static final int reclen = 41;
    public static final String name = "t_taskParam";
    public byte idTask;
    public String nameParam;
    public String valParam;
    
    private final byte nameParam_len = 10;
    private final byte valParam_len  = 30;
   
    
    /**
     * Decodes the whole candidate, although idTask is byte 0 here too. A candidate shorter than
     * reclen leaves idTask at its default 0, so it matches task 0.
     */
    public static class IdFilter implements RecordFilter 
    {
        private byte task; 
        public IdFilter(byte taskId)
        {
            task = taskId;
        }
        
        public boolean matches(byte candidate[])
        {
            t_taskParam c = new t_taskParam();
            c.fromArray(candidate);
            
            if (c.idTask == task)
                return true;
            
            return false;
        }
    };
    
    /**
     * Later entries with the same name overwrite earlier ones, so the table keeps the last value;
     * a null vector gives an empty table.
     */
    public static Hashtable VectorToHt(Vector v)
    {
        Hashtable ht = new Hashtable();
        
        if (v == null)return ht;
        
        for(int i=0;i<v.size();i++)
        {
            t_taskParam p = (t_taskParam)(v.elementAt(i));
            ht.put(p.nameParam,p.valParam);
        }
        return ht;
    }
    
    /**
     * Returns the first exact match, or an empty string when there is none, so a missing name and
     * an empty value look the same; v must not be null.
     */
    public static String GetParam(String nameParam, Vector v)
    {
        for(int i=0;i<v.size();i++)
        {
            t_taskParam p = (t_taskParam)(v.elementAt(i));
            if (p.nameParam.compareTo(nameParam) == 0 ) return p.valParam;
        }
        
        return "";
    }
   
    /**
     * Collects every value for a repeated name in vector order, or returns an empty Vector when
     * there is none.
     */
    public static Vector GetParams(String nameParam, Vector v)
    {
        Vector result = new Vector();
        for(int i=0;i<v.size();i++)
        {
            t_taskParam p = (t_taskParam)(v.elementAt(i));
            if (p.nameParam.compareTo(nameParam) == 0 ) result.addElement(p.valParam);
        }
        return result;
    }
    
    
    /**
     * Copies idTask from the first element, so v must already hold a param of the intended task; a
     * null or empty v returns false and adds nothing. No duplicate check is made: adding an
     * existing name appends a second entry after the first, and GetParam keeps returning the
     * first.
     */
    public static boolean AddParam(String nameParam, String valParam,Vector v)
    {
        if(v == null || v.size() <= 0)return false;
        
        t_taskParam p = (t_taskParam)(v.elementAt(0));
        t_taskParam new_p = new t_taskParam();
        new_p.idTask = p.idTask;
        new_p.nameParam = nameParam;
        new_p.valParam = valParam;
        
        v.addElement(new_p);
        
        return true;
    }
    
    /**
     * Updates every entry with that name, not just the first. The loop always leaves i at
     * v.size(), so the result is true whenever v is non-empty, whether or not a name matched.
     */
    public static  boolean EditParam(String nameParam, String newValParam, Vector v)
    {
        int i=0;
        
        for(i=0;i<v.size();i++)
        {
            t_taskParam p = (t_taskParam)(v.elementAt(i));
            if (p.nameParam.compareTo(nameParam) == 0 )
                p.valParam = newValParam;

        }
                
        if(i==0)return false;
        else return true;
    }
    
    public static boolean RemoveParam(String nameParam, Vector v)
    {
        boolean result = false;
        // walk backwards so removals don't skip the following element
        for (int i = v.size() - 1; i >= 0; i--) 
        {
            t_taskParam p = (t_taskParam)(v.elementAt(i));
            if (p.nameParam.compareTo(nameParam) == 0 )
            {
                v.removeElementAt(i);
                result = true;
            }
        }
        return result;

    }
 
    public String toString()
    {
        return "t_taskParam";
    }
    
    /**
     * Starting both strings empty keeps toArray's toCharArray calls and VectorToHt's Hashtable.put
     * from meeting null on a fresh record.
     */
    public t_taskParam()
    {
        nameParam = new String();
        valParam = new String();
    }
    
    
    public void fromArray (byte[] ar)
    {
        // A short array leaves the previous or default values in place.
        if(ar.length < reclen)return;
        
        idTask  = ar[0];
        
        char c[] = new char[nameParam_len];
        DBUtils.byteArrayToStr(ar,c,1,nameParam_len);
        nameParam = new String(c);
        // trim removes the leading and trailing whitespace or control chars left in the fixed-size
        // slot; the value slot below is handled the same way.
        nameParam = nameParam.trim();
        
        c = new char[valParam_len];
        DBUtils.byteArrayToStr(ar,c,11,valParam_len);
        valParam = new String(c);
        valParam = valParam.trim();
    }
    
    public byte[] toArray()
    {
        byte[] ar = new byte[reclen];
        
        ar[0] = idTask;
       
        DBUtils.StrToByteArray(nameParam.toCharArray(), ar,1, nameParam_len);
        DBUtils.StrToByteArray(valParam.toCharArray(), ar, 11, valParam_len);

        return ar;
    }


    /**
     * Same descriptor scheme as the other tables, with the name and value slots at offsets 1 and
     * 11 as in toArray.
     */
    public byte[] getFP(int n)
    {
        byte[] fp = new byte[2];
        fp[0] = (byte)0xff;
        fp[1] = (byte)0xff;
        
        switch(n)
        {
            case 0://default index
                fp[0] =-1;   
                fp[1] = 2;
            break;
            case 1://idTask
                fp[0] = 0;   
                fp[1] = 0;
            break;
            case 2://nameParam
                fp[0] = 1;   
                fp[1] = 7;
            break;
            case 3://valParam
                fp[0] = 11;   
                fp[1] = 7;
            break;
            
            default:
            break;
            
        }

        return fp;
    }
    
    public String[] GetFieldsNames()
    {
        final int sz = 4;
        String r[] = new String[sz];
        r[0] = "recId";
        r[1] = "idTask";
        
        r[2] = "nameParam";
        r[3] = "valParam"; 
        return r;
    }
    
    public String[] GetFields()
    {
        final int sz = 4;
        String r[] = new String[sz];
        r[0] = String.valueOf(RecId);
        r[1] = String.valueOf(idTask);
        
        r[2] = nameParam;
        r[3] = valParam; 
        return r;
    }
    
    /**
     * s begins at idTask. The password test uses nameParam after s[1] is applied, so an empty s[1]
     * tests the current name. For the ROOT, USER and CONF password names, s[2] is padded with
     * spaces to at least 10 chars, encrypted by Crypt after setPwd1, and stored as hex. That
     * branch runs even for an empty s[2], which becomes ten spaces before encryption. Any
     * exception returns false, leaving fields already set changed.
     */
    public boolean SetFields(String[] s)
    {
        try
        {
            if(s[0].length() != 0)idTask     = Byte.parseByte(s[0]);
            if(s[1].length() != 0)nameParam   = s[1];
            
            if (nameParam.compareTo(prmRootPaswd)==0
					|| nameParam.compareTo(prmUserPaswd)==0
		    	    || nameParam.compareTo(prmConfPaswd)==0)
            {
				String inStr = s[2];
				while (inStr.length() < 10)inStr += " ";

                Crypt coder = new Crypt();
                coder.setPwd1();
                byte[] encod = coder.encrypt(inStr.getBytes());
                valParam =  new String(coder.bytesToHex(encod));
            } 
            else if(s[2].length() != 0)valParam = s[2];
            
        }   
        catch(Exception e)
        {
            return false;
        }
        
        return true;
    }
    
    public int getSize()
    { 
        return reclen;
    }
    
    public String[] GetFieldsCaptions()
    {
        String[] capt = new String[4];
        capt[0]="Rec ID";
        capt[1]="Task ID";
        capt[2]="Param name"; 
        capt[3]="Param val"; 
       
        return capt;
    }
    
    /**
     * Param records hold no time, so the current time is returned.
     */
    public long GetDtField()
    {
        return jaldeLia.Utils.Now();
    }
}
