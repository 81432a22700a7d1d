/*
 * Implements each of Logger's four levels by joining tag and message as tag: message. The text
 * goes to the matching level of one log4j logger, obtained once from CustomLogger for this class.
 */
package yes;

import com.al.logging.CustomLogger;
import com.al.logging.Logger;

/**
 * The Logger that Logger.getLogger() creates: writes the tag and the message through one log4j
 * logger from CustomLogger.
 */
public class DefaultLogger extends Logger {
	private static final org.apache.log4j.Logger log = CustomLogger.getLogger(DefaultLogger.class);

	@Override
	public void info(String strTag, String strMessage) {
		log.info(strTag + ": " + strMessage);
	}

	@Override
	public void error(String strTag, String strMessage) {
		log.error(strTag + ": " + strMessage);
	}

	@Override
	public void debug(String strTag, String strMessage) {
		log.debug(strTag + ": " + strMessage);
	}

	@Override
	public void warn(String strTag, String strMessage) {
		log.warn(strTag + ": " + strMessage);
	}
}
