/*
 * Converts byte arrays to and from Base64 text using JAXB's DatatypeConverter static helpers.
 */
package com.aldenor.util;

import javax.xml.bind.DatatypeConverter;

public class Base64Encoder {

	public static String encode(byte[] pData) {

		return DatatypeConverter.printBase64Binary(pData);

	}

	public static byte[] decode(String pEncodedStr) {
		return DatatypeConverter.parseBase64Binary(pEncodedStr);
	}

}
