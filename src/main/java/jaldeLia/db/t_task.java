/*
 * Holds a scheduled task and packs it into a 23-byte record. The record has id, type and state
 * bytes, start and stop times as time-of-day ints, the period in milliseconds, and the last run
 * time in the final 8 bytes. On read-back, fromArray moves lastExec by whole periods toward the
 * current time, so a stored task keeps its schedule grid. SetFields parses edited text into these
 * fields and GetFields renders them. FilterRec applies a RecordFilter such as IdFilter to tasks
 * already in memory by serialising each one again.
 */
package jaldeLia.db;

import jaldeLia.Utils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;

public class t_task extends TableRecord
{
    public static final int reclen = 23;
    public static final String name = "t_task";
    
    public byte idTask;
    public byte typeTask;
    public byte stateTask;
    public Date startTime;
    public Date stopTime;
    public int period;
    public Date lastExec;
   
   
    
    /**
     * Reads only byte 0, where toArray puts idTask, so no full decode is needed.
     */
    public static class IdFilter implements RecordFilter 
    {
        private byte id;    
        public IdFilter(byte idTask) 
        {
           id = idTask;
        }
        
        public boolean matches(byte candidate[])
        {
            if (id == candidate[0])
                return true;
            
            return false;
        }
    };
    
    public String toString()
    {
        return "t_task";
    }
    
    public void fromArray (byte[] ar)
    {
        if(ar.length < reclen)return;
        
        idTask    = ar[0];
        typeTask  = ar[1];
        stateTask = ar[2];
        // 1L* widens the stored int to long before building the Date; the value is the millisecond
        // time of day written by toArray.
        long dayTime  = 1L*DBUtils.byteArrayToInt(ar,3);
        startTime = new Date(dayTime);
        dayTime  = 1L*DBUtils.byteArrayToInt(ar,7); 
        stopTime  = new Date(dayTime);
        period    = DBUtils.byteArrayToInt(ar,11);
        long last = DBUtils.byteArrayToDate(ar,15);
    
        //авторасчет следующего времени запуска с учетом периода
        long now = Utils.Now();
        // Integer division counts whole elapsed periods, so lastExec stays on its original grid:
        // last 1000, period 600 and now 2500 give pcnt 2 and lastExec 2200. A zero period would
        // divide by zero, which is why SetFields rejects it.
        long pcnt = (now - last)/period;
        last += pcnt*period;
        
        lastExec = new Date(last);
    }

    public byte[] toArray()
    {
        byte[] ar = new byte[reclen];
        
        ar[0] = idTask;
        
        ar[1] = typeTask;
        ar[2] = stateTask;
        // Only the remainder modulo MS_in_DAY is stored, so the date part of startTime and
        // stopTime is dropped.
        int dayTime = (int)startTime.getTime()% Utils.MS_in_DAY;
        DBUtils.intToByteArray(dayTime, ar,3);
        dayTime = (int)stopTime.getTime()%Utils.MS_in_DAY; 
        DBUtils.intToByteArray(dayTime, ar,7);
        DBUtils.intToByteArray(period, ar,11);
        
        // lastExec takes the last 8 bytes, offsets 15 to 22.
        DBUtils.DateToByteArray(lastExec.getTime(), ar, 15);
        return ar;
    }

    /**
     * Same descriptor scheme as the other tables: the first byte is the field offset in toArray's
     * layout, -1 for index 0, and an unknown n keeps both bytes 0xff.
     */
    public byte[] getFP(int n)
    {
        byte[] fp = new byte[2];
        fp[0] = (byte)0xff;
        fp[1] = (byte)0xff;
        
        switch(n)
        {
            case 0://default index
                fp[0] = -1;   
                fp[1] = 2;
            break;
            case 1://idTask
                fp[0] = 0;   
                fp[1] = 0;
            break;
            case 2://typeTask
                fp[0] = 1;   
                fp[1] = 0;
            break;
            case 3://stateTask
                fp[0] = 2;   
                fp[1] = 0;
            break;
            case 4://startTime
                fp[0] = 3;   
                fp[1] = 2;
            break;
            case 5://stopTime
                fp[0] = 7;   
                fp[1] = 2;
            break;
            case 6://period
                fp[0] = 11;   
                fp[1] = 2;
            break;
            case 7://lastExec
                fp[0] = 15;   
                fp[1] = 5;
            break;
            default:
            break;
        }

        return fp;
    }
    
