/* Stand-in for the outside library net.gbicc.xbrl (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.core;

/**
 * Process-wide settings of the XBRL processor. The switches can be set through system
 * properties of the same name (xbrl.SupportFormula, ...).
 */
public final class XbrlEnviroment {
	public static final String NewLine = System.lineSeparator();
	public static String DefaultLang = System.getProperty("xbrl.DefaultLang", "zh-CN");
	public static boolean SupportFormula = Boolean.parseBoolean(System.getProperty("xbrl.SupportFormula", "true"));
	public static boolean ParallelEnabled = Boolean.parseBoolean(System.getProperty("xbrl.ParallelEnabled", "false"));
	public static boolean Ultimate = Boolean.parseBoolean(System.getProperty("xbrl.Ultimate", "false"));
	public static boolean ValidateDimension = Boolean.parseBoolean(System.getProperty("xbrl.ValidateDimension", "true"));

	private XbrlEnviroment() {
	}

	/**
	 * Threads for parallel work: the number of processors.
	 */
	public static int parallelCount() {
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}
}
