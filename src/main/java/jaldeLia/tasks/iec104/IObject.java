/*
 * Base for request objects: a three-short address, a value array that subclasses allocate, and a
 * one-element date array.
 */
package jaldeLia.tasks.iec104;

public class IObject {
    private static final int IOA_SIZE=3;
    
    public short ioa[];
    public Object value[];
    public java.util.Date dt[]=new java.util.Date[1];
    
    public IObject() {
        ioa=new short[IOA_SIZE];
    }
    
    /**
     * Keeps only each entry's low 8 bits, so 300 becomes 44; an ioa shorter than three entries
     * throws.
     */
    public byte[] Ioa(){
        byte[] ioaB=new byte[IOA_SIZE];
            for(int i=0;i<IOA_SIZE;i++)
                ioaB[i]=(byte)ioa[i];
       return ioaB;     
    }
 
}
