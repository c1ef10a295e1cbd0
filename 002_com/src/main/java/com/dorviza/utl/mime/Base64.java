package com.dorviza.utl.mime;

/**
 * Base64 (MIME) encoding of byte arrays, as used for BLOB columns in the XML
 * exports and imports of the database layer.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes bytes to a Base64 string (one line, no line breaks).
	 * @param source the bytes to encode
	 * @return the Base64 text
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes Base64 text, such as the content of a mime64 element: line breaks
	 * and other characters outside the Base64 alphabet are skipped.
	 * @param s the Base64 text
	 * @return the decoded bytes
	 */
	public static byte[] decode(String s) {
		// Malformed input, such as a lone trailing character, throws IllegalArgumentException
		// rather than returning null; a null argument throws NullPointerException.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
