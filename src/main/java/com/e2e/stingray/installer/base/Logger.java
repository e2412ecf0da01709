/*
 * Minimal installer logger: debug lines go to SLF4J when that is enabled and, when DEBUG is set,
 * to stdout and to debugfile.txt under the target directory via log. DEBUG and SKIP_FILE are
 * package-level static switches set by Installer and DbJsonImport.
 */
package com.e2e.stingray.installer.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class Logger {
	private static final String DEBUG_FILE = "debugfile.txt";
    private static final String DATE_FORMAT = "yyyy/MM/dd-HH:mm:ss";
    private static boolean logToSlf4j = false;
	static boolean DEBUG = false;
	static boolean SKIP_FILE = false;

    public static void setLogToSlf4j(boolean enabled) {
	    logToSlf4j = enabled;
	}

	public static void log(String file, String message, boolean sysout) throws IOException {
        if (sysout) {
            System.out.println(message);
        }
		// No file is written until Settings.targetDir exists, so early messages reach only the
		// console; each call appends the message as one UTF-8 line, creating the file if needed.
		if (!SKIP_FILE && Settings.targetDir != null && Settings.targetDir.exists()) {
	        File logFile = Settings.getRootFile(file);
            Files.write(
                    logFile.toPath(),
                    Collections.singletonList(message),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND, StandardOpenOption.CREATE);
		}
	}
	
	public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable t) {
	    if (logToSlf4j) {
            // SLF4J gets every message at info level whether or not DEBUG is set, and without the
            // throwable.
            LoggerFactory.getLogger(Logger.class).info(message);
        }
		if (DEBUG) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
                Logger.log(DEBUG_FILE, format.format(new Date()) + " - " + message, true);
                if (t != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    t.printStackTrace(new PrintStream(out));
                    Logger.log(DEBUG_FILE, out.toString(), true);
                }
            } catch (IOException e) {
                // Write failures are printed to stderr and never passed to the caller.
                e.printStackTrace(System.err);
            }
		}
	}
}
