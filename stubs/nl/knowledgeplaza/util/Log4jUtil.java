package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the nl.knowledgeplaza.util.Log4jUtil library class, which no registry serves;
 * it holds only the member that DocMerge calls.
 */
public class Log4jUtil {

	/**
	 * @return the log4j logger named after the class that calls this method.
	 */
	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
