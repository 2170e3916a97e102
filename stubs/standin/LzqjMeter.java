/*
 * Stand-in for an LZQJ electricity meter on a serial line, written from the requests and the
 * parsing of jaldeLia.tasks.meters.M_LZQJ: the dialogue of standin.ZmdMeter with the LZQJ's own
 * data sets: date 0.9.2 and time 0.9.1, the data readout with reset dates 0.1.2*NN and registers
 * 1:j.8.z, the load profile P.01 with its status word, and instant values on ACK 0 5 7. The
 * values come from a data file (stubs/lzqj.properties).
 *
 *   java -cp target/classes standin.LzqjMeter stubs/lzqj.properties 4004
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LzqjMeter extends ZmdMeter {

	public LzqjMeter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new LzqjMeter(args[0], Integer.parseInt(args[1])).join();
	}

	protected String answer(String mode) {
		if (mode.equals("050"))
			return STX + resetReadout("0.1.0(2)", "0yyMMddHHmmss", "1:", "") + "!\r\n" + ETX;
		if (mode.equals("057"))
			return STX + data.getProperty("instant").replaceAll("\\)", ")\r\n") + "!\r\n" + ETX;
		return super.answer(mode);
	}

	protected String answer(String command, String index) {
		if (command.equals("R5") && index.startsWith("0.9.2("))
			return STX + "0.9.2(0" + new SimpleDateFormat("yyMMdd").format(new Date(now())) + ")" + ETX;
		if (command.equals("R5") && index.startsWith("0.9.1("))
			return STX + "0.9.1(0" + new SimpleDateFormat("HHmmss").format(new Date(now())) + ")" + ETX;
		if (command.equals("R5") && index.startsWith("P.01("))
			return STX + profile(index.substring(5, 16), "0yyMMddHHmmss", ")(" + data.getProperty("profile.status") + ")(30)(2)(1.5)(kW)(2.5)(kW)") + ETX;
		return null;
	}
}
