/*
 * Byte codes for user classes, 0 for None and 1 to 9 in order.
 */
package jaldeLia.tasks.iec104;

public class UserClass {
    public static final byte None=0;
    public static final byte UserClass1=1;
    public static final byte UserClass2=2;
    public static final byte UserClass3=3;
    /**
     * 67 is 3 plus the 0x40 bit, outside the 0 to 9 run.
     */
    public static final byte UserClass3_=67;
    public static final byte UserClass4=4;
    public static final byte UserClass5=5;
    public static final byte UserClass6=6;
    public static final byte UserClass7=7;
    public static final byte UserClass8=8;
    public static final byte UserClass9=9;
        
}
