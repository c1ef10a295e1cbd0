/*
 * Turns strings into bytes or uppercase hex and back with a byte-wise XOR stream whose 16-bit key
 * state advances after every byte through a linear congruential step fed with the ciphertext byte.
 * The encrypt and decrypt paths both advance the key with nextkey from the ciphertext, so a value
 * only round-trips when both sides start from the same key. The one-argument overloads use
 * DEFAULT_KEY, which str_ecdckey also exposes.
 */
package com.dorviza.utl.crypto;

import java.io.UnsupportedEncodingException;

/** Symmetric en-/decryption utility.
*/
public final class secdc {

  /// Fixed encryption Key
  private static final long DEFAULT_KEY = 45678;

  private static
  int
  unsigned (byte i) {
    // This maps a signed byte to 0..255; for example, -1 gives (−1+256)&0xFF = 255.
    return  ((i + 256) & 0xFF);
  }

  private
  static
  void
  hexdecode( String input, byte[] output ) {

    // The input is read two characters per output byte, so an odd length throws at charAt(i+1); a
    // character that is not a hex digit adds 0.
    for(int i=0; i<input.length(); i+=2) {
      byte val = 0;
      char c = '\000';
      c = input.charAt(i);
      if (c >= '0' && c <= '9') val += c-'0';
      if (c >= 'A' && c <= 'F') val += c-'A'+10;
      if (c >= 'a' && c <= 'f') val += c-'a'+10;
      // For "C8": 12*16 overflows the byte to -64, and adding 8 gives -56, whose low 8 bits equal
      // 200, so the stored byte is still correct.
      val *= 16;
      c = input.charAt(i+1);
      if (c >= '0' && c <= '9') val += c-'0';
      if (c >= 'A' && c <= 'F') val += c-'A'+10;
      if (c >= 'a' && c <= 'f') val += c-'a'+10;
      output[i/2] = (byte)val;
    }
  }

  private static
  void
  hexencode(byte[] input, StringBuffer output) {
    final int length = input.length;

    // The buffer is pre-sized so that setCharAt can fill each slot; byte 200 becomes "C8", high
    // nibble first.
    output.setLength(length*2);

    for (int i=0;i<length;i++) {
      final int val = unsigned(input[i]);
      byte n1 = (byte)(val / 16);
      if (n1 < 10) {
        output.setCharAt(i*2, (char)('0'+n1));
      }
      else {
        output.setCharAt(i*2, (char)('A'+(n1-10)));
      }
      byte n2 = (byte)(val % 16);
      if (n2 < 10) {
        output.setCharAt(i*2+1, (char)('0'+n2));
      }
      else {
        output.setCharAt(i*2+1, (char)('A'+(n2-10)));
      }
    }
  }

  private static
  long
  nextkey (long key, byte val) {
    final int i = val;
    final long c1 = 52845;
    final long c2 = 22719;
    long tmp = key;
    long acc = unsigned((byte)i);
    acc += tmp;
    tmp = acc * c1 + c2;

    // New key = ((key + unsignedByte) * 52845 + 22719) & 0xffff, kept at 16 bits so that key>>8 is
    // the 0..255 high byte; key 0 with byte 0 gives 22719.
    tmp &= 0xffff;
    return tmp;
  }

  private static
  void
  encrypt(byte[] input, byte[] result, long key) {
    for (int i=0; i <input.length; i++) {
      final int c = unsigned(input[i]);
      // Only bits 8..15 of key survive the byte cast, and the next key is derived from the
      // ciphertext byte just written.
      result[i] = (byte)(c ^ (key>>8));
      key = nextkey(key, result[i]);
    }
  }

  private static
  void
  decrypt(byte[] input, byte[] result, long key) {
    final int length = input.length;

    for (int i = 0; i < length; i++) {
      final byte c = (byte) (input[i] ^ ((byte)(key >> 8)));
      result[i] = (byte) (c);
      // The key advances on the ciphertext byte input[i], not on the decrypted byte, so it follows
      // the same sequence as encrypt.
      key = nextkey(key, input[i]);
    }
  }

  private static
  byte[]
  toUTF8Bytes(String text)
  {
    try {
      return text.getBytes("utf8");
    }
    catch( UnsupportedEncodingException exc ) {
      exc.printStackTrace();
      return null;
    }
  }

  private static
  String
  fromUTF8Bytes(byte[] bytes)
  {
    try {
      return new String(bytes,"utf8");
    }
    catch( UnsupportedEncodingException exc ) {
      exc.printStackTrace();
      return null;
    }
  }

  public static
  long
  str_ecdckey() {
    return DEFAULT_KEY;
  }

  public
  static
  String
  str_decrypt( String input, long key ) {
    // A null or empty input is returned unchanged, so "" never becomes hex.
    if (input == null || input.isEmpty())
      return input;
    // Each byte takes two hex characters, so "C8" gives one byte.
    byte[] tmp = new byte[input.length()/2];
    secdc.hexdecode( input, tmp );
    byte[] output = new byte[tmp.length];
    decrypt(tmp,output,key);
    return fromUTF8Bytes(output);
  }

  public
  static
  String
  str_encrypt( String input, long key ) {
    if ( input == null || input.isEmpty() )
      return input;

    byte[] in = toUTF8Bytes(input);
    if ( in == null )
      return null;
    byte[] tmp = new byte[in.length];
    encrypt(in,tmp,key);

    StringBuffer output = new StringBuffer();
    secdc.hexencode(tmp,output);
    return output.toString();
  }

  public
  static
  byte[]
  encrypt( String input) {
    return encrypt(input,DEFAULT_KEY);
  }

  public
  static
  byte[]
  encrypt( String input, long key) {
    // Unlike str_encrypt, an empty string here yields an empty array rather than being passed
    // through.
    if( input == null )
      return null;

    byte[] in = toUTF8Bytes(input);
    if( in == null )
      return null;

    byte[] retval = new byte[in.length];
    encrypt(in,retval,key);
    return retval;
  }

  public
  static
  String
  decrypt( byte[] input) {
    return decrypt(input,DEFAULT_KEY);
  }

  public
  static
  String
  decrypt( byte[] input, long key ) {
    if( input == null )
      return null;

    byte[] output = new byte[input.length];
    decrypt(input,output,key);
    return fromUTF8Bytes(output);
  }

}
