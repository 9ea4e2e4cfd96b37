/*
 * Converts a byte to two lower-case hex digits and back, e.g. toHex((byte) -1) is "ff",
 * toHex((byte) 5) is "05", and fromHex("ff") is -1.
 */
package com.renrorel.util;

/**
 * String helpers.
 */
public class rsuString
{
   /* Two lower-case hex digits for a byte
    */
   public static String toHex(byte b)
   {
      // Masking with 0xff keeps a negative byte from turning into eight hex digits.
      String s = Integer.toHexString(b & 0xff);
      return s.length() < 2 ? "0" + s : s;
   }

   /* The byte of two hex digits
    */
   public static byte fromHex(String s)
   {
      return (byte) Integer.parseInt(s,16);
   }
}
