/*
 * Byte codes for ASDU type identifiers, used as RequestObject.RequestType and as case labels in
 * AsduTypeToString.
 */
package jaldeLia.tasks.iec104;

public class AsduType {
  /**
   * AsduTypeToString has no case for 0, so NONE prints as Unknown type(0).
   */
  public static final byte NONE=0;
  
  /**
   * Hex values above 0x7F wrap to negatives when cast to byte, e.g. 0xA0 becomes -96, and that
   * signed value is what an unknown-type message would print.
   */
  public static final byte C_CI_NA_1=(byte)0x65;
  public static final byte C_CS_NA_1=(byte)0x67;
  public static final byte C_AS_TB_1=(byte)0xA0;
  
  public static final byte M_ME_TF_1=(byte)36;
  public static final byte M_IT_TB_1=(byte)37;
  public static final byte M_BO_NA_1=(byte)7;
  public static final byte M_LP_TB_1=(byte)0x88;
  public static final byte M_MU_TB_1=(byte)0x89;
  public static final byte M_LG_TB_1=(byte)0x90;
  public static final byte M_NU_TB_1=(byte)0x8B;
  public static final byte M_ITT_TC_1=(byte)0x8D;
  
  public static final byte F_FR_NA_1=(byte)0x78;
  public static final byte F_SR_NA_1=(byte)0x79;
  public static final byte F_SC_NA_1=(byte)0x7A;
  public static final byte F_LS_NA_1=(byte)0x7B;
  public static final byte F_AF_NA_1=(byte)0x7C;
  public static final byte F_SG_NA_1=(byte)0x7D;
  public static final byte F_DR_TA_1=(byte)0x7E;
  
  public static final byte P_ME_NA_1=(byte)0x6E;
}
