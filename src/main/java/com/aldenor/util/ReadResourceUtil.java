/*
 * Loads /application.properties from the classpath on the first lookup and answers every key from
 * that copy. The method is synchronized so concurrent first calls load the file once; a failed
 * load is logged, not retried, and leaves every key answering null.
 */
package com.aldenor.util;

import java.io.InputStream;
import java.util.Properties;

/******************************************************************************
 * @description: Reads the values of the application's properties file.
 ******************************************************************************/
public class ReadResourceUtil {
	private static Properties properties = null;

	public static synchronized String getPropertyValue(String key) {
		if (properties == null) {
			properties = new Properties();
			// A missing resource gives a null stream, which Properties.load rejects with an
			// exception caught below.
			try (InputStream in = ReadResourceUtil.class.getResourceAsStream("/application.properties")) {
				properties.load(in);
			} catch (Exception e) {
				MyLogger.log("exception while reading application.properties:" + e.getMessage());
			}
		}
		return properties.getProperty(key);
	}
}
