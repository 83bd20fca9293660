/*
 * A lazily created singleton that writes parse problems through java.util.logging to
 * in_depth_parse.log in the working directory. Every log and warn call raises a shared count, and
 * exit writes that count as statistics.
 */
package com.allenex.memoria.importer.cdt;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ParseLogger {

    private static Logger logger;

    private static int count;

    private static ParseLogger parseLogger;

    private ParseLogger() {
        initialize();
    }

    public static ParseLogger getParseLogger() {
        if (parseLogger == null) {
            parseLogger = new ParseLogger();
        }
        return parseLogger;
    }

    /**
     * Resets the count and overwrites the file (append is false). Each call closes the handler of
     * the call before. If the handler fails, parent handlers stay on.
     */
    public void initialize() {
        count = 0;
        logger = Logger.getLogger(ParseLogger.class.getName());
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
            old.close();
        }
        try {
            FileHandler handler =
					new FileHandler("." + File.separator + "in_depth_parse.log",
                    false);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            // Entries go only to the file, and FINEST lets every level pass the logger itself.
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.FINEST);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void log(Level level, String message) {
        logger.log(level, message);
        count++;
    }

    /**
     * Logs a warning whose {0}, {1}... placeholders take the parameters.
     */
    public void warn(String message, Object... parameters) {
        logger.log(Level.WARNING, message, parameters);
        count++;
    }

    /**
     * Prints the stack trace to standard error, then records the throwable through throwing, which
     * logs at FINER and so passes the FINEST logger level.
     */
    public void log(String sourceClass, Throwable thrown) {
        thrown.printStackTrace();
		logger.throwing(
				sourceClass,
				getMethodName(Thread
                        .currentThread().getStackTrace()
               ),
				thrown);
        count++;
    }

    /**
     * Returns the name of the method that called "log".
     */
    private String getMethodName(StackTraceElement[] stackTrace) {
        // The stack trace is captured inside log, so the frames run Thread.getStackTrace, log,
        // then the caller. The method returns the frame right after the first "log" frame; for
        // example, [getStackTrace, log, parseUnit] gives "parseUnit". It returns UNKNOWN if no
        // frame follows a "log" frame.
        boolean doNext = false;
        for (StackTraceElement frame : stackTrace) {
            if (doNext) {
				return frame.getMethodName();
			}
            if (frame.getMethodName().equals("log")) {
				doNext = true;
			}
            else {
				doNext = false;
			}
        }
        return "UNKNOWN";
    }

    public void exit() {
        // The count covers every log and warn call since the last initialize, at any level.
        logger.log(Level.INFO, "---------------STATISTICS---------------");
        logger.log(Level.INFO, "Total number of exceptions:" + count);
    }
}
