/*
 * Byte constants for the cause field of an ASDU, numbered one apart from 1 to 13; as static final
 * primitives they are compile-time constants and can serve as switch case labels.
 */
package jaldeLia.tasks.iec104;

public class AsduCause {
    public static final byte acPerCyc  = 1;
    public static final byte acBack    = 2;
    public static final byte acSpont   = 3;
    public static final byte acInit    = 4;
    public static final byte acReq     = 5;
    public static final byte acAct     = 6;
    public static final byte acActCon  = 7;
    public static final byte acDeact   = 8;
    public static final byte acDeactCon= 9;
    public static final byte acActTerm =10;
    public static final byte acRetRem  =11;
    public static final byte acRetLoc  =12;
    public static final byte acFile    =13;
}
