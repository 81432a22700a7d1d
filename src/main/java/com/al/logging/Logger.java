package com.al.logging;

import yes.DefaultLogger;

public abstract class Logger  {
	 public static Logger logger = null;
		
	/**
	 * Creates a DefaultLogger on first use unless setLogger has already installed an instance.
	 */
	public static Logger getLogger(){
			if (logger==null){
				System.out.println("logger is null.... So creating a new Logger....");
				logger = new DefaultLogger();
			}
			return logger;
		}
		
		/**
		 * Replaces the shared instance for all later getLogger calls. Passing null makes the next
		 * getLogger create a DefaultLogger again.
		 */
		public static void setLogger(Logger l){	
			System.out.println("Setting logger to this object : " + l);
			logger = l;
		}

	abstract public void info(String strTag, String strMessage);
	abstract public void error(String strTag, String strMessage);
	abstract public void debug(String strTag, String strMessage);
	abstract public void warn(String strTag, String strMessage);
	
}
