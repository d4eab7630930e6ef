/*
 * Converts Serializable objects to and from a text form built with Java object serialization,
 * writing each byte as two letters. serializeToHex and deserializeFromHex wrap the byte codecs and
 * turn any failure into an empty string or null instead of throwing.
 */
package com.evnelio.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

	// Each nibble is encoded as a letter from 'a' to 'p'.
	public static byte[] hexToBytes(String in) {
		// Odd-length input reads past the end with charAt and throws
		// StringIndexOutOfBoundsException, which deserializeFromHex turns into null.
		byte[] b = new byte[in.length() / 2];

		for (int i = 0; i < in.length(); i = i + 2) {
			char first = in.charAt(i);
			int i0 = i / 2; 
			// Example: "dm" gives ('d' - 97) << 4 = 48 plus 'm' - 97 = 12, which is byte 60.
			b[i0] = (byte) (((first - 97) << 4));
			char second = in.charAt(i + 1);
			b[i0] += second - 97;

		}

		return b;
	}
	
	public static Object deserializeFromHex(String in) throws IOException {
		if (in == null || in.length() == 0) {
			return null;
		}
		
		try {
			ByteArrayInputStream bis;
			bis = new ByteArrayInputStream(hexToBytes(in));
			ObjectInput in2 = new ObjectInputStream(bis);
			return in2.readObject();
		} catch (Exception ex) {
			return null;
		}
	}

	public static String bytesToHex(byte[] b) {
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < b.length; i++) {
			// The mask keeps the sign extension of negative bytes out of the high nibble, so -1
			// becomes "pp".
			out.append((char) (((b[i] >> 4) & 0xF) + 97));
			out.append((char) ((b[i] & 0xF) + 97));
		}

		return out.toString();
	}
	
	public static String serializeToHex(Serializable request) throws IOException {
		String dataToSave = "";
		if (request == null) {
			return dataToSave;
		}
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(request);
			out.close();
			byte[] bytes = bos.toByteArray();
			dataToSave = bytesToHex(bytes);
		} catch (Exception e) {}
		
		return dataToSave;
	}
	
}
