/*
 * Byte result codes, with NO_ERRORS as 0 and every other code positive, so a test against zero
 * separates NO_ERRORS from all the rest.
 */
package jaldeLia.tasks.iec104;

public class eErrors{
    /**
     * 0X0 is hexadecimal zero; the upper-case X is valid Java.
     */
    public static final byte NO_ERRORS=0X0;
    public static final byte PacketTooShort=1;
    public static final byte BadStartChar=2;
    public static final byte BadProtocolConfig=3;
    public static final byte BadStopChar=4;
    public static final byte BadBufferPointer=5;
    public static final byte BadCheckSum=6;
    public static final byte SizeOutOfRange=7;
    public static final byte UnknownType=8;
    public static final byte BadLinkAddres=9;
    public static final byte BufferTooShort=10;
    public static final byte NotSuported=11;
    public static final byte BadNetworkStream=12;
    public static final byte ReadError=13;
    public static final byte MakePackError=14;
    public static final byte WriteError=15;
    public static final byte RequestFinished=16;
    /**
     * Codes 18 and 19 are not assigned; the sequence resumes at 20.
     */
    public static final byte ProcessDataExcption=17;
    public static final byte NoRequests=20;    
    public static final byte SyncMaxError=21;
    public static final byte Exception=22;
    public static final byte ConnectionTimeLimit=23;
    public static final byte WrongCommonAsduAdress=24;
    public static final byte FileOperationError=25;
    public static final byte NoClient=26;
    public static final byte CreateConnectionFail=27;
    public static final byte DataBaseParametrError=28;
    public static final byte CloseConnectionFail=29;
    public static final byte ParametrError=30;
    public static final byte PortNotFound=31;
    public static final byte UnknownResult=32;
    public static final byte InitError=33;
    public static final byte HandShakeError=34;
    public static final byte DataBaseConnectionError=35;
    public static final byte PortError=36;
    public static final byte DataBaseWriteError=37;
    /**
     * 38 is the highest code, well inside the byte range of -128 to 127.
     */
    public static final byte CloseDeviceError=38;
}
