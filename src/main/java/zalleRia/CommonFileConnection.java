package zalleRia;

import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public class CommonFileConnection {

	public CommonFileConnection(String fName) throws IOException {
		fconn = (FileConnection)Connector.open(fName);
	}
  
	public boolean exists() {
        return fconn.exists();
    }
	
	public void create() throws IOException {
		fconn.create();
	}
	
	public void truncate(int i) throws IOException {
		fconn.truncate(i);
	}
	
	public OutputStream openOutputStream() throws IOException {
		return fconn.openOutputStream(); 
	}
	
	public void close() throws IOException { 
		fconn.close(); 
	}
	
	public InputStream openInputStream() throws IOException {
		return fconn.openDataInputStream();
	}
	
	public long fileSize() throws IOException {
		return fconn.fileSize();
	}
	
	public void delete() throws IOException { 
		fconn.delete(); 
	}
	
	/**
	 * @param filter file name filter
	 * @param includeHidden Whether hidden files should be included
	 * @return the enumeration of matching file names
	 * @throws IOException 
	 */
	public Enumeration list(String filter, boolean includeHidden) throws IOException { 
		return fconn.list(filter, includeHidden); 
	}
	
	/**
	 * @param fileSize byte offset to start writing at
	 * @return the output stream positioned at the given offset
	 * @throws IOException 
	 */
	public OutputStream openOutputStream(long fileSize) throws IOException { 
		return fconn.openOutputStream(fileSize); 
	}
	
    private FileConnection fconn;

	/**
	 * @return The time, measured in milliseconds since midnight, January 1, 1970 UTC, that the file was last modified.
	 */
	public long lastModified() {
		return fconn.lastModified();
	}

	
}
