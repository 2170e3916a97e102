/*
 * Wraps the Siemens AT command channel in a local type that adds no behaviour of its own.
 */
package zalleRia;

import com.siemens.icm.io.ATCommandFailedException;

/**
 * entry point for AT commands
 */
public class ATCommand extends com.siemens.icm.io.ATCommand {

	/**
	 * The boolean is passed unchanged to the Siemens constructor.
	 */
	public ATCommand(boolean b) throws ATCommandFailedException,
			IllegalStateException {
		super(b);
	}
}
