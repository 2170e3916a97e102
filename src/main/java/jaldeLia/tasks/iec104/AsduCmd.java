/*
 * Byte codes for the command carried in a C_AS_TB_1 request. RequestObject's command constructor
 * boxes one of them as the request value, and AsduCmdToString turns eight of them into text while
 * the rest print as their number.
 */
package jaldeLia.tasks.iec104;

public class AsduCmd {
  public static final byte GET_ID=11;
  public static final byte GET_TIME=12;        
  public static final byte GET_LP=13;   
  public static final byte GETE_3MI=14;
  public static final byte GETE_30MI=15;
  public static final byte GETE_1D=16;
  public static final byte GETE_1MO=17;
  public static final byte GETE_1D_TZ=18;
  public static final byte GETE_1MO_TZ=19;
  public static final byte GET_CPOW=20;
  public static final byte GET_3MPOW=21;
  public static final byte GET_30MPOW=22;
  public static final byte GET_CMV=23;
  public static final byte GET_1DMV=24;
  public static final byte GET_1MOMV=25;
  public static final byte GET_CMV_TZ=26;
  public static final byte GET_1DMV_TZ=27;
  public static final byte GET_1MOMV_TZ=28;
  /**
   * Code 29 is not assigned, so the sequence jumps from 28 to 30.
   */
  public static final byte GET_EVLOG=30; 
  public static final byte GET_TZS=31;
  public static final byte GET_MULT=32;       /* запрос мультиметра */
  public static final byte GET_LPMV=33;
}
