/*
 * Sets the contract that every table row type meets: packing to and from a fixed-size byte array,
 * exposing its fields as parallel string arrays of names, captions and values, and describing each
 * field with a two-byte pair from getFP.
 */
package jaldeLia.db;

public abstract class TableRecord
{
	public int RecId;
	public String Name;
	public abstract String toString();
	public abstract void fromArray(byte[] ar);
	public abstract byte[] toArray();
	public abstract long GetDtField();
	public abstract String[] GetFieldsCaptions();
	public abstract String[] GetFieldsNames();
	public abstract String[] GetFields();
	public abstract boolean SetFields(String[] s);
	public abstract int getSize();
	public abstract byte[] getFP(int idx);
	/**
	 * The name is matched case-insensitively, and its index in GetFieldsNames is passed to getFP.
	 * The two must therefore list fields in the same order. If no name matches, an Exception is
	 * thrown.
	 */
	public byte[] getFieldParams(String fName) throws Exception
	{
		String[] flds= GetFieldsNames();
		for(int i=0;i<flds.length;i++)
			if(flds[i].toUpperCase().compareTo(fName.toUpperCase())==0)
				return getFP(i);
		throw new Exception("Error: Table "+toString()+" fieldName "+fName+" is not found");
	}
}
