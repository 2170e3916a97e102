/*
 * Byte codes for request kinds, running from -1 for Unknown to 2.
 */
package jaldeLia.tasks.iec104;

public class RequestType {
    public static final byte Unknown=-1;
    public static final byte Default=0;
    public static final byte FileTransfer=1;
    public static final byte ParamLoad=2;    
}
