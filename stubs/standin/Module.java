/*
 * Stand-in for the GSM module: its settings (stubs/standin.properties, overridable by system
 * properties of the same name) and the registration of the module's connection schemes
 * (file, comm, socket, datagram) with MicroEmulator. Passed to the host with --impl; tests call
 * register() first.
 */
package standin;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

public class Module implements ImplementationInitialization {

	private static Properties settings;

	public static synchronized String setting(String name) {
		if (settings == null) {
			settings = new Properties();
			try {
				InputStream in = Module.class.getResourceAsStream("/standin.properties");
				if (in != null) {
					settings.load(in);
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return System.getProperty(name, settings.getProperty(name, "")).trim();
	}

	public static void register() {
		ImplFactory.registerGCF("file", new FileScheme());
		ImplFactory.registerGCF("comm", new CommScheme());
		ImplFactory.registerGCF("socket", new NetScheme());
		ImplFactory.registerGCF("datagram", new NetScheme());
		FileScheme.makeFolder("db");
		FileScheme.makeFolder("log");
	}

	public void registerImplementation(Map parameters) {
		register();
	}

	public void notifyMIDletStart() {
	}

	/** on the module, the end of the MIDlet ends the Java VM */
	public void notifyMIDletDestroyed() {
		System.exit(0);
	}
}
