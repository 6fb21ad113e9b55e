/*
 * Sends log messages to Logger and, before a copy, sets the log level and opens a rotating
 * "ContactCopy" log file. If opening fails, the IOException is printed and the remaining log
 * settings are skipped.
 */
package contacts.copy;

import android.content.Context;

import java.io.IOException;

import logging.Logger;

public class ContactCopier {

	public static void log(String tag, String msg) {
		Logger.log(tag, msg);
	}

	// sets up the log file used while copying contacts
	public static void startCopy(Context context) {
		Logger.setLogLevel(context, 6);
		try {
			Logger.openLogFile(context, "ContactCopy");
			Logger.setLogMode(1);
			Logger.setMaxFiles(5);
			Logger.setMaxFileSize(5);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
