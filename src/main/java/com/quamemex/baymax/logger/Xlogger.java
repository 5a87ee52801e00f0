/*
 * log and error share one write path and differ only in where the level comes from.
 */
package com.quamemex.baymax.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 把日志消息写到以其日志名命名的 log4j logger
 */
public class Xlogger {

	/**
	 * Writes at the message's own level.
	 */
	public static void log(XMsgBase msg) {
		write(msg, msg.getLogLevel());
	}

	public static void error(XMsgBase msg) {
		write(msg, Level.ERROR);
	}

	private static void write(XMsgBase msg, Level level) {
		// The logger is chosen by the message's logName, for example "error" or "access".
		Logger logger = LogManager.getLogger(msg.getLogName());
		// Checking the level first means the message, including any stack trace, is never built
		// when the logger would drop it.
		if (logger.isEnabled(level)) {
			logger.log(level, msg.toMessage(logger.isDebugEnabled()));
		}
	}
}
