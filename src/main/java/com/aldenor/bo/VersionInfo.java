package com.aldenor.bo;

/******************************************************************************
 * @description: This class holds the version information.
 ******************************************************************************/
public class VersionInfo {
	public static final String VERSION = "3.3";
	public static final String VERSION_REVISED_DATE = "23-03-2022";

}
