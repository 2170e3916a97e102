/*
 * Stand-in for the GSM module's firmware API (com.siemens.icm.io.file): a connection to a file
 * or folder on the module's flash. Only the members that the program calls; standin.FileScheme
 * implements it on a folder of this machine.
 */
package com.siemens.icm.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	boolean exists();
	void create() throws IOException;
	void truncate(long byteOffset) throws IOException;
	OutputStream openOutputStream(long byteOffset) throws IOException;
	long fileSize() throws IOException;
	void delete() throws IOException;
	Enumeration list(String filter, boolean includeHidden) throws IOException;
	long lastModified();
}
