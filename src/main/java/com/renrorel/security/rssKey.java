/*
 * Builds an 8-byte raw DES key from the first eight characters of a password. Only the low byte of
 * each char is kept, and shorter passwords are padded with spaces, so "abc" and "abc" followed by
 * spaces give the same key.
 */
package com.renrorel.security;

import java.io.IOException;

import javax.crypto.SecretKey;

public class rssKey implements SecretKey
{
   byte[] key;

   public rssKey(String password)
      throws IOException
   {
      key = new byte[8];

      for (int i=0; i<8; i++)
      {
         if (i >= password.length())
            key[i] = 0x20;
         else
            key[i] = (byte)password.charAt(i);
      }
   }

   /**
    * Returns a copy, so callers cannot change the stored key bytes.
    */
   public byte[] getEncoded() { return key.clone(); }
   public String getFormat()  { return "RAW"; }
   public String getAlgorithm() { return "DES"; }
}
