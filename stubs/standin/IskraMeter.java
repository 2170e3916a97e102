/*
 * Stand-in for an ISKRA MT17x electricity meter on a serial line, written from the requests and
 * the parsing of jaldeLia.tasks.meters.M_ISKRA: the dialogue of standin.ZmdMeter with the
 * password P1, the clock 0.9.4 (read with R1), the data readout with the reset counter
 * 0.1.0*255, reset dates 0.1.2*NN and registers 0:j.8.z, and the load profile P.01 (times after
 * the season flag 0). The values
 * come from a data file (stubs/iskra.properties).
 *
 *   java -cp target/classes standin.IskraMeter stubs/iskra.properties 4005
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IskraMeter extends ZmdMeter {

	private static final char NAK = 0x15;

	public IskraMeter(String dataFile, int port) throws IOException {
		super(dataFile, port);
	}

	public static void main(String[] args) throws Exception {
		new IskraMeter(args[0], Integer.parseInt(args[1])).join();
	}

	protected String answer(String mode) {
		if (mode.equals("050"))
			return STX + resetReadout("0.1.0*255(2)", "0yyMMddHHmmss", "0:", "*255") + "!\r\n" + ETX;
		return super.answer(mode);
	}

	protected String answer(String command, String index) {
		if (command.equals("P1"))
			return String.valueOf(index.equals("(" + data.getProperty("password") + ")") ? ACK : NAK);
		if (command.equals("R1") && index.startsWith("0.9.4("))
			return STX + "0.9.4(0" + new SimpleDateFormat("yyMMddHHmmss").format(new Date(now())) + ")" + ETX;
		if (command.equals("R5") && index.startsWith("P.01("))
			return STX + profile(index.substring(5, 16), "0yyMMddHHmmss", ")(00)(30)(2)(1.5)(kW)(2.5)(kW)") + ETX;
		return null;
	}
}
