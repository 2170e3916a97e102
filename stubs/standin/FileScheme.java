/*
 * Stand-in for the GSM module's file system: file:///a:/ is the folder named by the setting
 * standin.flash. Input streams go back to the start of the file on reset(), as the program
 * expects of the module's streams.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

import com.siemens.icm.io.file.FileConnection;

public class FileScheme extends ConnectorAdapter {

	private static final String ROOT = "file:///a:/";

	static File flash() {
		return new File(Module.setting("standin.flash"));
	}

	static void makeFolder(String name) {
		new File(flash(), name).mkdirs();
	}

	/**
	 * The mode and timeouts arguments are ignored here, so a connection opened for reading can
	 * still write, unlike the FileConnection API, which refuses access the mode does not allow.
	 */
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith(ROOT))
			throw new IOException("No such root: " + name);
		return new FileOnFlash(new File(flash(), name.substring(ROOT.length())));
	}

	static class FileOnFlash implements FileConnection {
		private final File file;

		FileOnFlash(File file) {
			this.file = file;
		}

		public boolean exists() {
			return file.exists();
		}

		public void create() throws IOException {
			if (!file.createNewFile())
				throw new IOException("File exists: " + file);
		}

		public void truncate(long byteOffset) throws IOException {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.setLength(byteOffset);
			raf.close();
		}

		public OutputStream openOutputStream(final long byteOffset) throws IOException {
			final RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.seek(byteOffset);
			return new OutputStream() {
				public void write(int b) throws IOException {
					raf.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					raf.write(b, off, len);
				}

				public void close() throws IOException {
					raf.close();
				}
			};
		}

		public OutputStream openOutputStream() throws IOException {
			return openOutputStream(0);
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public InputStream openInputStream() throws IOException {
			final RandomAccessFile raf = new RandomAccessFile(file, "r");
			return new InputStream() {
				public int read() throws IOException {
					return raf.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return raf.read(b, off, len);
				}

				public long skip(long n) throws IOException {
					long to = Math.min(raf.length(), raf.getFilePointer() + n);
					long skipped = to - raf.getFilePointer();
					raf.seek(to);
					return skipped;
				}

				public int available() throws IOException {
					return (int) (raf.length() - raf.getFilePointer());
				}

				public boolean markSupported() {
					return true;
				}

				public void reset() throws IOException {
					raf.seek(0);
				}

				public void close() throws IOException {
					raf.close();
				}
			};
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public long fileSize() throws IOException {
			return file.exists() ? file.length() : -1;
		}

		public void delete() throws IOException {
			if (!file.delete())
				throw new IOException("Cannot delete " + file);
		}

		/**
		 * includeHidden is ignored, so hidden files are listed as well, unlike the FileConnection
		 * API, which leaves them out when the flag is false.
		 */
		public Enumeration list(String filter, boolean includeHidden) throws IOException {
			String[] names = file.list();
			if (names == null)
				throw new IOException("Not a folder: " + file);
			java.util.Arrays.sort(names);
			String regex = filter.replace(".", "\\.").replace("*", ".*");
			Vector result = new Vector();
			for (int i = 0; i < names.length; i++)
				if (names[i].matches(regex))
					result.addElement(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
			return result.elements();
		}

		public long lastModified() {
			return file.lastModified();
		}

		/**
		 * Closing does nothing here, so the connection can still be used afterwards.
		 */
		public void close() {
		}
	}
}
