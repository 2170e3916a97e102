package jaldeLia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import standin.Module;

/** Test helper: a fresh folder as the module's flash, the module's schemes registered. */
public class Flash {

	public static File fresh() throws IOException {
		File dir = File.createTempFile("flash", "");
		dir.delete();
		dir.mkdirs();
		System.setProperty("standin.flash", dir.getPath());
		System.setProperty("standin.service.out", new File(dir, "service-out.txt").getPath());
		Module.register();
		// the MIDlet host as far as the program asks it: the JAD's name and version
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Flash.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getAppProperty"))
							return "MIDlet-Name".equals(args[0]) ? "EnergoProTC65" : "MIDlet-Version".equals(args[0]) ? "1.0.0" : null;
						return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				}));
		return dir;
	}

	/** all log files of the flash, one after another */
	public static String logs() throws IOException {
		StringBuffer all = new StringBuffer();
		File[] files = new File(System.getProperty("standin.flash"), "log").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			all.append(read(files[i]));
		return all.toString();
	}

	public static String read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		return new String(b, "ISO-8859-1");
	}

	/** a loopback port that nothing listens on */
	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** what a user types on the console (COM0) */
	public static void type(String text) {
		System.setIn(new ByteArrayInputStream(text.getBytes()));
	}
}
