/*
 * Holds fixed integer product-type codes as public constants, with no state or methods.
 */
package jaldeLia;

public class eProType {
    public static final int DEMO = 0; 
    public static final int TRANSIT = 17; 
    public static final int METER = 34; // 0x22
    public static final int MAKET = 68; //0x44 maket
    public static final int IEC104 = 136; //0x88
    public static final int FULL = 65535; //0xffff
}
