/*
 * Builds log4j loggers, keyed by a class or by a name, from the public static settings below. Each
 * call makes a fresh pattern layout, sets the level and gives the logger one rolling file appender
 * and one console appender. The static fields are read at call time, so changing them affects only
 * loggers obtained afterwards.
 */
package com.al.logging;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class CustomLogger {
	public static String fileName  =  "Logfile.log";
	/**
	 * Each line holds a millisecond timestamp, the level left-justified in five characters, the
	 * thread name and the message, separated by commas and ending in a newline.
	 */
	public static String conversionPattern = "%d{yyyy-MM-dd HH:mm:ss:SSS}, " +
			  "[%-5p], [%t], " +
			  "%m%n";
	/**
	 * At ERROR, info, debug and warn calls on these loggers print nothing; only error and fatal
	 * get through.
	 */
	public static Level DEFAULT_LEVEL = Level.ERROR;

    /**
     * Sets the level to DEFAULT_LEVEL and attaches a rolling file appender and a console appender
     * that share one layout, in place of those an earlier call attached.
     */
    public static org.apache.log4j.Logger getLogger(Class clazz){
       	org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(conversionPattern);
		logger.setLevel(DEFAULT_LEVEL);
		RollingFileAppender rfa=null;
		ConsoleAppender consoleAppender = new ConsoleAppender(layout);
			try {
				rfa = new RollingFileAppender(layout, fileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		logger.removeAllAppenders();
		logger.addAppender(rfa);
		logger.addAppender(consoleAppender);
		return logger;
	}
    
    public static org.apache.log4j.Logger getLogger(String clazz){
       	org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(conversionPattern);
		logger.setLevel(DEFAULT_LEVEL);
		RollingFileAppender rfa=null;
		ConsoleAppender consoleAppender = new ConsoleAppender(layout);
			try {
				rfa = new RollingFileAppender(layout, fileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		logger.removeAllAppenders();
		logger.addAppender(rfa);
		logger.addAppender(consoleAppender);
		return logger;
	}

}
