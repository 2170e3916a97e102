/*
 * Numeric log levels; ToLog drops entries numbered above the logger's maxLevel.
 */
package jaldeLia.logger;

public class LogLevel{
	public static final byte MSG = 1;
	public static final byte ERROR = 2;
	public static final byte WARNING = 3;
	public static final byte DEBUG = 4;
	public static final byte TRACE = 5;
}
