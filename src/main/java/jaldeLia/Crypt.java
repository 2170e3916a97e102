package jaldeLia;

import zalleRia.ATCommand;
import zalleRia.CommonFileConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Crypt {

  /**
   * concatenation for crypting
   */
  private final char cDelim = ':';
  
  /**
   * name of file of crypted license data
   */
  private final String fName = "file:///a:/db/tc65.crt";
  
  /**
   * imei of TC65
   */
  private String imei = "";
  
  /**
   * imsi of TC65
   */
  private String imsi = "";
  
  /**
   * AT command object
   */
  private ATCommand at = null;
  
  /**
   * constructs objects and defines the unique pass for crypting / decrypting
   */
  public Crypt() {
    //set pass for decrypt
    setPwd(forDeCrypt());
    
    try {
    	//read device params
    	imei = "";
    	getParams();
    } catch (Exception e) {
    	imei = "0";
    	imsi = "0";
    }
  }
  
  /**
   * gets the device params: imei and imsi
   * @throws Exception
   */
  private void getParams() throws Exception {
    if(imei.length() == 0) {
      String getImeiStr = "AT+GSN\r";
      if (at == null) at = new ATCommand(false);
      String buf = at.send(getImeiStr);
      for(int i = 0; i < buf.length(); i++) {
        char c = buf.charAt(i);
        if(c >= '0' && c <= '9') imei += c;
      }

      imsi = "0";
      at.release();
      at = null;
    }
  }
  
  /**
   * sets password for crypt
   */
  public void setPwd1() {
    setPwd(forEnCrypt());
  }
  
  /**
   * sets password for decrypt
   */
  public void setPwd2() {
    setPwd(forDeCrypt());
  }
  
  /**
   * @return password
   */
  private String forEnCrypt() {
    String f = "7&dHjd@4a6jKb45$5!4jKl^dF(2#6f!^oW";
    return cDelim + f + ":)";
  }

  /**
   * @return password
   */
  private String forDeCrypt() {
    String f = "1AbWc22#3vpQj$hjh765%42[x^Id45nL]8";
    return ":)" + f + cDelim;
  }
  
  /**
   * sets password
   * @param keyStr password string
   */
  private void setPwd(String keyStr) {
    byte[] key = keyStr.getBytes();
    
    if (initState == null) {
      initState = new byte[256];
    }
    for (int counter = 0; counter < 256; counter++) {
      initState[counter] = (byte) counter;
    }

    int index1 = 0;
    int index2 = 0;
    for (int counter = 0; counter < 256; counter++) {
      int x1 = key[index1] & 0xff;
      int x2 = initState[counter] & 0xff;
      index2 = (x1 + x2 + index2) & 0xff;
      byte temp = initState[counter];
      initState[counter] = initState[index2];
      initState[index2] = temp;
      index1 = (index1 + 1) % key.length;
    }

    index1 = 1;
  }

  /**
   * encrypts plain data
   * @param clearText plain data
   * @return crypted data
   */
  public byte[] encrypt(byte[] clearText) {
    int x = 0, y = 0;
    int len = clearText.length;
    byte[] state = new byte[256];
    byte[] cipherText = new byte[len];

    System.arraycopy(initState, 0, state, 0, state.length);

    for (int i = 0; i < len; i++) {
      x = (x + 1) & 0xff;
      y = (y + state[x]) & 0xff;
      byte temp = state[x];
      state[x] = state[y];
      state[y] = temp;
      int nextState = (state[x] + state[y] ) & 0xff;
      cipherText[i] = (byte) (clearText[i] ^ state[nextState]);
    }

    return cipherText;

  }

  /**
   * decrypts crypted data
   * @param cipherText crypted data
   * @return plain data
   */
  public byte[] decrypt(byte[] cipherText) {
    int x = 0, y = 0;
    int len = cipherText.length;
    byte[] state = new byte[256];
    byte[] clearText = new byte[len];
    
    System.arraycopy(initState, 0, state, 0, state.length);

    for (int i = 0; i < len; i++) {
      x = (x + 1) & 0xff;
      y = (y + state[x]) & 0xff;
      byte temp = state[x];
      state[x] = state[y];
      state[y] = temp;
      int nextState = (state[x] + state[y] ) & 0xff;
      clearText[i] = (byte) (cipherText[i] ^ state[nextState]);
    }

    return clearText;
  }
  
  /**
   * gets the key for registration code
   * @return key
   */
  public String getKey() {
    
    try {
      getParams();
      
      //set pass for encrypt
        setPwd(forEnCrypt());
       
        //form and return the key
        int dt = (int)(Utils.trimTime(Utils.Now())/1000);
        return new String( encrypt( (imei + cDelim + imsi + cDelim + dt + cDelim + "0" + cDelim + "0").getBytes() ) );
        
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return "";
  }
  
  /**
   * sets license info
   * @param str license info
   * @return success
   */
  public boolean setLicense(String str) {
    
    try {
      getParams();

      //set pass for decrypt
      setPwd(forDeCrypt());
      byte[] decrypted = decrypt(hexToBytes(str));
      
      //check the parts of imei and imsi
      Vector v = Utils.StringSplit(new char[] {cDelim}, new String( decrypted ), false);
      if ( (v.size() < 5) && ( (imei.compareTo((String)v.elementAt(0)) != 0) && (imsi.compareTo((String)v.elementAt(1)) != 0) ) ) return false;
        
      //write the hex license key
      CommonFileConnection fconn = new  CommonFileConnection(fName);
      if (!fconn.exists()) fconn.create();
      else fconn.truncate(0);
        
      OutputStream os = fconn.openOutputStream();
      os.write(str.getBytes());
      os.close();
      fconn.close();

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * checks licence data
   * @return code of licence state
   */
  public int checkLicense() {
    try {
      CommonFileConnection fconn = new  CommonFileConnection(fName);
      
      //check existance
      if (!fconn.exists()) {
    	  fconn.close();
          return 1; //not exist
      }
      
      //open the file on reading
      InputStream is = fconn.openInputStream();
      byte[] b = new byte[(int)fconn.fileSize()];
      is.read(b);
      is.close();
      fconn.close();
      
      //set pass for decrypt
      setPwd(forDeCrypt());
      String ds = new String( decrypt( hexToBytes(new String(b)) ) );
      
      getParams();
      if (ds.trim().indexOf(imei + cDelim) != 0 ) return 5;
      
      //get params
      Vector v = Utils.StringSplit(new char[] {cDelim}, ds, false);
      //check type of license
      if ( v.size() >= 6 ) {
        EnergoProTC65.LicenseType = Integer.parseInt((String)v.elementAt(5));
        if ( EnergoProTC65.LicenseType == 1 ) EnergoProTC65.LicenseType = 17;
      } else if ( v.size() == 5 ) EnergoProTC65.LicenseType = 65535;
      
      if (v.size() < 5) return 2; //bad format
      //check the end time

      int eDate = Integer.parseInt((String)v.elementAt(2)); 
      if ( ((int)(Utils.Now()/1000)) > eDate) return 3; //time is over
      //check the count of meters
      EnergoProTC65.LicenseMCount = Integer.parseInt((String)v.elementAt(3));
      if ( EnergoProTC65.LicenseMCount <= 0 ) return 4; //no meters allowed

      return 0; //license ok
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return 6; //bad crypt-key
  }
  
  /**
   * array converter from bytes to hex digits
   * @param raw - row data
   * @return char array of hex digits
   */
  public char[] bytesToHex(byte[] raw) {
    int length = raw.length;
    char[] hex = new char[length * 2];
    for (int i = 0; i < length; i++) {
      int value = (raw[i] + 256) % 256;
      int highIndex = value >> 4;
      int lowIndex = value & 0x0f;
      hex[i * 2 + 0] = kDigits[highIndex];
      hex[i * 2 + 1] = kDigits[lowIndex];
    }
    return hex;
  }
  
  /**
   * array converter from hex digits to bytes
   * @param s - hex string
   * @return bytes
   */
  public byte[] hexToBytes(String s) {
    int len = s.length()/2;
    
    byte[] x = new byte[len];

    for(int i = 0; i < len; i++)
      x[i] = (byte)Integer.parseInt( s.substring(i*2, i*2+2), 16);

    return x;
  }

  private static final char[] kDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  private byte[] initState;
}
