/*
 * Prints each message with a timestamp to standard error and, while the shared isFileShldCreated
 * flag is set, appends it Base64-encoded to a log file in the working directory.
 */
package com.aldenor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLogger {

	public static boolean isFileShldCreated = false;

	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm:ss");

	public static void log(String msg) {
		try {
			File file = null;
			if (isFileShldCreated) {
				file = new File("dscdownload.log");
				if (!file.exists()) {
					file.createNewFile();
				}
			}

			String log = sdf.format(new Date()) + ": " + msg;
			System.err.println(log);
			if (isFileShldCreated) {
				// true = append file
				FileOutputStream fop = new FileOutputStream(file, true);

				// each entry is stored Base64-encoded, one per line
				if (log != null) {
					fop.write(Base64Encoder.encode(log.getBytes()).getBytes());
				}
				fop.write("\n".getBytes());
				fop.flush();
				fop.close();
			}
		} catch (Exception e) {
			// Any failure, including file I/O, is printed and swallowed, so logging never throws
			// to the caller.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}

}
