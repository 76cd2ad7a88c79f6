package com.aldenor.util;

import javax.xml.bind.DatatypeConverter;

public class Base64Encoder {

	/**
	 * Standard Base64 alphabet with padding, returned as one unbroken line.
	 */
	public static String encode(byte[] pData) {

		String inputStrEncoded = DatatypeConverter.printBase64Binary(pData);

		return inputStrEncoded;

	}

	public static byte[] decode(String pEncodedStr) {
		byte[] decodedString = DatatypeConverter.parseBase64Binary(pEncodedStr);

		return decodedString;
	}

}