    public String[] GetFieldsNames()
    {
        final int sz = 8;
        String r[] = new String[sz];
        r[0] = "RecId";
        r[1] = "idTask"; 
        r[2] = "typeTask"; 
        r[3] = "stateTask"; 
        r[4] = "startTime"; 
        r[5] = "stopTime";
        r[6] = "period";
        r[7] = "lastExec"; 
        
        return r;
    }
    
    public String[] GetFields()
    {
        final int sz = 8;
        String r[] = new String[sz];
        r[0] = String.valueOf(RecId);
        r[1] = String.valueOf(idTask); 
        r[2] = String.valueOf(typeTask); 
        r[3] = String.valueOf(stateTask); 
        r[4] = Utils.DateToStr(startTime.getTime(),"HH:MM:SS");
        r[5] = Utils.DateToStr(stopTime.getTime(),"HH:MM:SS");
        // Shown in seconds, the reverse of the multiply by 1000 in SetFields.
        r[6] = String.valueOf(period/1000); 
        r[7] = Utils.DateToStr(lastExec.getTime(),"dd/mm/yyyy HH:MM:SS");
        return r;
    }
    
    /**
     * As in the other tables, s starts at idTask, one place after GetFields. Times and period are
     * scaled by 1000 into milliseconds. The zero check runs even when s[5] is empty, so a new
     * object, whose period starts at 0, must be given one. An empty or blank s[6] sets lastExec to
     * now rather than keeping it. Any exception prints a trace and returns false, with earlier
     * fields already changed.
     */
    public boolean SetFields(String[] s)
    {
        try
        {
            if(s[0].length() != 0)idTask     = Byte.parseByte(s[0]);
            if(s[1].length() != 0)typeTask   = Byte.parseByte(s[1]);
            if(s[2].length() != 0)stateTask  = Byte.parseByte(s[2]);
            
            
            if(s[3].length() != 0)startTime  = new Date(1000L* Utils.timeStrToInt(s[3]));
            if(s[4].length() != 0)stopTime   = new Date(1000L* Utils.timeStrToInt(s[4]));
            if(s[5].length() != 0)period     = 1000*Integer.parseInt(s[5]);
            if(this.period==0)throw(new Exception("Period can't be zero!"));
            
            if(s[6] == null || s[6].trim().length() == 0)
                lastExec = new Date(jaldeLia.Utils.Now());//если дата в запросе не задана
            else lastExec = Utils.StrToDate(s[6]);
           
        }   
        catch(Exception e)
        {
            e.printStackTrace();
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
        String[] capt = new String[8];
        capt[0]="Rec ID";
        capt[1]="Task ID";
        capt[2]="Type"; 
        capt[3]="State"; 
        capt[4]="Start time"; 
        capt[5]="Stop time";
        capt[6]="Period (sec)"; 
        capt[7]="Last Exec"; 
         
        return capt;
    }
    
    /**
     * Unlike the meter and param tables this reports a stored time, so lastExec must be set before
     * it is called.
     */
    public long GetDtField()
    {
        return lastExec.getTime();
    }
    
    /**
     * Keeps the order of vtasks. The result is sized for the case where all tasks match, then
     * copied into an array of exactly cnt matches, which is empty if none match. Every element
     * must be a t_task or the cast throws.
     */
    public static t_task[] FilterRec(Vector vtasks, RecordFilter filter)
    {
        t_task[] result = new t_task[vtasks.size()];
        Enumeration en = vtasks.elements();
        int cnt = 0; 

      
        while(en.hasMoreElements())
        {
            t_task t = (t_task)en.nextElement();
            if(filter.matches(t.toArray()))
            {
                result[cnt++] = t;
            }
        }

        t_task[] trimResult = new  t_task[cnt];
        for(int i=0;i<cnt;i++)
        {
            trimResult[i] = result[i];
        }
        return trimResult;
    }
}
